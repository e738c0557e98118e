/*
 * Checks that with the server refusing the licence, approve, decline and both ways into the
 * transition list end at an alert with the refusal text. Afterwards the recorded calls must
 * contain no POST to an approval or transition path. Each test first opens the request details
 * through openDetails.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import android.widget.TextView
import jira.JiraStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import support.chooseInLatestList
import support.details
import support.latestAlertMessage
import support.latestListItems
import support.openDetails
import support.waitUntil

@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    private val jira = JiraStandIn()
    private val refusal = "No valid licence for the mobile portal on this server."

    @After
    fun stop() = jira.stop()

    /**
     * On failure, the message lists every recorded call.
     */
    private fun postsNothing() = assertTrue(jira.calls.toString(), jira.calls.none { it.startsWith("POST") && (it.contains("/approval") || it.contains("/transition")) })

    @Test
    fun approveAndDeclineStopAtTheLicenceAlert() {
        val activity = openDetails(jira)
        val view = activity.details().requireView()
        waitUntil("approval buttons") { view.findViewById<View>(R.id.cv_approvalDecision).visibility == View.VISIBLE }
        for (button in listOf(R.id.b_approve, R.id.b_decline)) {
            // Keeping the previous dialog lets the wait see the new alert. Without it, the second
            // button would match the first alert at once.
            val before = ShadowDialog.getLatestDialog()
            view.findViewById<View>(button).performClick()
            waitUntil("licence alert") { ShadowDialog.getLatestDialog() !== before }
            assertEquals(refusal, latestAlertMessage())
        }
        postsNothing()
    }

    @Test
    fun statusTapAndTheTransitionActionListTransitionsThenStopAtTheLicence() {
        val activity = openDetails(jira)
        val transitions = listOf("Resolve this issue", "Cancel request")
        // Two routes to the same list: tapping the status, or Actions and then the transition
        // entry.
        val openers = listOf({ activity.details().requireView().findViewById<TextView>(R.id.tv_status).performClick() }, {
            activity.findViewById<View>(R.id.b_actions).performClick()
            waitUntil("actions") { latestListItems().contains(activity.getString(R.string.transition)) }
            chooseInLatestList(activity.getString(R.string.transition))
        })
        for (open in openers) {
            open()
            waitUntil("transitions") { latestListItems() == transitions }
            chooseInLatestList("Cancel request")
            assertEquals(refusal, latestAlertMessage())
        }
        // The list is fetched once per route; only the choice itself stops at the licence.
        assertEquals(2, jira.calls.count { it == "GET /rest/servicedeskapi/request/IT-1/transition" })
        postsNothing()
    }
}
