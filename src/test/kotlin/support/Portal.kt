package support

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import jira.JiraStandIn
import mobile.infosysta.com.mobileforjiraservicedeskportal.MainActivity
import mobile.infosysta.com.mobileforjiraservicedeskportal.R
import mobile.infosysta.com.mobileforjiraservicedeskportal.RequestFragment
import org.robolectric.Robolectric

/** Starts the launcher as its user does. */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Fills the sign-in form and presses Sign in. */
fun MainActivity.signIn(url: String, user: String, password: String) {
    waitUntil("sign-in form") { findViewById<View>(R.id.ll_signIn).visibility == View.VISIBLE }
    findViewById<EditText>(R.id.et_serverUrl).setText(url)
    findViewById<EditText>(R.id.et_userName).setText(user)
    findViewById<EditText>(R.id.et_password).setText(password)
    findViewById<View>(R.id.b_signIn).performClick()
}

fun MainActivity.requestFragment() = supportFragmentManager.fragments.filterIsInstance<RequestFragment>().firstOrNull()

/** The request keys the list shows, once it is laid out. */
fun RequestFragment.shownKeys(): List<String> {
    val list = requireView().findViewById<RecyclerView>(R.id.rv_recyclerView)
    list.measure(0, 0); list.layout(0, 0, 1000, 4000)
    return (0 until list.childCount).map { list.getChildAt(it).findViewById<android.widget.TextView>(R.id.tv_requestKey).text.toString() }
}

/** Launches the app, signs in and waits for the first requests list. */
fun signedIn(jira: JiraStandIn, user: String = "alice", password: String = "$user-pass"): MainActivity {
    val activity = launch()
    activity.signIn(jira.baseUrl, user, password)
    waitUntil("requests list") { activity.requestFragment()?.view?.findViewById<View>(R.id.pb_requestIndicator)?.visibility == View.GONE }
    return activity
}
