/*
 * Callbacks for subscribing to a request's notifications. On success the notification state is
 * fetched again and handed to the given handlers; on failure the response goes straight to the
 * fail callback. The unsubscribe names reuse the same two classes.
 */
package Utils

import androidx.fragment.app.FragmentActivity
import com.github.kittinunf.fuel.core.Response
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass

/** After a (un)subscribe succeeds, reloads the request's available actions and hands them on. */
class SubscribeSuccessHandler(private val context: FragmentActivity,
                              private val globalUser: GlobalVariableClass?,
                              private val portalId: String?,
                              private val issueId: String?,
                              private val getAvailableActionsSuccess: (Any) -> Unit,
                              private val getAvailableActionsFail: (Response) -> Unit) : (Any) -> Unit {
    /**
     * The subscribe answer itself is ignored, and globalUser must be set because it is forced
     * non-null.
     */
    override fun invoke(notification: Any) {
        UtilsClass(context).getAvailableActions(context, globalUser!!, portalId, issueId,
            getAvailableActionsSuccess, getAvailableActionsFail)
    }
}

/** Hands a failed (un)subscribe response on. */
class SubscribeFailHandler(private val onNotifyFail: (Response) -> Unit) : (Response) -> Unit {
    override fun invoke(response: Response) = onNotifyFail(response)
}

typealias UnsubscribeSuccessHandler = SubscribeSuccessHandler
typealias UnsubscribeFailHandler = SubscribeFailHandler
