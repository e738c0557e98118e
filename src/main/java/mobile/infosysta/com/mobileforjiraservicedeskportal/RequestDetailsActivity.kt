/*
 * Shows one request. onCreate reads the key and desk id extras, with missing ones becoming empty,
 * wires the actions button to a RequestActions instance and loads the details. When the data
 * arrives it stores the issue id for the actions, collects the supported flags, and on the UI
 * thread installs a DetailsInformationTabFragment before building its views. The actions look that
 * fragment up by type on each use, so they get null until it is added.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.squareup.picasso.Picasso
import com.wang.avi.AVLoadingIndicatorView

/** A request's details, started with the String extras "issueKey" and "portalId" (the service desk id). */
class RequestDetailsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_details)
        val issueKey = intent.getStringExtra("issueKey").orEmpty()
        val portalId = intent.getStringExtra("portalId").orEmpty()
        val globalUser = application as GlobalVariableClass
        val indicator = findViewById<AVLoadingIndicatorView>(R.id.pb_detailsIndicator)
        val actions = RequestActions(this, portalId, issueKey, indicator) {
            supportFragmentManager.fragments.filterIsInstance<DetailsInformationTabFragment>().firstOrNull()
        }
        findViewById<View>(R.id.b_actions).setOnClickListener { actions.open() }
        UtilsClass(this).getDetailsData(this, globalUser, portalId, issueKey, { data, insightFieldsArray, insightFieldsDataObject ->
            val details = data?.optJSONObject("reqDetails")
            // Set before the fragment is built, so actions opened after loading carry the numeric
            // id.
            actions.issueId = details?.optJSONObject("issue")?.optString("id")
            // The details model's true flags (e.g. canRemoveParticipants) are the supported items
            val supported = ArrayList(details?.keys()?.asSequence()?.filter { details.opt(it) == true }?.toList().orEmpty())
            runOnUiThread {
                val fragment = DetailsInformationTabFragment.newInstance(issueKey, portalId, Picasso.Builder(this).build(),
                    globalUser, supported, { indicator.visibility = View.GONE }, {})
                // commitNow attaches the fragment synchronously, so buildDetailsViews on the next
                // line runs on an added fragment.
                supportFragmentManager.beginTransaction().replace(R.id.fl_detailsContainer, fragment).commitNow()
                fragment.buildDetailsViews(data, insightFieldsArray, insightFieldsDataObject)
                indicator.visibility = View.GONE
            }
        }, {
            // A failed load hides the indicator and shows the error; the actions button stays
            // wired.
            runOnUiThread {
                indicator.visibility = View.GONE
                UtilsClass(this).showDialog(this, it, "")
            }
        })
    }
}
