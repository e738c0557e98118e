/*
 * Handles a pick in the status dialog by saving the matching status filter on the fragment. It
 * then shows the picked label and the loading indicator, clears the fragment's values and asks it
 * for requests again.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.wang.avi.AVLoadingIndicatorView

internal class OpenStatusAction(private val fragment: RequestFragment) : ((MaterialDialog, Int, CharSequence) -> Unit){
    override fun invoke(dialog : MaterialDialog, index : Int, text : CharSequence) {
        // Map the chosen dialog item to the status filter of the request query
        fragment.status  = when(index){
            0 -> ""
            1 -> "open"
            2 -> "closed"

            else -> {fragment.status}
        }
        fragment.requireView().findViewById<TextView>(R.id.tv_status).text = text
        fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_requestIndicator)?.visibility = View.VISIBLE
        fragment.clearValues()
        fragment.getRequests()
    }
}
