/*
 * Handles a pick in the request-type-per-desk dialog by storing both the request type id and its
 * service desk id. It then updates the label, cancels the dialog held in the ObjectRef and reloads
 * requests.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.wang.avi.AVLoadingIndicatorView
import kotlin.jvm.internal.Ref

internal class ServiceRequestTypeAction (private val fragment: RequestFragment, private val dialog: Ref.ObjectRef<MaterialDialog?>): ((Int, String, Int) -> Unit){

    override fun invoke(requestTypeId : Int, text: String, serviceDeskId: Int) {
        fragment.requestTypeId = requestTypeId
        // The desk id comes with the picked request type, so portalId always matches the desk that
        // owns the type.
        fragment.portalId = serviceDeskId

        fragment.requireView().findViewById<TextView>(R.id.tv_requestTypeServiceDesk)?.text = text
        fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_requestIndicator)?.visibility = View.VISIBLE
        dialog.element?.cancel()

        fragment.clearValues()
        fragment.getRequests()

    }
}
