/*
 * Drives request creation in MainActivity against a JiraStandIn server under Robolectric. The flow
 * taps create, picks a portal and a request type from MaterialDialogs lists, then works the fields
 * in ll_fields. The first test covers server nFeed fields (autocomplete, table, one with no
 * items), the rule dialog for a missing summary and a create with an attachment. The second covers
 * cloud dynamic fields, their search dialogs, and the error logged when the form properties are
 * gone. Responses arrive asynchronously, so helpers look views up again on each poll inside
 * waitUntil.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Fields.NFeedAutoCompleteSelectField
import Fields.NFeedTableFields
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.R as MR
import com.github.kittinunf.fuel.core.FoldableRequestInterceptor
import com.github.kittinunf.fuel.core.FuelManager
import jira.JiraStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import support.requestFragment
import support.shownKeys
import support.signedIn
import support.waitUntil
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class CreateScreenTest {
    private fun children(group: ViewGroup) = (0 until group.childCount).map { group.getChildAt(it) }

    /**
     * List rows become child views only after a layout pass; this forces one in a box tall enough
     * for every row the tests pick.
     */
    private fun laidOut(list: RecyclerView) = list.apply { measure(0, 0); layout(0, 0, 1000, 4000) }

    /** Taps the row of the latest list dialog that reads [text]. */
    private fun pick(text: String) {
        // Null until the latest dialog has a list row with that title, so waitUntil can poll it.
        fun row() = ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(MR.id.md_recyclerview_content)?.let { children(laidOut(it)) }
            ?.firstOrNull { it.findViewById<TextView>(MR.id.md_title).text == text }
        waitUntil("choice $text") { row() != null }
        row()!!.performClick()
    }

    /**
     * Null before any form is added; after the form is reopened, the newest fragment is last.
     */
    private fun MainActivity.form() = supportFragmentManager.fragments.filterIsInstance<CreateScreenFragment>().lastOrNull()

    private fun MainActivity.top() = supportFragmentManager.fragments.lastOrNull()

    /**
     * The form counts as built once screenFields is non-null.
     */
    private fun MainActivity.open(type: String): LinearLayout {
        requestFragment()!!.requireView().findViewById<View>(R.id.b_createRequest).performClick()
        pick("IT Help")
        pick(type)
        waitUntil("form") { form()?.screenFields != null }
        return form()!!.requireView().findViewById(R.id.ll_fields)
    }

    private fun chips(field: View) = children(field.findViewById(R.id.fbl_chipContainer)).map { it.findViewById<TextView>(R.id.tv_label).text.toString() }

    private fun rows(root: View) = children(root.findViewById(R.id.ll_results)).map { it as TextView }

    /** Types [text] into the latest search dialog and waits for [expected] results. */
    private fun search(text: String, expected: List<String>): List<TextView> {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_search).setText(text)
        waitUntil("results for $text") { rows(dialog.findViewById(android.R.id.content)).map { it.text } == expected }
        return rows(dialog.findViewById(android.R.id.content))
    }

    @Test
    fun serverNFeedFieldsRulesDialogAndCreateWithAttachment() {
        val jira = JiraStandIn()
        val held = CountDownLatch(1)
        // Holds each request whose path contains nfeed on Fuel's worker thread until the latch
        // opens, so the field can be tapped while its items are still loading.
        val hold: FoldableRequestInterceptor = { next -> { request -> if ("nfeed" in request.url.path) held.await(); next(request) } }
        FuelManager.instance.addRequestInterceptor(hold)
        try {
            val activity = signedIn(jira)
            val fields = activity.open("Get IT help")
            // Four fields in order: summary, an autocomplete, a table, and an nFeed field with no
            // items.
            val (summary, office, asset, cost) = children(fields)
            // A tap before the items arrive only shows the itemsAreLoading toast.
            office.performClick()
            assertEquals(activity.getString(R.string.itemsAreLoading), ShadowToast.getTextOfLatestToast())
            held.countDown()
            // Taps again on each poll, since a tap made while loading only toasts.
            waitUntil("autocomplete list") { office.performClick(); activity.top() is NFeedAutoCompleteSelectField }
            val list = activity.top()!!.requireView()
            list.findViewById<EditText>(R.id.et_search).setText("o")
            // Filtering by o leaves two rows and checks both; going back shows them as chips in
            // the same order.
            rows(list).also { assertEquals(listOf("Rome", "Oslo"), it.map { row -> row.text }) }.forEach { (it as CheckBox).performClick() }
            activity.supportFragmentManager.popBackStackImmediate()
            waitUntil("table") { asset.performClick(); activity.top() is NFeedTableFields }
            // Picks the second table row; its chip joins two column values with a bar.
            rows(activity.top()!!.requireView())[1].performClick()
            activity.supportFragmentManager.popBackStackImmediate()
            assertEquals(listOf("Rome", "Oslo"), chips(office))
            assertEquals(listOf("Phone | S-200"), chips(asset))
            // The field with no items toasts noItemsYet instead of opening a list.
            waitUntil("no items") { cost.performClick(); ShadowToast.getTextOfLatestToast() == activity.getString(R.string.noItemsYet) }

            val form = activity.form()!!
            // Create with an empty summary opens the rule dialog: the summary rule in the broken
            // colour, the office rule in the met colour, and no POST is sent.
            form.requireView().findViewById<View>(R.id.b_create).performClick()
            val rules = laidOut(ShadowDialog.getLatestDialog().findViewById(R.id.rv_dynamicError))
            assertEquals(listOf("Summary" to activity.getColor(R.color.ruleBroken), "Office" to activity.getColor(R.color.ruleMet)),
                children(rules).map { (it as TextView).text.toString() to it.currentTextColor })
            assertEquals(0, jira.calls.count { it.startsWith("POST") })

            (summary as EditText).setText("Broken mouse")
            // Calls onActivityResult directly with request code 1 and the file's URI, as a picker
            // result would arrive.
            val file = File.createTempFile("receipt", ".txt").apply { writeText("paid") }
            form.onActivityResult(1, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            form.requireView().findViewById<View>(R.id.b_create).performClick()
            // The new request is IT-6. Its first attachment has the file's name, and
            // customfield_10200 holds 3 and 4 as strings.
            waitUntil("new request listed") { "IT-6" in activity.requestFragment()!!.shownKeys() }
            val created = jira.request("IT-6")!!
            assertEquals(file.name, created.getJSONArray("attachments").getJSONObject(0).getString("filename"))
            assertEquals("[\"3\",\"4\"]", created.getJSONObject("requestFieldValues").getJSONArray("customfield_10200").toString())
        } finally {
            // The interceptor sits on the shared FuelManager instance, so it is removed even when
            // the test fails; otherwise it would stay on for later tests.
            FuelManager.instance.removeRequestInterceptor(hold)
            jira.stop()
        }
    }

    @Test
    fun cloudDynamicFieldsSearchesAndFormsError() {
        val jira = JiraStandIn(cloud = true)
        try {
            val activity = signedIn(jira)
            val fields = activity.open("Request hardware")
            // Dynamic fields arrive in a second load. Eight children means the summary plus seven
            // fields, each tagged with its type.
            waitUntil("dynamic fields") { fields.childCount == 8 }
            assertEquals(listOf("select", "multiselect", "userpicker", "multiuserpicker", "labels", "cascadingselect", "date"),
                children(fields).drop(1).map { it.tag })
            // Counting the summary as 0, index 3 is the userpicker and 5 the labels field.
            val (user, labels) = listOf(children(fields)[3], children(fields)[5])
            user.performClick()
            // Waits until the results match the whole expected list, then picks the second row.
            search("er", listOf("Alice Customer", "Bob Builder", "Dave Manager"))[1].performClick()
            assertEquals(listOf("Bob Builder"), chips(user))
            labels.performClick()
            search("hard", listOf("hardware", "hard-drive"))[1].performClick()
            assertEquals(listOf("hard-drive"), chips(labels))

            // After leaving the form, entry 12 is deleted from requestTypeProperties, so the
            // dynamic load of the reopened form fails. The test waits for the logged exception and
            // for loading to end, and only the summary remains.
            activity.supportFragmentManager.popBackStackImmediate()
            jira.state.getJSONObject("requestTypeProperties").remove("12")
            val again = activity.open("Request hardware")
            val log = File(activity.filesDir, "log.txt")
            waitUntil("forms error logged") {
                log.exists() && "getCloudDynamic Exception" in log.readText() && !activity.form()!!.screenFields!!.cloudDynamicFormsIsLoading
            }
            assertEquals(1, again.childCount)
        } finally {
            jira.stop()
        }
    }
}
