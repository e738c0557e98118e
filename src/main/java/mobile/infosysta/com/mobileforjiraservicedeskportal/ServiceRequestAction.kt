/*
 * Handles a pick in the service desk dialog by storing the chosen desk id and clearing the request
 * type. It then updates the label, cancels the dialog and reloads requests.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.wang.avi.AVLoadingIndicatorView
import kotlin.jvm.internal.Ref

internal class ServiceRequestAction(private val fragment: RequestFragment, private val dialog: Ref.ObjectRef<MaterialDialog?>) : ((String, String, String) -> Unit) {

    override fun invoke(portalId : String, text: String, item: String) {
        // A portalId that is not numeric makes toInt throw NumberFormatException. "0" is the
        // any-desk value.
        fragment.portalId = if (portalId == "0"){ 0} else {portalId.toInt()}
        fragment.requestTypeId =  0
        fragment.requireView().findViewById<TextView>(R.id.tv_requestTypeServiceDesk)?.text = text
        fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_requestIndicator)?.visibility = View.VISIBLE
        dialog.element?.cancel()

        fragment.clearValues()
        fragment.getRequests()
    }
}
