/*
 * Handles a pick in the request-type dialog: "0" for approvals, "1" for created by me, "2" for
 * created by anyone, or any other value for a named requester. Every pick first resets the desk,
 * request-type, requester and status labels and zeroes portalId and requestTypeId. The branch then
 * sets status, requester, approvalsRequesterItem and the status picker's visibility. After that
 * the fragment's filter lists are cleared and rebuilt, the dialog is cancelled, and requests are
 * loaded again.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import CustomComponent.CustomRecyclerView
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.balysv.materialripple.MaterialRippleLayout
import com.wang.avi.AVLoadingIndicatorView
import kotlin.jvm.internal.Ref

/**
 * The dialog is read from the ObjectRef only when invoke runs, so the dialog stored there at that
 * time is the one cancelled. If the element is null, the cancel is skipped.
 */
internal class RequestTypeAction(private  val fragment: RequestFragment,private val dialog: Ref.ObjectRef<MaterialDialog?>): (String, String, String) -> Unit{
    override fun invoke(index : String, text: String, subTitle: String) {
        fragment.requireView().findViewById<TextView>(R.id.tv_requestsTypes).text = text
        fragment.requireView().findViewById<View>(R.id.header).findViewById<TextView>(R.id.tv_title).text = text
        fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_requestIndicator)?.visibility = View.VISIBLE
        fragment.requireView().findViewById<TextView>(R.id.tv_requestTypeServiceDesk)?.text =  fragment.getString(R.string.anyRequestType)
        fragment.requireView().findViewById<TextView>(R.id.tv_requester).text =  fragment.getString(R.string.createdByMe)
        // Any service desk and request type choice is dropped; portalId 0 and requestTypeId 0 go
        // with the anyRequestType label set above.
        fragment.portalId = 0
        fragment.requestTypeId = 0
        // Shows the second statusDialogItems entry, which matches index 1 in OpenStatusAction
        // ("open"), the status that the "1", "2" and else branches set.
        fragment.requireView().findViewById<TextView>(R.id.tv_status).text =  fragment.resources.getStringArray(R.array.statusDialogItems)[1]
        // The index arrives as a String, so any value other than "0", "1" or "2" falls to else.
        // There the picked text becomes the requester label and subTitle becomes the requester
        // filter.
        when(index){
            "0" ->{
                fragment.status = ""
                fragment.requester = "APPROVER"
                fragment.requireView().findViewById<TextView>(R.id.tv_requester).text = fragment.getString(R.string.waitingForApprovals)
                // For approvals the status picker is hidden and status is left empty, so the
                // status choice does not apply to this mode.
                fragment.requireView().findViewById<MaterialRippleLayout>(R.id.mp_openStatusDialog).visibility = View.GONE
                fragment.approvalsRequesterItem = "myPending"
            }
            "1" -> {
                fragment.requireView().findViewById<MaterialRippleLayout>(R.id.mp_openStatusDialog).visibility  = View.VISIBLE
                // The "1", "2" and else branches show the picker and the list again, undoing what
                // an approvals pick did, and they reset approvalsRequesterItem.
                fragment.requireView().findViewById<View>(R.id.requestRecyclerViewLayout).findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.visibility = View.VISIBLE
                fragment.requireView().findViewById<TextView>(R.id.tv_requester).text =  fragment.getString(R.string.createdByMe)
                fragment.approvalsRequesterItem = ""
                fragment.status = "open"
                fragment.requester = ""
            }
            "2" -> {
                fragment.requireView().findViewById<MaterialRippleLayout>(R.id.mp_openStatusDialog).visibility  = View.VISIBLE
                fragment.requireView().findViewById<View>(R.id.requestRecyclerViewLayout).findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.visibility = View.VISIBLE
                fragment.requireView().findViewById<TextView>(R.id.tv_requester).text =  fragment.getString(R.string.createdByAnyOne)
                fragment.approvalsRequesterItem  = ""
                fragment.status = "open"
                fragment.requester = "all"
            }
            else -> {
                fragment.requireView().findViewById<MaterialRippleLayout>(R.id.mp_openStatusDialog).visibility  = View.VISIBLE
                fragment.requireView().findViewById<View>(R.id.requestRecyclerViewLayout).findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.visibility = View.VISIBLE
                fragment.requireView().findViewById<TextView>(R.id.tv_requester).text = text
                fragment.approvalsRequesterItem = ""
                fragment.status = "open"
                fragment.requester = subTitle
            }
        }

        // These lists are emptied before populateFilterArrayLists fills them, so a second pick
        // does not leave the old entries in place.
        fragment.dataRequestTypeServiceDesk.clear()
        fragment.requesterDialogItem.clear()
        fragment.titleHeaderRequestDialogItems.clear()
        //populate the array list
        fragment.populateFilterArrayLists()
        dialog.element?.cancel()

        // Called only after every filter field above is set, so the fetch runs with the new
        // portalId, requestTypeId, status and requester.
        fragment.clearValues()
        fragment.getRequests()
    }
}
