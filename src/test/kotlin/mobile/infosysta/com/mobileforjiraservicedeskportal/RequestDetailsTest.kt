package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import jira.JiraStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.details
import support.openDetails
import support.rows
import support.text
import support.waitUntil

@RunWith(RobolectricTestRunner::class)
class RequestDetailsTest {
    private val jira = JiraStandIn()

    @After
    fun stop() = jira.stop()

    @Test
    fun serverRequestShowsHeaderFieldsChipsApprovalsAndSla() {
        val view = openDetails(jira).details().requireView()
        waitUntil("approvals") { view.findViewById<View>(R.id.ll_approvalsContainer).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.cl_mainDetailsView).visibility)
        assertEquals("IT-1 - Printer on fire", view.text(R.id.tv_summary))
        assertEquals(listOf("Alice Customer", "2 days ago", "Waiting for support", "IT Help", "Get IT help"),
            listOf(R.id.tv_userName, R.id.tv_createdDate, R.id.tv_status, R.id.tv_portalName, R.id.tv_portalKey).map { view.text(it) })
        assertEquals("The printer on floor 3 is on fire.", view.text(R.id.tv_description).trim())
        assertEquals(listOf("Shared with: Bob Builder", "Organization: Acme", "Priority: High", "Manual", "Location: Floor 3",
            "Printer: LaserJet 4"), view.rows())
    }
}
