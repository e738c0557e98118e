/*
 * Covers the actions menu on request details and avatar loading in PersonAdapter, using
 * Robolectric with a JiraStandIn server and, for avatars, extra local HttpServers. action opens
 * the menu and chooses an entry by label, and search builds on it for the share-with dialog. The
 * avatar tests run Picasso on a paused main looper, so each poll advances the clock to let delayed
 * retries fire. Failed loads are counted from log.txt.
 */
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
import com.sun.net.httpserver.HttpExchange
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
import support.latestAlertMessage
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

    /**
     * Waits for a dialog newer than the one open before, so a menu left from the previous action
     * is not taken for this one.
     */
    private fun RequestDetailsActivity.action(label: Int) {
        val before = ShadowDialog.getLatestDialog()
        findViewById<View>(R.id.b_actions).performClick()
        waitUntil("actions") { ShadowDialog.getLatestDialog() !== before && latestListItems().contains(getString(label)) }
        chooseInLatestList(getString(label))
    }

    /**
     * Returns the dialog so callers can read its people list or check that it closed.
     */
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
        // Forces a layout pass so the single result row exists as a child view.
        people.measure(0, 0); people.layout(0, 0, 1000, 1000)
        assertEquals("carol@example.com", people.getChildAt(0).findViewById<TextView>(R.id.tv_personEmail).text.toString())
        // Tapping the row adds that user as a participant. The chip row then names both people,
        // and the server's participants array gains the second user name.
        people.getChildAt(0).performClick()
        waitUntil("new participant chip") { activity.details().requireView().rows().contains("Shared with: Bob Builder, Carol Agent") }
        assertEquals(listOf("bob", "carol"), jira.strings(jira.request("IT-1")!!.getJSONArray("participants")))

        // A blank query fails: the search dialog closes and an alert titled alert shows the
        // server's message.
        val dialog = activity.search(" ")
        waitUntil("alert") { ShadowDialog.getLatestDialog() !== dialog }
        assertFalse(dialog.isShowing)
        assertEquals(activity.getString(R.string.alert),
            ShadowDialog.getLatestDialog().findViewById<TextView>(MR.id.md_text_title).text.toString())
        assertEquals("The query parameter was not provided.", latestAlertMessage())
    }

    @Test
    fun shareLinkCopyKeyAndSubscribeToggle() {
        val activity = openDetails(jira)
        activity.action(R.string.shareTicketLink)
        // Share starts a chooser whose wrapped intent carries the portal link built from baseUrl,
        // portal 1 and the key.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals("${jira.baseUrl}/servicedesk/customer/portal/1/IT-1",
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        activity.action(R.string.copyRequestKeyToClipboard)
        assertEquals("IT-1", (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        // Unsubscribe, then subscribe; each step is checked by its toast and by the subscribed
        // flag on the server's record.
        for ((label, done, subscribed) in listOf(Triple(R.string.unsubscribe, R.string.unsubscribed, false),
                Triple(R.string.subscribe, R.string.subscribed, true))) {
            activity.action(label)
            waitUntil("notification changed") { ShadowToast.getTextOfLatestToast() == activity.getString(done) }
            assertEquals(subscribed, jira.request("IT-1")!!.getBoolean("subscribed"))
        }
    }

    /** A local server answering every path through [handle]. */
    private fun server(handle: (HttpExchange) -> Unit) =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { createContext("/") { it.use(handle) }; start() }

    /** [people] shown through PersonAdapter for a server user at [base]. */
    private fun RequestDetailsActivity.personList(base: String, people: ArrayList<PersonModel>) = RecyclerView(this).also {
        // A server user (isCloud false) whose name and password the tests expect in the
        // authenticated avatar retry.
        val user = UserInfoModel().apply { url = base; isCloud = false; userName = "alice"; password = "alice-pass" }
        it.layoutManager = LinearLayoutManager(this)
        it.adapter = PersonAdapter(this, user, people, Picasso.Builder(this).build()) {}
        // The 1000x1000 layout params give the list room to lay out its rows.
        addContentView(it, android.view.ViewGroup.LayoutParams(1000, 1000))
    }

    /** Picasso retries a failed load after a delay: let the paused clock run. */
    private fun clock() = shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))

    @Test
    fun avatarsRetryWithCredentialsOnlyOnTheServersOwnOrigin() {
        val activity = openDetails(jira)
        // Synchronized because the server thread appends while the test thread reads.
        val elsewhere = Collections.synchronizedList(ArrayList<String?>())
        // This origin always answers 401 and records the Authorization header of each request,
        // null when none was sent.
        val other = server { ex -> elsewhere.add(ex.requestHeaders.getFirst("Authorization")); ex.sendResponseHeaders(401, -1) }
        val list = activity.personList(jira.baseUrl, arrayListOf(PersonModel("Bob", "bob@example.com", "${jira.baseUrl}/avatars/bob.png?size=small", "bob"),
            PersonModel("Eve", "eve@example.com", "http://127.0.0.1:${other.address.port}/eve.png?size=xsmall", "eve")))
        fun avatar(row: Int) = (list.getChildAt(row).findViewById<ImageView>(R.id.iv_personAvatar).drawable as? BitmapDrawable)?.bitmap?.width
        // The same-origin avatar loads only through the retry with credentials; width 1 is the
        // bitmap the JiraStandIn avatar decodes to.
        waitUntil("same-origin avatar through the authenticated retry") { clock(); avatar(0) == 1 }
        waitUntil("other origin tried") { clock(); elsewhere.isNotEmpty() }
        // Extra clock time lets any retry to the other origin arrive before the check.
        repeat(10) { clock(); Thread.sleep(50) }
        // Every request to the other origin came without credentials, and its row keeps the
        // 24-wide drawable a failed load leaves.
        assertEquals(listOf<String?>(null), elsewhere.distinct())
        assertEquals(24, avatar(1))
        other.stop(0)
    }

    @Test
    fun aLateAvatarRetryDoesNotLandOnARowReusedForAnotherPerson() {
        val activity = openDetails(jira)
        // Fetches the avatar bytes with Basic credentials for the same user the list uses, so the
        // slow server can serve them later.
        val bmp = (java.net.URL("${jira.baseUrl}/avatars/bob.png").openConnection() as java.net.HttpURLConnection)
            .apply { setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("alice:alice-pass".toByteArray())) }
            .inputStream.readBytes()
        val retried = java.util.concurrent.atomic.AtomicBoolean()
        val release = java.util.concurrent.CountDownLatch(1)
        // Without credentials, answers 401. With them, it flags the retry and holds the reply
        // until release opens.
        val slow = server { ex ->
            if (ex.requestHeaders.getFirst("Authorization") == null) return@server ex.sendResponseHeaders(401, -1)
            retried.set(true); release.await(); ex.sendResponseHeaders(200, bmp.size.toLong()); ex.responseBody.write(bmp)
        }
        val base = "http://127.0.0.1:${slow.address.port}"
        val list = activity.personList(base, arrayListOf(PersonModel("Bob", "bob@example.com", "$base/bob.png?size=small", "bob"),
            PersonModel("Eve", "eve@example.com", "https://elsewhere.invalid/eve.png", "eve")))
        waitUntil("authenticated retry asked") { clock(); retried.get() }
        val holder = list.findViewHolderForAdapterPosition(0) as Adapters.PersonHolder
        // Counts logged avatar failures; the second person's unreachable host adds one.
        val failures = { java.io.File(activity.filesDir, "log.txt").readLines().count { "Person Adapter images" in it } }
        val before = failures()
        list.adapter!!.onBindViewHolder(holder, 1) // the row is reused for Eve before Bob's retry answers
        waitUntil("Eve's avatar failed") { clock(); failures() > before }
        // The held retry answers only now. After the clock runs, the reused row must still show
        // the 24-wide failure drawable, not the first person's bitmap.
        release.countDown()
        repeat(20) { clock(); Thread.sleep(50) }
        assertEquals(24, (holder.userAvatar.drawable as BitmapDrawable).bitmap.width)
        slow.stop(0)
    }
}
