/*
 * Verifies what request details show for server and cloud requests served by JiraStandIn. The
 * server test covers header texts, field chips, approvals, SLA rows and the HTML field in a
 * WebView; other tests cover refresh, chip removal, an unknown key and SLA styling. jira and
 * unroute are vars so cloud tests can swap in a cloud server and route third-party hosts to it,
 * and the @After hook undoes whichever was set. Each test opens details with openDetails and polls
 * until the data it checks is on screen.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Fields.NFeedWebViewReadOnlyField
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.R as MR
import jira.JiraStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import support.children
import support.details
import support.openDetails
import support.routeThirdPartyHosts
import support.rows
import support.text
import support.waitUntil

@RunWith(RobolectricTestRunner::class)
class RequestDetailsTest {
    private var jira = JiraStandIn()
    /**
     * A no-op until a cloud test stores the undo returned by routeThirdPartyHosts.
     */
    private var unroute = {}

    @After
    fun stop() {
        unroute()
        jira.stop()
    }

    /**
     * The four field rows after the participant and organization chips; Manual is the HTML field,
     * shown by its label alone.
     */
    private val fields = listOf("Priority: High", "Manual", "Location: Floor 3", "Printer: LaserJet 4")

    @Test
    fun serverRequestShowsHeaderFieldsChipsApprovalsSlaAndTheHtmlFieldInAWebView() {
        val activity = openDetails(jira)
        val view = activity.details().requireView()
        waitUntil("approvals") { view.findViewById<View>(R.id.ll_approvalsContainer).visibility == View.VISIBLE }
        // Header views in order: key with summary, reporter, relative date, status, portal and
        // request type.
        assertEquals(listOf("IT-1 - Printer on fire", "Alice Customer", "2 days ago", "Waiting for support", "IT Help", "Get IT help"),
            listOf(R.id.tv_summary, R.id.tv_userName, R.id.tv_createdDate, R.id.tv_status, R.id.tv_portalName, R.id.tv_portalKey).map { view.text(it) })
        assertEquals("The printer on floor 3 is on fire.", view.text(R.id.tv_description).trim())
        // Participants first, then the organization, then the fields.
        assertEquals(listOf("Shared with: Bob Builder", "Organization: Acme") + fields, view.rows())
        // single fails unless there is exactly one approval; its own inner container lists the
        // approvers.
        val approval = view.children(R.id.ll_approvalsContainer).single()
        assertEquals("Manager approval", approval.text(R.id.tv_approvalType))
        assertEquals(listOf("Alice Customer", "Dave Manager"), approval.children(R.id.ll_approvalsContainer).map { it.text(R.id.tv_approvalUserName) })
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.cv_approvalDecision).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.cl_slaContainer).visibility)
        assertEquals(listOf("First response", "Resolution", "Approval", "Close", "Triage"),
            view.children(R.id.ll_slaContainer).map { it.text(R.id.tv_slaTitle) })

        // Index 3 counts the two chip rows, then Priority, so it reaches Manual.
        view.children(R.id.cl_fieldsView)[3].findViewById<View>(R.id.tv_readOnlyView).performClick()
        val shown = { activity.supportFragmentManager.fragments.filterIsInstance<NFeedWebViewReadOnlyField>().firstOrNull()?.view }
        waitUntil("web view") { shown() != null }
        val web = shown()!!
        assertEquals("Manual", web.text(R.id.tv_webViewLabel))
        // Robolectric records the last loadDataWithBaseURL call. The HTML is passed unchanged with
        // baseUrl, so its relative link resolves against the server.
        val page = shadowOf(web.findViewById<WebView>(R.id.wv_readOnlyField)).lastLoadDataWithBaseURL
        assertEquals(jira.baseUrl, page.baseUrl)
        assertEquals("<p>See <a href=\"/docs/printer\">the printer manual</a></p>", page.data)
    }

    @Test
    fun cloudRequestShowsTheDynamicPanelElementsConnectAndSla() {
        jira.stop()
        // A cloud server replaces the default one stopped just above.
        jira = JiraStandIn(cloud = true)
        unroute = routeThirdPartyHosts(jira)
        val view = openDetails(jira).details().requireView()
        // Rows that cloud adds from dynamic panels and elementsConnect data.
        val added = listOf("Office: Berlin", "Labels: printer, urgent", "Region: EU , DE", "Supplier: Acme Parts")
        waitUntil("cloud panels") { view.rows().containsAll(added) && view.children(R.id.ll_slaContainer).size == 5 }
        // Subtracting those rows leaves exactly the server layout, so cloud adds rows without
        // changing the others.
        assertEquals(listOf("Shared with: Bob Builder", "Organization: Acme") + fields, view.rows() - added.toSet())
    }

    @Test
    fun aCloudRequestWithNoSlaPanelAndNoElementsConnectValuesStillShowsItsDetails() {
        jira.stop()
        jira = JiraStandIn(cloud = true)
        unroute = routeThirdPartyHosts(jira)
        // With sla removed and elementsConnect empty, details must still become visible.
        jira.state.getJSONObject("details").getJSONObject("IT-1").apply { remove("sla"); put("elementsConnect", org.json.JSONArray()) }
        val view = openDetails(jira).details().requireView()
        waitUntil("details shown") { view.findViewById<View>(R.id.cl_mainDetailsView).visibility == View.VISIBLE }
        assertEquals("IT-1 - Printer on fire", view.text(R.id.tv_summary))
    }

    @Test
    fun swipeRefreshReloadsTheDetails() {
        val view = openDetails(jira).details().requireView()
        // Changes the record behind the screen: a new summary, and the first participant dropped.
        jira.request("IT-1")!!.put("summary", "Printer replaced").getJSONArray("participants").remove(0)
        // SwipeRefreshLayout has no public call that fires its listener, so reflection reads the
        // private mListener and calls onRefresh as a swipe would.
        val refresh = view.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Waits for the spinner to stop as well, so the rows read next come from the finished
        // reload.
        waitUntil("reloaded") { view.text(R.id.tv_summary) == "IT-1 - Printer replaced" && !refresh.isRefreshing }
        assertEquals(listOf("Organization: Acme") + fields, view.rows())
        assertEquals(5, view.children(R.id.ll_slaContainer).size)
    }

    @Test
    fun removingAParticipantAndAnOrganizationRemovesTheChipAndTheRecord() {
        val view = openDetails(jira).details().requireView()
        // For each chip: tap clear, confirm with the positive button, wait for the row to go, then
        // check its toast.
        for ((row, message) in listOf("Shared with" to R.string.participantRemovedMessage, "Organization" to R.string.organizationRemovedMessage)) {
            view.children(R.id.cl_fieldsView).first { it.text(R.id.tv_chipViewTitle) == row }.findViewById<View>(R.id.iv_chipClear).performClick()
            (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
            waitUntil("$row removed") { view.rows().none { it.startsWith(row) } }
            assertEquals(view.context.getString(message), ShadowToast.getTextOfLatestToast())
        }
        // Only the field rows remain, and the server's participants and organizations arrays end
        // empty.
        assertEquals(fields, view.rows())
        assertEquals(0, jira.request("IT-1")!!.getJSONArray("participants").length())
        assertEquals(0, jira.request("IT-1")!!.getJSONArray("organizations").length())
    }

    @Test
    fun anUnknownRequestShowsTheFailureAlert() {
        // The server has no IT-99, so the alert shows its message and no fragment is added.
        val activity = openDetails(jira, "IT-99")
        waitUntil("alert") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(MR.id.md_text_message)?.text?.isNotEmpty() == true }
        assertEquals("Request IT-99 does not exist.", ShadowDialog.getLatestDialog().findViewById<TextView>(MR.id.md_text_message).text.toString())
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun slaIconsAndColoursFollowEachCycleAndOrganizationsLeadWithoutParticipants() {
        val sla = openDetails(jira).details().requireView().children(R.id.ll_slaContainer)
        // A bare inflated sla_layout supplies the default card and time colours to compare
        // against.
        val plain = LayoutInflater.from(sla[0].context).inflate(R.layout.sla_layout, null)
        val card = plain.findViewById<CardView>(R.id.cv_slaTypeContainer).cardBackgroundColor.defaultColor
        val text = plain.findViewById<TextView>(R.id.tv_slaTime).currentTextColor
        val (blue, red, orange) = listOf("#5079BB", "#F61515", "#F29D41").map { Color.parseColor(it) }
        // Per row: time, target, icon, card colour and time colour. Ongoing and paused rows colour
        // the card and time alike; completed rows keep the default card and turn the time red only
        // when breached.
        assertEquals(listOf(
            listOf("4h", "within 5h", R.drawable.on_going, blue, blue),
            listOf("-1h", "within 8h", R.drawable.pause, red, red),
            listOf("30m", "within 3h", R.drawable.pause, orange, orange),
            listOf("-2h", "within 1d", R.drawable.breached_completed, card, red),
            listOf("3h", "within 4h", R.drawable.completed_on_time, card, text)), sla.map {
            listOf(it.text(R.id.tv_slaTime), it.text(R.id.tv_slaSubTitle),
                shadowOf(it.findViewById<ImageView>(R.id.iv_slaType).drawable).createdFromResId,
                it.findViewById<CardView>(R.id.cv_slaTypeContainer).cardBackgroundColor.defaultColor,
                it.findViewById<TextView>(R.id.tv_slaTime).currentTextColor)
        })
        // IT-4 has an organization but no participants, so the organization chip comes first and
        // shows no clear icon.
        val other = openDetails(jira, "IT-4").details().requireView()
        assertEquals(listOf("Organization: Globex"), other.rows())
        assertEquals(View.GONE, other.children(R.id.cl_fieldsView)[0].findViewById<View>(R.id.iv_chipClear).visibility)
    }
}
