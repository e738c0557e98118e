/*
 * Routes a selected bottom-sheet label to one action. Fixed labels run the transition, share or
 * clipboard actions directly. Any other label first starts the notify indicator. notifyId then
 * picks a subscribe or an unsubscribe request, and the success and fail handlers for that request
 * receive the follow-up callbacks. If notifyId matches neither request, the indicator is hidden
 * again, so every startNotifyAction call is either followed by a request or undone by
 * hideIndicator.
 */
package Utils

import androidx.fragment.app.FragmentActivity
import com.github.kittinunf.fuel.core.Response
import com.infosysta.mobile.mfjsdp.netcadsupportx.R
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass

/**
 * Implementing Function1<String, Unit> lets an instance be passed wherever a (String) -> Unit
 * selection callback is expected. All IDs and lambdas are fixed when the object is built.
 */
internal class BottomSheetActionHandler(private val doTransition: () -> Unit,
                               private val context: FragmentActivity,
                               private val shareWith: () -> Unit,
                               private val globalUser: GlobalVariableClass?,
                               private val portalId: String?,
                               private val issueId: String?,
                               private val notifyId: String?,
                               private val issueType: String?,
                               private val hideIndicator: () -> Unit,
                               private val startNotifyAction: () -> Unit,
                               private val getAvailableActionsSuccess: (Any) -> Unit,
                               private val getAvailableActionsFail: (Response) -> Unit,
                               private val onNotifyFail: (Response) -> Unit) : Function1<String, Unit> {
    //Transition, share with, share ticket link, copy key to clipboard; anything else is a subscribe/unsubscribe notification action
    override fun invoke(selectedAction: String) {
        // "doTransition" is compared as a fixed string, but the other options are compared against
        // localized string resources. So selectedAction must be the label exactly as it was displayed.
        if(selectedAction == "doTransition")
            doTransition()
        else if(selectedAction == context.getString(R.string.shareWith))
            shareWith()
        else if(selectedAction == context.getString(R.string.shareTicketLink))
            // globalUser is forced non-null here, so this option throws when no user was supplied.
            UtilsClass().shareTicketLink(context,globalUser!!,portalId,issueId)
        else if(selectedAction == context.getString(R.string.copyRequestKeyToClipboard))
            UtilsClass().copyKeyToClipboard(context,issueId)
        else{
            // The indicator is started through runOnUiThread before the request below is issued,
            // so it is already requested even if the call fails straight away.
            context.runOnUiThread(startNotifyAction)
            // The notification id string sets the boolean sent to notifyAction: false for
            // unsubscribe, true for subscribe.
            if(notifyId == "com.atlassian.servicedesk:cr-unsubscribe-notification")
                // globalUser and issueType are forced non-null. The success handler gets the IDs
                // and the available-actions callbacks, and any failure goes to onNotifyFail.
                UtilsClass().notifyAction(
                    false,
                    context,
                    globalUser!!,
                    issueType!!,
                    UnsubscribeSuccessHandler(context, globalUser, portalId, issueId,
                        getAvailableActionsSuccess, getAvailableActionsFail),
                    UnsubscribeFailHandler(onNotifyFail))
            else if(notifyId == "com.atlassian.servicedesk:cr-subscribe-notification")
                // This mirrors the unsubscribe call above, but passes true and uses the subscribe
                // handlers.
                UtilsClass().notifyAction(
                    true,
                    context,
                    globalUser!!,
                    issueType!!,
                    SubscribeSuccessHandler(context, globalUser, portalId, issueId,
                        getAvailableActionsSuccess, getAvailableActionsFail),
                    SubscribeFailHandler( onNotifyFail))
            else hideIndicator()
        }
    }
}
