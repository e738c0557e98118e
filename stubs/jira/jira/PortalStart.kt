// The README's start: runs the app under Robolectric against the Jira stand-in. It starts the
// stand-in on 127.0.0.1, launches MainActivity, signs in as the seed user and prints the requests
// screen. Run with: mvn -q test -Dtest=PortalStart -Dsurefire.failIfNoSpecifiedTests=false
package jira

import android.widget.TextView
import mobile.infosysta.com.mobileforjiraservicedeskportal.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.requestFragment
import support.shownKeys
import support.signedIn

@RunWith(RobolectricTestRunner::class)
class PortalStart {
    @Test
    fun start() {
        val jira = JiraStandIn(cloud = System.getProperty("portal.cloud") == "true")
        try {
            val screen = signedIn(jira).requestFragment()!!
            println("== Requests screen (${jira.baseUrl}, signed in as alice)")
            println(screen.requireView().findViewById<TextView>(R.id.tv_requester).text.toString() + " / " +
                screen.requireView().findViewById<TextView>(R.id.tv_status).text)
            val list = screen.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_recyclerView)
            screen.shownKeys().forEachIndexed { i, key ->
                val row = list.getChildAt(i)
                println("$key  ${row.findViewById<TextView>(R.id.tv_requestSummary).text}  [${row.findViewById<TextView>(R.id.tv_requestStatus).text}]")
            }
        } finally {
            jira.stop()
        }
    }
}
