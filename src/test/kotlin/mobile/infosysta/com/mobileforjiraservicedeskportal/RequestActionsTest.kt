package mobile.infosysta.com.mobileforjiraservicedeskportal

import Adapters.PersonAdapter
import Models.PersonModel
import Models.UserInfoModel
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.R as MR
import com.afollestad.materialdialogs.customview.getCustomView
import com.squareup.picasso.Picasso
import com.sun.net.httpserver.HttpServer
import jira.JiraStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import support.chooseInLatestList
import support.details
import support.latestListItems
import support.openDetails
import support.rows
import support.waitUntil
import java.net.InetSocketAddress
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class RequestActionsTest {
    private val jira = JiraStandIn()

    @After
    fun stop() = jira.stop()

    private fun RequestDetailsActivity.action(label: Int) {
        val before = ShadowDialog.getLatestDialog()
        findViewById<View>(R.id.b_actions).performClick()
        waitUntil("actions") { ShadowDialog.getLatestDialog() !== before && latestListItems().contains(getString(label)) }
        chooseInLatestList(getString(label))
    }

    private fun RequestDetailsActivity.search(query: String): MaterialDialog {
        action(R.string.shareWith)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.getCustomView().findViewById<EditText>(R.id.et_searchPeople).setText(query)
        dialog.getCustomView().findViewById<View>(R.id.b_searchPeople).performClick()
        return dialog
    }

    @Test
    fun shareWithAddsTheTappedUserAndAFailedSearchShowsTheAlert() {
        val activity = openDetails(jira)
        val people = activity.search("CAROL").getCustomView().findViewById<RecyclerView>(R.id.rv_people)
        waitUntil("search results") { people.adapter?.itemCount == 1 }
        people.measure(0, 0); people.layout(0, 0, 1000, 1000)
        assertEquals("carol@example.com", people.getChildAt(0).findViewById<TextView>(R.id.tv_personEmail).text.toString())
        people.getChildAt(0).performClick()
        waitUntil("new participant chip") { activity.details().requireView().rows().contains("Shared with: Bob Builder, Carol Agent") }
        assertEquals(listOf("bob", "carol"), jira.strings(jira.request("IT-1")!!.getJSONArray("participants")))

        val dialog = activity.search(" ")
        waitUntil("alert") { ShadowDialog.getLatestDialog() !== dialog }
        assertFalse(dialog.isShowing)
        assertEquals(activity.getString(R.string.alert),
            ShadowDialog.getLatestDialog().findViewById<TextView>(MR.id.md_text_title).text.toString())
    }

    @Test
    fun shareLinkCopyKeyAndSubscribeToggle() {
        val activity = openDetails(jira)
        activity.action(R.string.shareTicketLink)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals("${jira.baseUrl}/servicedesk/customer/portal/1/IT-1",
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        activity.action(R.string.copyRequestKeyToClipboard)
        assertEquals("IT-1", (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        for ((label, done, subscribed) in listOf(Triple(R.string.unsubscribe, R.string.unsubscribed, false),
                Triple(R.string.subscribe, R.string.subscribed, true))) {
            activity.action(label)
            waitUntil("notification changed") { ShadowToast.getTextOfLatestToast() == activity.getString(done) }
            assertEquals(subscribed, jira.request("IT-1")!!.getBoolean("subscribed"))
        }
    }

    @Test
    fun avatarsRetryWithCredentialsOnlyOnTheServersOwnOrigin() {
        val activity = openDetails(jira)
        val elsewhere = Collections.synchronizedList(ArrayList<String?>())
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.use { ex -> elsewhere.add(ex.requestHeaders.getFirst("Authorization")); ex.sendResponseHeaders(401, -1) } }
            start()
        }
        val user = UserInfoModel().apply { url = jira.baseUrl; isCloud = false; userName = "alice"; password = "alice-pass" }
        val people = arrayListOf(PersonModel("Bob", "bob@example.com", "${jira.baseUrl}/avatars/bob.png?size=small", "bob"),
            PersonModel("Eve", "eve@example.com", "http://127.0.0.1:${other.address.port}/eve.png?size=xsmall", "eve"))
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = PersonAdapter(activity, user, people, Picasso.Builder(activity).build()) {}
        }
        activity.addContentView(list, android.view.ViewGroup.LayoutParams(1000, 1000))
        fun avatar(row: Int) = (list.getChildAt(row).findViewById<ImageView>(R.id.iv_personAvatar).drawable as? BitmapDrawable)?.bitmap?.width
        // Picasso retries a failed load after a delay: let the paused clock run
        val clock = { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600)) }
        waitUntil("same-origin avatar through the authenticated retry") { clock(); avatar(0) == 1 }
        waitUntil("other origin tried") { clock(); elsewhere.isNotEmpty() }
        repeat(10) { clock(); Thread.sleep(50) }
        assertEquals(listOf<String?>(null), elsewhere.distinct())
        assertEquals(24, avatar(1))
        other.stop(0)
    }
}
