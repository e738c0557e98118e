/*
 * Drives the actions menu of one request. Construction starts a background read of the stored
 * user, which is later passed to the people adapter. open() shows the indicator and asks for the
 * available actions; showActions builds the menu from the returned subscription state and hands
 * the picked label to a BottomSheetActionHandler wired with this class's callbacks. The share-with
 * action opens a search dialog whose results, when tapped, are added as participants, after which
 * the dialog closes and the details tab refreshes. Every failure path hides the indicator and
 * shows the error response.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Adapters.PersonAdapter
import Models.PersonModel
import Models.UserInfoModel
import Utils.AppDatabase
import Utils.BottomSheetActionHandler
import Utils.SearchRequestParticipantsCallback
import Utils.UtilsClass
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.listItems
import com.github.kittinunf.fuel.core.Response
import com.squareup.picasso.Picasso
import org.jetbrains.anko.doAsync
import org.json.JSONObject

/** A request's actions (transition, share with, share link, copy key, subscribe or unsubscribe) and its share-with dialog. */
internal class RequestActions(private val activity: AppCompatActivity, private val portalId: String, private val issueKey: String,
                              private val indicator: View, private val details: () -> DetailsInformationTabFragment?) {
    private val globalUser = activity.application as GlobalVariableClass
    /** The request's numeric id, from its details. */
    var issueId: String? = null
    /**
     * Filled by the background read in init; null until that read finishes, or if no user is
     * stored.
     */
    private var userInfoModel: UserInfoModel? = null

    init {
        doAsync { userInfoModel = Room.databaseBuilder(activity, AppDatabase::class.java, "user_info").build().userDao().getUser() }
    }

    fun open() {
        indicator.visibility = View.VISIBLE
        UtilsClass(activity).getAvailableActions(activity, globalUser, portalId, issueKey, ::showActions, ::failed)
    }

    private fun showActions(notification: Any) {
        // The response's subscribed flag picks both the last menu label and the action key given
        // to the handler.
        val subscribed = (notification as JSONObject).optBoolean("subscribed")
        val labels = listOf(R.string.transition, R.string.shareWith, R.string.shareTicketLink, R.string.copyRequestKeyToClipboard,
            if (subscribed) R.string.unsubscribe else R.string.subscribe).map { activity.getString(it) }
        // The key names the opposite of the current state, e.g. subscribed true sends the
        // unsubscribe key; issueId is passed as it is now, so it is null if the details have not
        // loaded yet.
        val handler = BottomSheetActionHandler({ details()?.openTransitionDialog() }, activity, ::shareWith, globalUser, portalId,
            issueKey, "com.atlassian.servicedesk:cr-${if (subscribed) "unsubscribe" else "subscribe"}-notification", issueId,
            { indicator.visibility = View.GONE }, { indicator.visibility = View.VISIBLE }, ::notified, ::failed, ::failed)
        activity.runOnUiThread {
            indicator.visibility = View.GONE
            // The first item is passed as "doTransition"; every other item passes its displayed,
            // localized text as it stands.
            MaterialDialog(activity).cornerRadius(10f).title(R.string.actions)
                .listItems(items = labels) { _, index, text -> handler(if (index == 0) "doTransition" else text.toString()) }.show()
        }
    }

    /**
     * Reads the new subscription state from the response and shows it in a toast.
     */
    private fun notified(notification: Any) = activity.runOnUiThread {
        indicator.visibility = View.GONE
        Toast.makeText(activity, if ((notification as JSONObject).optBoolean("subscribed")) R.string.subscribed else R.string.unsubscribed,
            Toast.LENGTH_SHORT).show()
    }

    private fun failed(response: Response) = activity.runOnUiThread {
        indicator.visibility = View.GONE
        UtilsClass(activity).showDialog(activity, response, "")
    }

    private fun shareWith() {
        val dialog = MaterialDialog(activity).cornerRadius(10f).title(R.string.shareWith).customView(R.layout.share_with_dialog)
        val view = dialog.getCustomView()
        // The list starts empty; each search sets a new adapter on it.
        val people = view.findViewById<RecyclerView>(R.id.rv_people).apply { layoutManager = LinearLayoutManager(activity) }
        view.findViewById<View>(R.id.b_searchPeople).setOnClickListener {
            indicator.visibility = View.VISIBLE
            val utils = UtilsClass(activity)
            // Searches for the typed text; results fill the list, and tapping a person adds them
            // as a participant of this request.
            utils.searchParticipants(activity, globalUser, view.findViewById<EditText>(R.id.et_searchPeople).text.toString(), { found ->
                activity.runOnUiThread {
                    indicator.visibility = View.GONE
                    people.adapter = PersonAdapter(activity, userInfoModel, found, Picasso.Builder(activity).build()) { add(it, dialog) }
                }
            }, SearchRequestParticipantsCallback(utils, { indicator.visibility = View.GONE }, dialog))
        }
        dialog.show()
    }

    private fun add(person: PersonModel, dialog: MaterialDialog) {
        // On success the dialog closes on the UI thread and the details tab, if present, reloads;
        // failures go to failed.
        UtilsClass(activity).addParticipant(activity, globalUser, issueKey, person, {
            activity.runOnUiThread { dialog.dismiss() }
            details()?.refreshDetailsScreen()
        }, ::failed)
    }
}
