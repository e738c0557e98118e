package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.R as MR
import jira.JiraStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import support.launch
import support.requestFragment
import support.shownKeys
import support.signIn
import support.signedIn
import support.waitUntil

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val jira = JiraStandIn()

    @After
    fun stop() = jira.stop()

    @Test
    fun signInReachesTheOpenRequestsAndASecondStartSkipsTheForm() {
        val first = signedIn(jira)
        assertEquals(listOf("IT-1", "HR-1"), first.requestFragment()!!.shownKeys())
        assertEquals(GlobalVariableClass::class.java, first.application.javaClass)
        assertEquals(false, (first.application as GlobalVariableClass).isCloud)
        val again = launch()
        waitUntil("stored user's list") { again.requestFragment()?.shownKeys()?.size == 2 }
        assertEquals(View.GONE, again.findViewById<View>(R.id.ll_signIn).visibility)
    }

    @Test
    fun anEmptyFieldIsRefused() {
        val activity = launch()
        activity.signIn(jira.baseUrl, "alice", "")
        assertEquals(activity.getString(R.string.fillAllFields), ShadowToast.getTextOfLatestToast())
        assertEquals(0, jira.calls.size)
    }

    @Test
    fun aWrongPasswordShowsTheServersMessage() {
        val activity = launch()
        activity.signIn(jira.baseUrl, "alice", "wrong")
        waitUntil("alert") { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.findViewById<android.widget.TextView>(MR.id.md_text_message)?.text?.isNotEmpty() == true }
        val message = ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(MR.id.md_text_message).text.toString()
        assertEquals("You are not authenticated.", message)
        assertNull(activity.requestFragment())
    }
}
