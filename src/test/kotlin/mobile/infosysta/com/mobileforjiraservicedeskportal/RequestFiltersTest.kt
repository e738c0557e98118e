package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.R as MR
import jira.JiraStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import support.requestFragment
import support.shownKeys
import support.signedIn
import support.waitUntil

@RunWith(RobolectricTestRunner::class)
class RequestFiltersTest {
    private val jira = JiraStandIn()

    @After
    fun stop() = jira.stop()

    private fun RequestFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    /** Taps [picker] (the ripple layout hands its click listener to its child), taps row [row] of the dialog, waits for the list. */
    private fun RequestFragment.choose(picker: Int, row: Int): List<String> {
        waitUntil("filter lists") { requesterDialogItem.size == 5 && dataRequestTypeServiceDesk.size == 6 }
        requireView().findViewById<View>(picker).performClick()
        val rows = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(MR.id.md_recyclerview_content)
        rows.measure(0, 0); rows.layout(0, 0, 1000, 4000)
        rows.getChildAt(row).performClick()
        waitUntil("reload") { requireView().findViewById<View>(R.id.pb_requestIndicator).visibility == View.GONE }
        return shownKeys()
    }

    @Test
    fun statusAndRequesterChoicesReloadTheList() {
        val f = signedIn(jira).requestFragment()!!
        val statuses = f.resources.getStringArray(R.array.statusDialogItems)
        for ((row, keys) in listOf(listOf("IT-1", "IT-2", "HR-1"), listOf("IT-1", "HR-1"), listOf("IT-2")).withIndex()) {
            assertEquals(keys, f.choose(R.id.tv_status, row))
            assertEquals(statuses[row], f.text(R.id.tv_status))
        }
        val choices = listOf(0 to listOf("IT-1"), 1 to listOf("IT-1", "HR-1"), 2 to listOf("IT-1", "HR-1", "IT-3", "IT-4"), 4 to listOf("IT-4"))
        val labels = listOf(R.string.waitingForApprovals, R.string.createdByMe, R.string.createdByAnyOne).map { f.getString(it) } + listOf("Acme", "Globex")
        for ((row, keys) in choices) {
            assertEquals(keys, f.choose(R.id.tv_requester, row))
            assertEquals(List(3) { labels[row] }, listOf(f.text(R.id.tv_requester), f.text(R.id.tv_title), f.text(R.id.tv_requestsTypes)))
            assertEquals(if (row == 0) View.GONE else View.VISIBLE, f.requireView().findViewById<View>(R.id.mp_openStatusDialog).visibility)
        }
    }

    @Test
    fun serviceDeskAndRequestTypeReloadTheListAndARowOpensItsDetails() {
        val f = signedIn(jira).requestFragment()!!
        for ((row, expected) in listOf(4 to ("HR Desk" to listOf("HR-1")), 2 to ("Get IT help" to listOf("IT-1")),
                0 to (f.getString(R.string.anyRequestType) to listOf("IT-1", "HR-1")))) {
            assertEquals(expected.second, f.choose(R.id.tv_requestTypeServiceDesk, row))
            assertEquals(expected.first, f.text(R.id.tv_requestTypeServiceDesk))
        }
        // A requester choice resets the request type with the desk, as its "any request type" label says
        f.choose(R.id.tv_requestTypeServiceDesk, 2)
        f.choose(R.id.tv_requester, 1)
        assertEquals(f.getString(R.string.anyRequestType) to (0 to 0), f.text(R.id.tv_requestTypeServiceDesk) to (f.portalId to f.requestTypeId))
        f.requireView().findViewById<RecyclerView>(R.id.rv_recyclerView).getChildAt(0).performClick()
        val intent = shadowOf(f.requireActivity()).nextStartedActivity
        assertEquals(listOf("RequestDetailsActivity", "IT-1", "1"),
            listOf(intent.component!!.shortClassName.substringAfterLast('.'), intent.getStringExtra("issueKey"), intent.getStringExtra("portalId")))
    }
}
