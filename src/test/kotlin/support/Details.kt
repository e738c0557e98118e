package support

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import jira.JiraStandIn
import mobile.infosysta.com.mobileforjiraservicedeskportal.DetailsInformationTabFragment
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass
import mobile.infosysta.com.mobileforjiraservicedeskportal.R
import mobile.infosysta.com.mobileforjiraservicedeskportal.RequestDetailsActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.net.URL

/** Routes the app's two fixed third-party hosts to [jira]; call the returned function after the test. */
fun routeThirdPartyHosts(jira: JiraStandIn): () -> Unit {
    val interceptor = { next: (Request) -> Request ->
        { request: Request ->
            for (host in listOf("https://extension-cloud.herokuapp.com", "https://ecc.elements-apps.com"))
                if (request.url.toString().startsWith(host)) request.url = URL(jira.baseUrl + request.url.toString().removePrefix(host))
            next(request)
        }
    }
    FuelManager.instance.addRequestInterceptor(interceptor)
    return { FuelManager.instance.removeRequestInterceptor(interceptor) }
}

/** Signs in (once), opens a request's details with the intent the requests list builds, and waits for the load. */
fun openDetails(jira: JiraStandIn, key: String = "IT-1", portalId: String = "1"): RequestDetailsActivity {
    val app = RuntimeEnvironment.getApplication() as GlobalVariableClass
    if (app.baseUrl == null) signedIn(jira)
    val intent = Intent(app, RequestDetailsActivity::class.java).putExtra("issueKey", key).putExtra("portalId", portalId)
    val activity = Robolectric.buildActivity(RequestDetailsActivity::class.java, intent).setup().get()
    waitUntil("details loaded") { activity.findViewById<View>(R.id.pb_detailsIndicator).visibility == View.GONE }
    return activity
}

fun RequestDetailsActivity.details() = supportFragmentManager.fragments.filterIsInstance<DetailsInformationTabFragment>().first()

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

fun View.children(id: Int) = findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }

/** The details field rows as "title: value" or "title: chip, chip". */
fun View.rows() = children(R.id.cl_fieldsView).map { row ->
    val values = row.findViewById<ViewGroup>(R.id.fbl_chipContainer)?.children(R.id.fbl_chipContainer)?.map { it.text(R.id.tv_label) }
        ?: listOfNotNull(row.findViewById<TextView>(R.id.tv_stringValue)?.text)
    (listOf(R.id.tv_stringTitle, R.id.tv_nFeedStringTitle, R.id.tv_chipViewTitle).mapNotNull { row.findViewById<TextView>(it)?.text }
        + values.joinToString(", ")).joinToString(": ").removeSuffix(": ")
}
