/*
 * Shows the details tab of one service request: the host passes request JSON, and optional insight
 * data, to buildDetailsViews, which fills the reporter header, field rows, chip rows, approvals
 * and SLA cards and then reveals the main view through onFinalizingBuildingDetailsView. Cloud data
 * takes extra network paths (a dynamic form panel, a connect values panel and a JWT-signed SLA
 * service), while server data reads its SLA panel straight from the JSON. All these paths share
 * the swipe refresh spinner, and isDynamicLoading stops the finalizing step from turning it off
 * while the dynamic panel request is still out. Refreshing clears the three view containers and
 * fetches again, and every user action first passes a licence check that needs the user record
 * loaded from Room in onViewCreated.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Fields.NFeedWebViewReadOnlyField
import Models.UserInfoModel
import Utils.AppDatabase
import Utils.LogFileClass
import Utils.UserInfoInterface
import Utils.UtilsClass
import Utils.UtilsClass.Companion.extractJwtToken
import Utils.UtilsClass.Companion.fragmentTransactions
import Utils.UtilsClass.Companion.getImage
import Utils.UtilsClass.Companion.getJwtStringFromJSoup
import Utils.UtilsClass.Companion.writeLogs
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.room.Room
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.isClientError
import com.google.android.flexbox.FlexboxLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import java.net.URI
import java.util.Locale
import java.util.regex.Pattern
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup

/**
 * Instances come from newInstance, which sets plain fields after construction; none of them are
 * written to a Bundle, so they hold only for the instance that newInstance built.
 */
class DetailsInformationTabFragment : Fragment() {
    /**
     * Shared image loader handed in by the host; every avatar and icon load goes through it, and
     * onDetach shuts it down and drops it.
     */
    private var picasso: Picasso? = null
    /**
     * Supplies isCloud, baseUrl and the userAuthentication header pair used by most requests; many
     * calls read it with !!, so it must be set before any build or refresh runs.
     */
    internal var globalUser: GlobalVariableClass? = null
    /**
     * DAO from the Room database below; it is passed to every licence check alongside
     * userInfoModel.
     */
    private var db: UserInfoInterface? = null
    /**
     * Room database opened in dbConfigurations and closed in onDestroyView, so each new view opens
     * its own instance.
     */
    private var database: AppDatabase? = null
    /**
     * Filled on a background thread by dbConfigurations, so it stays null until that query
     * returns; the licence checks and the transition dialog read it with !!.
     */
    private var userInfoModel: UserInfoModel? = null
    /**
     * Request id used in the approval URLs, in the transition dialog and when removing
     * participants or organisations.
     */
    internal var issueId: String? = ""
    private var portalId: String? = ""
    /**
     * Id of the newest approval cycle, set by getApprovalsData and sent in the decision URL; it
     * stays 0 until approvals have loaded at least once.
     */
    private var approvalId: Int? = 0
    /**
     * Set from the issue object's "id" in buildDetailsViews and then used as the requestId query
     * value and in the items-values path, so it must be assigned before those cloud requests
     * start.
     */
    private var issueType: String? = ""
    /**
     * Opening tag: a tag name followed either by attributes, each with an optional value that is
     * double-quoted, single-quoted or unquoted, or by plain whitespace before the closing bracket.
     */
    private val tagStart = "\\<\\w+((\\s+\\w+(\\s*\\=\\s*(?:\".*?\"|'.*?'|[^'\"\\>\\s]+))?)+\\s*|\\s*)\\>"
    /**
     * Closing tag such as </p>, with no attributes or spaces allowed.
     */
    private val tagEnd = "\\</\\w+\\>"
    /**
     * Same attribute rules as tagStart, but ending in "/>", so a bare self-closing tag such as
     * <br/> also matches.
     */
    private val tagSelfClosing = "\\<\\w+((\\s+\\w+(\\s*\\=\\s*(?:\".*?\"|'.*?'|[^'\"\\>\\s]+))?)+\\s*|\\s*)/\\>"
    // Matches a value that is a whole HTML element or a single self-closing tag
    private val htmlPattern = Pattern.compile("($tagStart.*$tagEnd)|($tagSelfClosing)", Pattern.DOTALL)
    /**
     * Host callback that hides the host's own loading indicator; it runs after a successful fetch
     * and on failure.
     */
    private var hideIndicator: () -> Unit = {}
    /**
     * Host callback that reloads the comments tab; it runs after an approval decision, a
     * transition, and a participant or organisation removal, so that the other tab shows the
     * change.
     */
    internal var refreshCommentFragment: () -> Unit = {}
    /**
     * True while the dynamic form panel request is out; onFinalizingBuildingDetailsView leaves the
     * spinner on while this is set, and only that request's own callbacks clear it.
     */
    private var isDynamicLoading = false
    /**
     * Capability strings from the host; only "canRemoveParticipants" is checked, and it decides
     * whether participant and organisation chips show a remove button.
     */
    private var supportedItemsArrayList = ArrayList<String>()

    companion object {
        // Builds the fragment and copies every argument into its fields through apply; the
        // callbacks default to empty lambdas when the fragment is created any other way.
        fun newInstance(
            issueId: String?,
            portalId: String?,
            picasso: Picasso,
            globalUser: GlobalVariableClass,
            supportedItemsArrayList: ArrayList<String>,
            hideIndicator: () -> Unit,
            refreshCommentFragment: () -> Unit
        ) = DetailsInformationTabFragment().apply {
            this.issueId = issueId
            this.portalId = portalId
            this.picasso = picasso
            this.globalUser = globalUser
            this.hideIndicator = hideIndicator
            this.refreshCommentFragment = refreshCommentFragment
            this.supportedItemsArrayList = supportedItemsArrayList
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.details_information_tab_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The database is set up before the buttons are wired because their handlers pass db and
        // userInfoModel to the licence check.
        dbConfigurations()
        initViews()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only the database is closed here; db still points at its DAO, and the next onViewCreated
        // builds a fresh database.
        database?.close()
    }

    override fun onDetach() {
        super.onDetach()
        // Releases what the host handed in; after this, issueId, portalId and globalUser are null,
        // so any later refresh, decision or transition on this instance fails at their !! reads.
        userInfoModel?.clearValues()
        // Shutting the loader down here means it cannot be used again by anything else that holds
        // the same instance.
        picasso?.shutdown()
        issueId = null
        picasso = null
        userInfoModel = null
        globalUser = null
        portalId = null
        issueType = null
    }

    /**
     * Called by getDetails and possibly by the host; it runs on the main thread, stops both the
     * host indicator and the spinner, and shows an alert with the server's response message.
     */
    fun getDetailsFailure(it: Response) {
        requireActivity().runOnUiThread {
            hideIndicator()
            requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
            val dialog = MaterialDialog(requireActivity())
                .cornerRadius(10f)
                .title(R.string.alert)
            // The response message is read inside doAsync and set through uiThread, so the dialog
            // is shown at once with only its title and the message appears after it is open.
            dialog.doAsync {
                val errorMessage = it.responseMessage
                uiThread {
                    dialog.message(text = errorMessage)
                }
            }
            dialog.positiveButton(R.string.ok)
                .show()
        }
    }

    /**
     * Entry point for building the whole tab from a details response; the insight arguments are
     * optional, and everything runs inside one runOnUiThread block. The catch only sees exceptions
     * that happen while that block runs inline, which is the case when this method is called on
     * the main thread.
     */
    fun buildDetailsViews(
        it: JSONObject?, insightFieldsArray: JSONArray? = null, insightFieldsDataObject: JSONObject? = null
    ) {
        try {
            activity?.runOnUiThread {
                // "reqDetails" carries the issue, the reporter, participants, organisations,
                // option panels and details panels that the steps below read.
                val details = it?.optJSONObject("reqDetails")
                val issue = details?.optJSONObject("issue")
                val reporter = details?.optJSONObject("reporter")
                // Assigned first because getElementConnectData and getExtensionsSlaCloudData put
                // it into their request URLs.
                issueType = issue?.optString("id", "")
                // Cloud only: the dynamic form request starts before anything else so that
                // isDynamicLoading is already true when any later finalizing step runs.
                if (globalUser!!.isCloud) {
                    val detailsDynamicDataArray =
                    it?.optJSONObject("portalWebFragments")?.optJSONObject("pagePanels")
                        ?.optJSONArray("detailsPanels")
                    getCloudDynamicFormsDetailsData(detailsDynamicDataArray)
                }
                // The header and the participant and organisation chip rows are built before the
                // detail fields, so the chip rows sit at the top of cl_fieldsView;
                // setOrganisationChipView relies on this when it picks its insert index.
                setDetailsMainScreenData(reporter, issue, details, it)

                // The detail field rows follow the chip rows, and the insight chip rows follow the
                // detail fields.
                setDetailsFields(details)
                getInsightItems(insightFieldsArray, insightFieldsDataObject)
                // Approvals load in their own request and fill their own container whenever the
                // response arrives.
                getApprovalsData()
                if (globalUser!!.isCloud) {
                    // On cloud, the view is finalized by getElementConnectData, whose every path
                    // ends in onFinalizingBuildingDetailsView, and also by
                    // getExtensionsSlaCloudData when its panel is present.
                    getElementConnectData(it)
                    val portalObject = it?.optJSONObject("portal")
                    // optInt gives 0 when "projectId" is absent; the value is null only when there
                    // is no "portal" object at all.
                    val projectId: Int? = portalObject?.optInt("projectId")
                    getExtensionsSlaCloudData(details, projectId)


                } else {
                    // On server, SLA cards are built from data already in the response, so the
                    // view can be finalized right after.
                    getExtensionsSlaServerData(details)
                    onFinalizingBuildingDetailsView()

                }


            }
        } catch (e: Exception) {
            activity?.runOnUiThread {
                // On failure the spinner is stopped so that the user can pull to refresh again;
                // the error is written both to the app log and to the log file.
                requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
            }
            writeLogs(activity, "", "getDetails", null, false, null, e)
            val lfc = LogFileClass(requireActivity())
            lfc.error("======> build details view Exception")
            lfc.exception(e)
            lfc.error("======> build details view Exception")
        }
    }

    /**
     * Looks through the cloud portal's details panels for one panel key; for each match it loads
     * the panel's frame page and turns the field list found in that page into rows. The request
     * runs without headers, and whichever callback fires clears isDynamicLoading and the spinner.
     */
    private fun getCloudDynamicFormsDetailsData(cloudDynamicFormsData: JSONArray?) {
        if (cloudDynamicFormsData != null && cloudDynamicFormsData.length() != 0) {
            for (counter in 0 until cloudDynamicFormsData.length()) {
                val detailsDynamicDataItem = cloudDynamicFormsData.getJSONObject(counter)
                // An exact, case-sensitive key comparison, unlike the SLA panel checks, which
                // lowercase both sides.
                if (detailsDynamicDataItem.optString("key", "") == "com.atlassian.plugins.atlassian-connect-plugin:com.intenso.jira.plugins.jsd-extender__customer-portal-request-view-detail-panel") {
                    isDynamicLoading = true
                    // The spinner is turned on here and turned off only by this request's own
                    // success or failure callback.
                    requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =
                        true
                    // The frame URL comes from the panel HTML through getURL; the "content" mode
                    // hands back the body, which the success handler treats as an HTML string.
                    UtilsClass().doPromise(requireActivity(), null, "RequestDetailsScreen",
                        getURL(detailsDynamicDataItem.optString("html", "")), "GET", "content").success {
                        // The field values come as JSON in the content attribute of the first meta tag
                        val jsonItem =
                            JSONObject(Jsoup.parse(it as String).getElementsByTag("meta")[0].getElementsByAttribute("content").attr("content"))

                        // fieldsFromProperty lists which fields to show and what kind each one is;
                        // issueFields holds the values, keyed by each field's "key".
                        val fieldsFromPropertyItems = jsonItem.optJSONArray("fieldsFromProperty")
                        val issueFields = jsonItem.optJSONObject("issueFields")
                        if (fieldsFromPropertyItems != null && fieldsFromPropertyItems.length() != 0) {
                            for (counter in 0 until fieldsFromPropertyItems.length()) {
                                val fieldItem = fieldsFromPropertyItems.getJSONObject(counter)
                                // The field kind decides how the value is read: an array of
                                // strings, a single object, an array of objects, a parent with an
                                // optional child, or anything else taken as a string.
                                when (fieldItem.optString("fieldKind", "")) {

                                    "labels" -> {
                                        // Labels are plain strings joined with ", "; for example,
                                        // ["a","b","c"] becomes "a, b, c".
                                        val labelsArray = issueFields?.optJSONArray(fieldItem.optString("key", ""))
                                        if (labelsArray != null && labelsArray.length() != 0) {
                                            var item = ""
                                            for (counterValues in 0 until labelsArray.length()) {
                                                var value = labelsArray.optString(counterValues)
                                                // The separator goes only before the second and
                                                // later items, so a one-item array shows just that
                                                // item.
                                                value = if (item.isNotEmpty())
                                                    ", $value"
                                                else
                                                    value
                                                item = item + value
                                            }
                                            // A missing or empty labels array adds no row at all.
                                            addFieldToScreen(
                                                fieldItem.optString("label", ""),
                                                item
                                            )
                                        }
                                    }
                                    "select", "userpicker", "priority", "radiobuttons" -> {
                                        // For single-value kinds the object is read as "value",
                                        // else "displayName", else "name"; for example,
                                        // {"name":"High"} shows "High", and a missing object adds
                                        // no row.
                                        val valuesObject = issueFields?.optJSONObject(fieldItem.optString("key", ""))
                                        if (valuesObject != null) {
                                            val value =
                                                valuesObject.optString("value",
                                                    valuesObject.optString("displayName", valuesObject.optString("name", "")))

                                            addFieldToScreen(
                                                fieldItem.optString("label", ""),
                                                value
                                            )
                                        }
                                    }
                                    "multiselect", "components", "multicheckboxes", "multiuserpicker" -> {
                                        // Each array element must be an object; each one is read
                                        // with the same value, displayName, name fallback as the
                                        // single-value kinds and joined with ", ", so two users
                                        // with display names A and B show "A, B".
                                        val valuesArray = issueFields?.optJSONArray(fieldItem.optString("key", ""))
                                        if (valuesArray != null && valuesArray.length() != 0) {
                                            var item = ""
                                            for (counterValue in 0 until valuesArray.length()) {
                                                var value =
                                                    valuesArray.getJSONObject(counterValue)
                                                        .optString("value",
                                                            valuesArray.getJSONObject(counterValue)
                                                                .optString("displayName",
                                                                valuesArray.getJSONObject(counterValue)
                                                                    .optString("name", "")))
                                                value = if (item.isNotEmpty()) ", $value" else value
                                                item += value
                                            }
                                            addFieldToScreen(
                                                fieldItem.optString("label", ""),
                                                item
                                            )
                                        }
                                    }
                                    "cascadingselect" -> {
                                        // The parent's "value" is shown, followed by the child's
                                        // "value" after " , " when a child exists; for example,
                                        // parent Hardware with child Laptop shows "Hardware ,
                                        // Laptop".
                                        val valuesObject = issueFields?.optJSONObject(fieldItem.optString("key", ""))
                                        if (valuesObject != null) {
                                            val parentValue = valuesObject.optString("value", "")
                                            val childObject = valuesObject.optJSONObject("child")
                                            // Builds the row inline on the main thread instead of
                                            // calling addFieldToScreen, because of the two-part
                                            // value.
                                            activity?.runOnUiThread {
                                                val stringFieldView =
                                                    LayoutInflater.from(context).inflate(
                                                        R.layout.details_string_layout,
                                                        null
                                                    )
                                                stringFieldView?.findViewById<TextView>(R.id.tv_stringTitle)?.text =
                                                    fieldItem.optString("label", "")
                                                if (childObject != null) {
                                                    stringFieldView?.findViewById<TextView>(R.id.tv_stringValue)?.text =
                                                        "$parentValue , ${childObject.optString("value")}"
                                                } else {
                                                    stringFieldView?.findViewById<TextView>(R.id.tv_stringValue)?.text =
                                                        parentValue
                                                }
                                                requireView().findViewById<LinearLayout>(R.id.cl_fieldsView)
                                                    ?.addView(stringFieldView)
                                            }
                                        }
                                    }
                                    else -> {
                                        // Any other kind is read with optString, which also turns
                                        // a nested object or array into its JSON text; an absent
                                        // key gives "" and adds no row.
                                        val value = issueFields?.optString(fieldItem.optString("key", ""))
                                        if (!value.isNullOrEmpty()) {
                                            addFieldToScreen(
                                                fieldItem.optString("label", ""),
                                                value
                                            )
                                        }

                                    }
                                }

                            }
                        }

                        // The rows above were each posted to the main thread, so this post runs
                        // after them and clears the flag once they have been added; it does not
                        // call onFinalizingBuildingDetailsView.
                        activity?.runOnUiThread {
                            isDynamicLoading = false
                            requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =
                                false
                        }
                    }.fail {
                        // On failure no rows are added; only the flag and the spinner are reset.
                        activity?.runOnUiThread {
                            isDynamicLoading = false
                            requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =
                                false
                        }
                    }
                }
            }

        }

    }

    /**
     * Adds one title and value row to the end of cl_fieldsView; the work is posted to the main
     * thread because callers run inside network callbacks.
     */
    private fun addFieldToScreen(
        labelName: String,
        fieldValue: String
    ) {
        activity?.runOnUiThread {
            val stringFieldView =
                LayoutInflater.from(context).inflate(R.layout.details_string_layout, null)
            stringFieldView?.findViewById<TextView>(R.id.tv_stringTitle)?.text = labelName
            stringFieldView?.findViewById<TextView>(R.id.tv_stringValue)?.text = fieldValue
            requireView().findViewById<LinearLayout>(R.id.cl_fieldsView)?.addView(stringFieldView)
        }
    }

    // Takes the iframe URL out of the connect script embedded in the panel HTML
    private fun getURL(htmlData: String): String {
        // Throws if no element has the script class. substringAfterLast uses the last "url" key in
        // the script, so in ..."url":"A",..."url":"B","x":1 the result is B.
        val documentData = Jsoup.parse(htmlData).getElementsByClass("ap-iframe-body-script")[0].data()
        return documentData.substringAfterLast("\"url\":\"").substringBefore("\",")
    }

    /**
     * Server SLA: an option panel whose key matches, ignoring case, holds a JSON array of SLA
     * items as its text; any other option panel is ignored.
     */
    private fun getExtensionsSlaServerData(details: JSONObject?) {
        val optionPanels = details?.optJSONArray("optionPanels")
        if (optionPanels != null && optionPanels.length() > 0) {
            for (keyNumber in 0 until optionPanels.length()) {
                val optionPanel = optionPanels.optJSONObject(keyNumber) ?: continue
                if (optionPanel.optString(
                        "key",
                        ""
                    ).lowercase(Locale.ROOT) == "com.intenso.jira.plugins.jsd-extender:sla-on-request-panel".lowercase(Locale.ROOT)
                ) {
                    // The container and its progress bar are shown before parsing, so they stay
                    // visible if the panel has items.
                    activity?.runOnUiThread {
                        requireView().findViewById<ConstraintLayout>(R.id.cl_slaContainer)?.visibility = View.VISIBLE
                        requireView().findViewById<ProgressBar>(R.id.pb_slaIndicator)?.visibility = View.VISIBLE
                    }
                    val slaDataArray =
                        JSONArray(Jsoup.parse(optionPanel.optString("html", "")).text())
                    if (slaDataArray.length() > 0) {
                        setSlaServerViews(slaDataArray)
                    } else {
                        // An empty array hides both the container and its progress bar, so no
                        // empty SLA section is shown.
                        requireView().findViewById<ConstraintLayout>(R.id.cl_slaContainer)?.visibility = View.GONE
                        requireView().findViewById<ProgressBar>(R.id.pb_slaIndicator)?.visibility = View.GONE
                    }
                }
            }

        }
    }

    /**
     * Builds one card per server SLA item; an ongoing cycle takes precedence over completed ones,
     * and an item with neither is never added. The renderer adds the card, and the progress bar is
     * hidden once the loop ends.
     */
    private fun setSlaServerViews(slaDataArray: JSONArray?) {
        for (counter in 0 until slaDataArray!!.length()) {
            val slaItem = slaDataArray.getJSONObject(counter)
            val slaItemView =
                LayoutInflater.from(context).inflate(R.layout.sla_layout, null)
            activity?.runOnUiThread {
                slaItemView?.findViewById<TextView>(R.id.tv_slaTitle)?.text =
                    slaItem.optString("name")
            }
            // The server keys are "ongoingSLAData" and "completeSLAData", while the cloud keys are
            // "ongoingCycle" and "completedCycles"; both feed the same two renderers.
            val ongoingCycle = slaItem.optJSONObject("ongoingSLAData")
            val completedCycles = slaItem.optJSONArray("completeSLAData")
            if (ongoingCycle != null)
                setOnGoingSlaCycle(slaItemView, ongoingCycle)
            else if (completedCycles != null && completedCycles.length() > 0)
                setCompletedSlaCycle(slaItemView, completedCycles)


        }
        requireView().findViewById<ProgressBar>(R.id.pb_slaIndicator)?.visibility = View.GONE
    }

    /**
     * Cloud SLA: finds the content option panel, takes a JWT from its HTML, and asks the extension
     * service for the right-panel data; without that panel nothing happens here, and finalizing is
     * left to getElementConnectData.
     */
    private fun getExtensionsSlaCloudData(details: JSONObject?, projectId: Int?) {
        val optionPanels = details?.optJSONArray("optionPanels")
        if (optionPanels != null && optionPanels.length() > 0) {
            for (keyNumber in 0 until optionPanels.length()) {
                val optionPanel = optionPanels.optJSONObject(keyNumber) ?: continue
                if (optionPanel.optString(
                        "key",
                        ""
                    ).lowercase(Locale.ROOT) == "com.atlassian.plugins.atlassian-connect-plugin:com.intenso.jira.plugins.jsd-extender__customer-portal-request-view-content".lowercase(Locale.ROOT)
                ) {
                    val jwt =
                        getJwtStringFromJSoup(optionPanel.optString("html", ""))
                    activity?.runOnUiThread {
                        requireView().findViewById<ConstraintLayout>(R.id.cl_slaContainer)?.visibility = View.VISIBLE
                        requireView().findViewById<ProgressBar>(R.id.pb_slaIndicator)?.visibility = View.VISIBLE
                    }
                    // The details view is revealed before the SLA request, so the rest of the
                    // screen does not wait for it; calling the finalizing step again on failure or
                    // from getElementConnectData only sets the same visibility again.
                    onFinalizingBuildingDetailsView()
                    val issue = details?.optJSONObject("issue")
                    // Query values: requestId is issueType, requestTypeId falls back to 0, and
                    // projectId comes from the portal object; for example, 10023, 5 and 3 give
                    // requestId=10023&requestTypeId=5&projectId=3. A null projectId is written as
                    // the text "null".
                    UtilsClass().doPromise(
                        requireActivity(), mapOf(
                            globalUser!!.userAuthentication,
                            "Content-Type" to "application/json",
                            "Authorization" to "JWT $jwt"
                        ), "RequestDetailsScreen",
                        "https://extension-cloud.herokuapp.com/customer-portal/request-details-right-panel-data?requestId=$issueType&requestTypeId=${issue?.optInt(
                            "requestTypeId", 0
                        )}&projectId=$projectId"
                        , "GET", "array"
                    ).success {
                        // The "array" mode hands back a JSONArray, which setSlaCloudViews expects.
                        setSlaCloudViews(it as JSONArray)
                    }.fail {
                        // On failure the whole SLA section is hidden.
                        activity?.runOnUiThread {
                            requireView().findViewById<ConstraintLayout>(R.id.cl_slaContainer)?.visibility =
                                View.GONE
                            requireView().findViewById<ProgressBar>(R.id.pb_slaIndicator)?.visibility = View.GONE
                        }
                        onFinalizingBuildingDetailsView()
                    }
                }
            }

        }
    }

    /**
     * The response is a list of key and value entries; only entries keyed "sla" are used, and each
     * one holds an array of SLA cycles. A non-empty response hides only the progress bar, so if it
     * has no "sla" entry the container stays visible with no cards; a null or empty response hides
     * the whole section.
     */
    private fun setSlaCloudViews(slaDataArray: JSONArray?) {
        if (slaDataArray != null && slaDataArray.length() > 0) {
            for (keyNumber in 0 until slaDataArray.length()) {
                val slaItem = slaDataArray.getJSONObject(keyNumber)
                if (slaItem.optString("key", "") == "sla") {
                    val slaCyclesArray = slaItem.optJSONArray("value")
                    if (slaCyclesArray != null && slaCyclesArray.length() > 0) {
                        for (counter in 0 until slaCyclesArray.length()) {
                            val slaCycle = slaCyclesArray.getJSONObject(counter)
                            // Each cycle gets its own card; the ongoing or completed renderer
                            // styles it and adds it to ll_slaContainer.
                            val slaItemView =
                                LayoutInflater.from(context).inflate(R.layout.sla_layout, null)
                            activity?.runOnUiThread {
                                slaItemView?.findViewById<TextView>(R.id.tv_slaTitle)?.text =
                                    slaCycle.optString("name")
                            }
                            val ongoingCycle = slaCycle.optJSONObject("ongoingCycle")
                            val completedCycles = slaCycle.optJSONArray("completedCycles")
                            // An ongoing cycle wins; completed cycles are used only when there is
                            // no ongoing one, and a cycle with neither adds no card.
                            if (ongoingCycle != null)
                                setOnGoingSlaCycle(slaItemView, ongoingCycle)
                            else if (completedCycles != null && completedCycles.length() > 0)
                                setCompletedSlaCycle(slaItemView, completedCycles)

                        }
                    }
                }
            }
            activity?.runOnUiThread {
                requireView().findViewById<ProgressBar>(R.id.pb_slaIndicator)?.visibility = View.GONE
            }
        } else {
            activity?.runOnUiThread {
                requireView().findViewById<ConstraintLayout>(R.id.cl_slaContainer)?.visibility = View.GONE
                requireView().findViewById<ProgressBar>(R.id.pb_slaIndicator)?.visibility = View.GONE
            }
        }

    }

    /**
     * Styles a card from the completed cycles, reading only element 0 of the array, then adds the
     * card. A breached cycle gets the highlight text colour and the breached icon; otherwise the
     * card gets the completed-on-time icon.
     */
    private fun setCompletedSlaCycle(
        slaItemView: View?,
        completedCycles: JSONArray?
    ) {
        val lastCycle = completedCycles!!.getJSONObject(0)
        if (lastCycle.optBoolean("breached", false)) {
            slaItemView?.findViewById<TextView>(R.id.tv_slaTime)?.setTextColor(Color.parseColor("#F61515"))
            slaItemView?.findViewById<ImageView>(R.id.iv_slaType)
                ?.setImageResource(R.drawable.breached_completed)
        } else {
            slaItemView?.findViewById<ImageView>(R.id.iv_slaType)
                ?.setImageResource(R.drawable.completed_on_time)
        }
        // Time and goal are read before posting; the time text stays empty when "remainingTime" is
        // absent.
        val remainingTimeObject = lastCycle.optJSONObject("remainingTime")
        val goalDurationObject = lastCycle.optJSONObject("goalDuration")
        activity?.runOnUiThread {
            if (remainingTimeObject != null)
                slaItemView?.findViewById<TextView>(R.id.tv_slaTime)?.text = remainingTimeObject.optString("friendly", "")
            // The subtitle is the "within" string followed by the goal's "friendly" text.
            slaItemView?.findViewById<TextView>(R.id.tv_slaSubTitle)?.text =
                "${getString(R.string.within)} ${goalDurationObject?.optString("friendly", "")}"

            // Each card is added exactly once, here, after its texts are set.
            requireView().findViewById<LinearLayout>(R.id.ll_slaContainer)?.addView(slaItemView)
        }
    }

    /**
     * Styles a card for a running cycle: its time text, its goal subtitle, a state icon, and a
     * colour set either by the breached flag or by the hour difference; a separate post then adds
     * the card.
     */
    private fun setOnGoingSlaCycle(
        slaItemView: View?,
        ongoingCycle: JSONObject?
    ) {
        // The !! means callers must pass a non-null cycle, which both SLA builders check before
        // calling.
        val elapsedTimeObject = ongoingCycle!!.optJSONObject("elapsedTime")
        val remainingTimeObject = ongoingCycle.optJSONObject("remainingTime")
        val goalDurationObject = ongoingCycle.optJSONObject("goalDuration")
        activity?.runOnUiThread {
            if (remainingTimeObject != null)
                slaItemView?.findViewById<TextView>(R.id.tv_slaTime)?.text = remainingTimeObject.optString("friendly", "")
            slaItemView?.findViewById<TextView>(R.id.tv_slaSubTitle)?.text =
                "${getString(R.string.within)} ${goalDurationObject?.optString("friendly", "")}"
            // Together with the next two checks, the icon ends up as the pause icon when paused,
            // the ongoing icon when within calendar hours and not paused, and the pause icon when
            // neither flag is set.
            if (!ongoingCycle.optBoolean("withinCalendarHours", false) && !ongoingCycle.optBoolean(
                    "paused",
                    false
                )
            )
                slaItemView?.findViewById<ImageView>(R.id.iv_slaType)?.setImageResource(R.drawable.pause)
            if (ongoingCycle.optBoolean("withinCalendarHours", false)) {
                slaItemView?.findViewById<ImageView>(R.id.iv_slaType)?.setImageResource(R.drawable.on_going)
            }
            if (ongoingCycle.optBoolean("paused", false)) {
                slaItemView?.findViewById<ImageView>(R.id.iv_slaType)?.setImageResource(R.drawable.pause)
            }
            // A breached cycle always gets the breached colour, whatever the times; the colouring
            // by hours runs only when both elapsed and remaining time objects are present.
            if (ongoingCycle.optBoolean("breached", false)) {
                slaItemView?.findViewById<CardView>(R.id.cv_slaTypeContainer)
                    ?.setCardBackgroundColor(Color.parseColor("#F61515"))
                slaItemView?.findViewById<TextView>(R.id.tv_slaTime)?.setTextColor(Color.parseColor("#F61515"))
            } else if (elapsedTimeObject != null && remainingTimeObject != null) {
                // Missing "millis" values default to 0, so with no elapsed millis the difference
                // is just the remaining time.
                val elapsedTimeMillis = elapsedTimeObject.optLong("millis", 0)
                val remainingTimeMillis = remainingTimeObject.optLong("millis", 0)
                // Colour the SLA by the difference in hours
                val diffInHours = ((remainingTimeMillis - elapsedTimeMillis) / 1000.0) / 60.0 / 60.0
                // For example, 7,200,000 ms remaining and 1,800,000 ms elapsed give 1.5 hours and
                // the first colour; 4,500,000 and 1,800,000 give 0.75 and the second; 3,600,000
                // and 1,800,000 give exactly 0.5 and the third, as does any negative difference.
                when {
                    diffInHours > 1 -> {
                        slaItemView?.findViewById<CardView>(R.id.cv_slaTypeContainer)
                            ?.setCardBackgroundColor(Color.parseColor("#5079BB"))
                        slaItemView?.findViewById<TextView>(R.id.tv_slaTime)
                            ?.setTextColor(Color.parseColor("#5079BB"))

                    }
                    diffInHours > 0.5 && diffInHours <= 1 -> {
                        slaItemView?.findViewById<CardView>(R.id.cv_slaTypeContainer)
                            ?.setCardBackgroundColor(Color.parseColor("#4C6166"))
                        slaItemView?.findViewById<TextView>(R.id.tv_slaTime)
                            ?.setTextColor(Color.parseColor("#4C6166"))
                    }
                    diffInHours <= 0.5 -> {
                        slaItemView?.findViewById<CardView>(R.id.cv_slaTypeContainer)
                            ?.setCardBackgroundColor(Color.parseColor("#F29D41"))
                        slaItemView?.findViewById<TextView>(R.id.tv_slaTime)
                            ?.setTextColor(Color.parseColor("#F29D41"))
                    }
                }

            }
        }
        // This post is queued after the styling post, so the card is styled by the time it joins
        // ll_slaContainer.
        activity?.runOnUiThread {
            requireView().findViewById<LinearLayout>(R.id.ll_slaContainer)?.addView(slaItemView)
        }
    }

    /**
     * Walks the issue's "fields" array, which must exist because of the !!; fields with an empty
     * label are skipped. Description goes to tv_description, priority becomes a plain row, and
     * every other field goes through setStringFields.
     */
    private fun setDetailsFields(details: JSONObject?) {
        val issue = details?.optJSONObject("issue")
        val fields = issue?.optJSONArray("fields")
        for (counter in 0 until fields!!.length()) {
            val item = fields.optJSONObject(counter)
            val label = item!!.optString("label", "")
            if (label.isNotEmpty()) {
                val fieldId = item.optString("id", "")
                // Description prefers non-empty "html"; on API 24 and up it is parsed with
                // FROM_HTML_OPTION_USE_CSS_COLORS, and older versions use the one-argument
                // fromHtml.
                if (fieldId == "description") {
                    if (item.has("value")) {
                        if (item.optJSONObject("value")?.optString("html", "")?.isNotEmpty()!!) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                requireView().findViewById<TextView>(R.id.tv_description)?.text = Html.fromHtml(
                                    item.optJSONObject("value")?.optString("html", ""),
                                    Html.FROM_HTML_OPTION_USE_CSS_COLORS
                                )
                            } else {
                                requireView().findViewById<TextView>(R.id.tv_description)?.text = Html.fromHtml(
                                    item.optJSONObject("value")?.optString("html", "")
                                )
                            }
                        } else if (item.optJSONObject("value")?.has("adf")!!) {
                            // The "adf" value is a JSON string, and only the first text node of
                            // the first block is shown; for example, content
                            // [{content:[{text:"Hello"},{text:"world"}]}] shows "Hello".
                            val adfValue =
                                JSONObject(item.optJSONObject("value")?.optString("adf", "") as String).optJSONArray("content")
                                    ?.optJSONObject(0)?.optJSONArray("content")?.optJSONObject(0)?.optString("text")
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                requireView().findViewById<TextView>(R.id.tv_description)?.text = Html.fromHtml(
                                    adfValue,
                                    Html.FROM_HTML_OPTION_USE_CSS_COLORS
                                )
                            } else {
                                requireView().findViewById<TextView>(R.id.tv_description)?.text = Html.fromHtml(
                                    adfValue
                                )
                            }
                        } else {
                            // With neither html nor adf the description is hidden;
                            // onFinalizingBuildingDetailsView also hides its whole container
                            // whenever the text is empty.
                            requireView().findViewById<TextView>(R.id.tv_description)?.visibility = View.GONE

                        }
                    } else {
                        requireView().findViewById<TextView>(R.id.tv_description)?.visibility = View.GONE

                    }
                } else if (fieldId == "priority") {
                    if (item.has("value")) {
                        val stringFieldView =
                            LayoutInflater.from(context).inflate(R.layout.details_string_layout, null)
                        stringFieldView?.findViewById<TextView>(R.id.tv_stringTitle)?.text =
                            item.optString("label", "")
                        if (item.optJSONObject("value")!!.has("text")) {
                            stringFieldView?.findViewById<TextView>(R.id.tv_stringValue)?.text =
                                item.optJSONObject("value")!!.optString(
                                    "text",
                                    ""
                                )
                        } else {
                            if (item.optJSONObject("value")!!.has("html")) {
                                stringFieldView?.findViewById<TextView>(R.id.tv_stringValue)?.text =
                                    item.optJSONObject("value")!!.optString(
                                        "html",
                                        ""
                                    )
                            }
                        }
                        requireView().findViewById<LinearLayout>(R.id.cl_fieldsView)?.addView(stringFieldView)
                    }
                } else {
                    setStringFields(item)
                }
            }
        }

    }

    /**
     * Fills the header: reporter avatar, request icon, name, date, status, summary, portal and
     * request type, then the participant and organisation chip rows. Only the reporter avatar is
     * inside the try, so a failure there is logged and the rest still runs.
     */
    private fun setDetailsMainScreenData(
        reporter: JSONObject?,
        issue: JSONObject?,
        details: JSONObject?,
        it: JSONObject?
    ) {
        try {
            var newURL: String? = ""
            if (globalUser!!.isCloud) {
                // The cloud avatar URL has every "/48" replaced by "/128"; for example, ".../48/x"
                // becomes ".../128/x".
                newURL = reporter?.optString("avatarUrl", "")?.replace("/48", "/128")
            } else {
                // The server avatar gets "&format=png" appended; then the shared replace below
                // turns "size=small" into "size=xxxlarge", so "a?size=small" ends as
                // "a?size=xxxlarge&format=png".
                newURL = reporter?.optString("avatarUrl", "") + "&format=png"
            }
            UtilsClass().loadPicassoImage(
                activity,
                newURL!!.replace("size=small", "size=xxxlarge"),
                R.drawable.user_default_icon,
                "======> get Reporter Image Exception",
                requireView().findViewById(R.id.iv_userAvatar),
                picasso,
                globalUser
            )
        } catch (e: Exception) {
            val lfc = LogFileClass(requireActivity())
            lfc.error("======> buildDetailsViews Exception")
            lfc.exception(e)
            lfc.error("======> buildDetailsViews Exception")
        }
        // The request icon URL is the base URL joined with whatever getImage returns for
        // "requestIcon", and the portal default icon is the placeholder.
        UtilsClass().loadPicassoImage(
            activity,
            globalUser!!.baseUrl + getImage(
                issue?.optString(
                    "requestIcon",
                    ""
                ), requireActivity()
            ),
            R.drawable.portal_default_icon,
            "======> get request Image Exception",
            requireView().findViewById(R.id.iv_requestImage),
            picasso,
            globalUser
        )
        requireView().findViewById<TextView>(R.id.tv_userName)?.text =
            reporter?.optString("displayName", "")
        requireView().findViewById<TextView>(R.id.tv_createdDate)?.text =
            issue?.optString("friendlyDate", "")
        requireView().findViewById<TextView>(R.id.tv_status)?.text =
            issue?.optString("status", "")
        // The summary line is "<key> - <summary>", for example "SD-12 - Printer broken".
        requireView().findViewById<TextView>(R.id.tv_summary)?.text =
            "${details?.optString("key", "")} - ${issue?.optString("summary", "")}"
        // Status is shown only when it has text; tapping it opens the transition dialog, which
        // initViews wires up.
        if (requireView().findViewById<TextView>(R.id.tv_status)?.text?.isNotEmpty() == true) {
            requireView().findViewById<TextView>(R.id.tv_status)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.tv_status)?.visibility = View.GONE
        }
        requireView().findViewById<TextView>(R.id.tv_portalName)?.text =
            it?.optJSONObject("portal")?.optString("name")
        // Request type name is shown only when present and non-empty.
        if (details?.optString("requestTypeName", "")?.isNotEmpty() == true) {
            requireView().findViewById<TextView>(R.id.tv_portalKey)?.text =
                details.optString("requestTypeName", "")
            requireView().findViewById<TextView>(R.id.tv_portalKey)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.tv_portalKey)?.visibility = View.GONE

        }
        val participants = details?.optJSONArray("participants")
        // Both "participants" and "organisations" arrays must exist because of the !!; an empty
        // array adds no row. The participant count is passed on so the organisation row can be
        // placed right after the participant row.
        val participantsLength = participants!!.length()
        if (participantsLength > 0) {
            setParticipantsChipView(participants)
        }
        val organisations = details?.optJSONArray("organisations")
        if (organisations!!.length() > 0) {
            setOrganisationChipView(
                organisations,
                participantsLength
            )
        }
    }

    /**
     * Matches each insight field definition against requestFieldValues by customFieldId and
     * fieldId, and adds one chip row per match; if the same fieldId appears twice among the
     * values, the row is added twice. requestFieldValues must exist whenever both inputs are
     * given.
     */
    private fun getInsightItems(
        insightFieldsArray: JSONArray?,
        insightFieldsDataObject: JSONObject?
    ) {
        if (insightFieldsArray != null && insightFieldsArray.length() > 0 && insightFieldsDataObject != null) {
            val insightArray = insightFieldsDataObject.optJSONArray("requestFieldValues")
            for (counterIFields in 0 until insightFieldsArray.length()) {
                val insightFieldsArrayItem = insightFieldsArray.getJSONObject(counterIFields)
                for (counterIArray in 0 until insightArray!!.length()) {
                    val insightArrayItem = insightArray.getJSONObject(counterIArray)
                    if (insightFieldsArrayItem.optString("customFieldId") == insightArrayItem.optString("fieldId")) {
                        setInsightFields(insightFieldsArrayItem)
                    }
                }
            }
        }
    }

    /**
     * Cloud connect values panel: for a matching details panel, fetches the panel page, with the
     * user's credentials only on the instance host, extracts a JWT from it, then loads the item
     * values for issueType and shows them through setCloudStringFields. Every success and failure
     * path calls onFinalizingBuildingDetailsView.
     */
    private fun getElementConnectData(it: JSONObject?) {
        // These panels come from reqDetails, unlike the dynamic form panels, which come from
        // portalWebFragments.
        val detailsScreenDataArray = it?.optJSONObject("reqDetails")?.optJSONArray("detailsPanels")
        if (detailsScreenDataArray != null && detailsScreenDataArray.length() != 0) {
            // Without the values panel among the panels, nothing below finalizes the view
            var hasValuesPanel = false
            for (counter in 0 until detailsScreenDataArray.length()) {
                val item = detailsScreenDataArray.getJSONObject(counter)
                if (item.optString("key", "") == "com.atlassian.plugins.atlassian-connect-plugin:com.valiantys.jira.plugins.SQLFeed__connect-request-view-panel") {
                    hasValuesPanel = true
                    // Takes the text after the first "url":" and before the next ", in the panel
                    // HTML, so {"url":"P","w":1} gives P; without the marker, index 1 throws.
                    // getURL instead uses the last occurrence.
                    val panelUrl = item.optString("html").split("\"url\":\"")[1].split("\",")[0]
                    // The user's credentials only go along when the panel URL is on the instance itself
                    val panelHeaders = if (isOnBaseHost(panelUrl)) mapOf(
                        globalUser!!.userAuthentication,
                        "Content-Type" to "application/json"
                    ) else mapOf(
                        "Content-Type" to "application/json"
                    )
                    UtilsClass().doPromise(requireActivity(), panelHeaders, "CreateScreenFragment",
                        panelUrl, "GET", "content"
                    ).success { data ->
                        val jwt = extractJwtToken(data as String)
                        // The second call carries both the user authentication pair and the JWT
                        // taken from the panel page.
                        UtilsClass().doPromise(requireActivity(), mapOf(
                            globalUser!!.userAuthentication,
                            "Content-Type" to "application/json",
                            "Authorization" to "JWT $jwt"
                        ), "RequestDetailsScreen",
                            "https://ecc.elements-apps.com/api/items-values/portal/issue/$issueType",
                            "GET"
                        ).success { itemsData ->
                            val itemsObject = itemsData as JSONObject
                            // An empty object or an absent or empty "itemsValues" array adds no
                            // rows, but the view is still finalized.
                            if (itemsObject.length() != 0) {
                                val elementConnectValuesArray = itemsObject.optJSONArray("itemsValues")
                                if (elementConnectValuesArray != null && elementConnectValuesArray.length() > 0) {
                                    setCloudStringFields(itemsObject)
                                }
                            }
                            onFinalizingBuildingDetailsView()
                        }.fail { onFinalizingBuildingDetailsView() }
                    }.fail { onFinalizingBuildingDetailsView() }
                }
            }
            if (!hasValuesPanel) onFinalizingBuildingDetailsView()
        } else {
            onFinalizingBuildingDetailsView()
        }
    }

    /**
     * Counts a URL as on the instance only when scheme and host match, ignoring case, and the
     * ports are equal. URI reports -1 for a missing port, so an explicit 443 on one side and none
     * on the other counts as different. A relative URL has no host, and a malformed URL throws, so
     * both give false, as does a missing base URL.
     */
    private fun isOnBaseHost(url: String): Boolean {
        val base = globalUser?.baseUrl ?: return false
        return try {
            val target = URI(url)
            val baseUri = URI(base)
            target.host != null &&
                target.scheme.equals(baseUri.scheme, ignoreCase = true) &&
                target.host.equals(baseUri.host, ignoreCase = true) &&
                target.port == baseUri.port
        } catch (e: Exception) {
            false
        }
    }

    private fun getDetails() {
        // Loads the details through UtilsClass.getDetailsData; success builds the views and then
        // hides the host indicator, and failure shows the alert. portalId and issueId are read
        // with !!, so this needs the fields set by newInstance.
        UtilsClass().getDetailsData(requireActivity(), globalUser!!, portalId!!, issueId!!, { data, insightFieldsArray, insightFieldsDataObject ->
            buildDetailsViews(data, insightFieldsArray, insightFieldsDataObject)
            activity?.runOnUiThread {
                hideIndicator()
            }
        }, {
            getDetailsFailure(
                it
            )
        })

    }

    /**
     * Renders one generic field. A "html" value that the whole pattern matches and that contains
     * "<a href" becomes a tappable read-only row that opens the raw HTML in a web view; anything
     * else becomes a normal row. Every field that reaches here must have a "value" object because
     * of the !!.
     */
    private fun setStringFields(item: JSONObject) {
        val stringFieldView: View?
        val valueObject = item.optJSONObject("value")
        val hasRawValue = valueObject!!.has("html")
        if (hasRawValue && (htmlPattern.matcher(valueObject.optString("html")).matches())) {
            // For example, "<p><a href=x>y</a></p>" takes the web view row, while "<b>y</b>"
            // matches the pattern but has no link, so it falls through to the normal row.
            val htmlValue = valueObject.optString("html", "")
            // The test is a plain substring match on lowercase "<a href" with exactly one space,
            // so "<A HREF" does not qualify.
            if (htmlValue.indexOf("<a href") >= 0) {
                stringFieldView =
                    LayoutInflater.from(context).inflate(R.layout.details_string_nfeed_read_only_layout, null)
                stringFieldView?.findViewById<TextView>(R.id.tv_nFeedStringTitle)?.text =
                    item.optString("label", "")

                // The title is read from the row at tap time, and the raw HTML is passed on
                // unchanged.
                stringFieldView?.findViewById<TextView>(R.id.tv_readOnlyView)?.setOnClickListener {
                    val readonlyDisplay =
                        valueObject.optString("html")
                    val labelText = stringFieldView!!.findViewById<TextView>(R.id.tv_nFeedStringTitle)?.text?.toString()
                    openWebView(readonlyDisplay, labelText!!)

                }
                requireView().findViewById<LinearLayout>(R.id.cl_fieldsView)?.addView(stringFieldView)
                // Returning here keeps a second, normal row from being added for the same field.
                return
            }
        }
        // The normal row takes the first key present among html, rawValue, text and adf; with none
        // of them only the label shows.
        stringFieldView =
            LayoutInflater.from(context).inflate(R.layout.details_string_layout, null)
        stringFieldView?.findViewById<TextView>(R.id.tv_stringTitle)?.text =
            item.optString("label", "")
        if (valueObject.has("html")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stringFieldView?.findViewById<TextView>(R.id.tv_stringValue)?.text = Html.fromHtml(
                    valueObject.optString("html"),
                    Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                stringFieldView?.findViewById<TextView>(R.id.tv_stringValue)?.text = Html.fromHtml(
                    valueObject.optString("html")
                )
            }
        } else if (valueObject.has("rawValue")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stringFieldView?.findViewById<TextView>(R.id.tv_stringValue)?.text = Html.fromHtml(
                    valueObject.optString("rawValue"),
                    Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                stringFieldView?.findViewById<TextView>(R.id.tv_stringValue)?.text = Html.fromHtml(
                    valueObject.optString("rawValue")
                )
            }
        } else if (valueObject.has("text")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stringFieldView?.findViewById<TextView>(R.id.tv_stringValue)?.text = Html.fromHtml(
                    valueObject.optString(
                        "text", ""
                    ), Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                stringFieldView?.findViewById<TextView>(R.id.tv_stringValue)?.text = Html.fromHtml(
                    valueObject.optString(
                        "text", ""
                    )
                )
            }
        } else if (valueObject.has("adf")) {
            // The adf JSON string is parsed, and only its first text node is shown, the same rule
            // the description uses.
            val adfJsonObject = JSONObject(valueObject.optString("adf", ""))
            val adfValue =
                adfJsonObject.optJSONArray("content")?.optJSONObject(0)?.optJSONArray("content")?.optJSONObject(0)
                    ?.optString("text")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stringFieldView?.findViewById<TextView>(R.id.tv_stringValue)?.text = Html.fromHtml(
                    adfValue, Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                stringFieldView?.findViewById<TextView>(R.id.tv_stringValue)?.text = Html.fromHtml(
                    adfValue
                )
            }
        }
        // LinkMovementMethod makes the links inside the parsed HTML tappable in the value text.
        stringFieldView?.findViewById<TextView>(R.id.tv_stringValue)?.movementMethod =
            LinkMovementMethod.getInstance()
        requireView().findViewById<LinearLayout>(R.id.cl_fieldsView)?.addView(stringFieldView)
    }

    /**
     * Builds one chip row titled with the insight field's name; each "objectEntries" item becomes
     * a chip with its label and its "url288" avatar. Both "objectEntries" and each entry's
     * "avatar" must be present because of the !!.
     */
    private fun setInsightFields(
        insightObjectEntries: JSONObject
    ) {
        val chipsContainerLayout =
            LayoutInflater.from(context).inflate(R.layout.details_chip_container_layout, null)
        chipsContainerLayout?.findViewById<TextView>(R.id.tv_chipViewTitle)?.text =
            insightObjectEntries.optString("customFieldName", "")
        val entriesArray = insightObjectEntries.optJSONArray("objectEntries")
        for (counter in 0 until entriesArray!!.length()) {
            val entry = entriesArray.getJSONObject(counter)
            val entryAvatarChipView = LayoutInflater.from(context).inflate(R.layout.custum_chip_view, null)
            entryAvatarChipView?.findViewById<TextView>(R.id.tv_label)?.text =
                entry.optString("label")
            UtilsClass().loadPicassoImage(
                activity,
                entry.optJSONObject("avatar")!!.optString(
                    "url288"
                ),
                R.drawable.user_default_chip_icon,
                "",
                entryAvatarChipView.findViewById(R.id.riv_avatar), picasso, globalUser
            )
            chipsContainerLayout?.findViewById<FlexboxLayout>(R.id.fbl_chipContainer)?.addView(
                entryAvatarChipView
            )
        }
        requireView().findViewById<LinearLayout>(R.id.cl_fieldsView)?.addView(chipsContainerLayout)
    }

    /**
     * Builds the "shared with" row: one chip per participant with display name and avatar. When
     * removal is allowed, each chip gets a button that asks for confirmation and removes the
     * participant by "name"; success removes the chip, shows a toast and reloads the comments tab,
     * and failure shows a toast.
     */
    private fun setParticipantsChipView(item: JSONArray?) {
        val chipsContainerLayout =
            LayoutInflater.from(context).inflate(R.layout.details_chip_container_layout, null)
        chipsContainerLayout?.findViewById<TextView>(R.id.tv_chipViewTitle)?.text =
            getString(R.string.shareWith)
        for (counter in 0 until item!!.length()) {
            val avatarChipView = LayoutInflater.from(context).inflate(R.layout.custum_chip_view, null)
            val participantItem = item.optJSONObject(counter)
            avatarChipView?.findViewById<TextView>(R.id.tv_label)?.text =
                participantItem?.optString("displayName", "")
            UtilsClass().loadPicassoImage(
                activity,
                participantItem?.optString("avatarUrl") + "&format=png",
                R.drawable.user_default_chip_icon,
                "======> get participants Image Exception",
                avatarChipView.findViewById(R.id.riv_avatar), picasso, globalUser
            )
            if (supportedItemsArrayList.contains("canRemoveParticipants")) {
                avatarChipView?.findViewById<ImageView>(R.id.iv_chipClear)?.visibility = View.VISIBLE
                avatarChipView?.findViewById<ImageView>(R.id.iv_chipClear)
                    ?.setOnClickListener {
                        MaterialDialog(requireActivity())
                            .cornerRadius(10f)
                            .title(R.string.alert)
                            .message(R.string.removeParticipantsConfirmationMessage)
                            .positiveButton(R.string.delete, click = {
                                UtilsClass().removeParticipant(
                                    requireActivity(),
                                    globalUser!!,
                                    issueId!!,
                                    participantItem?.optString("name")!!,
                                    {
                                        // The chip is removed on the main thread; the row itself
                                        // is removed once its last chip is gone, so no empty
                                        // titled row is left behind.
                                        activity?.runOnUiThread {
                                            chipsContainerLayout?.findViewById<FlexboxLayout>(R.id.fbl_chipContainer)
                                                ?.removeView(avatarChipView)
                                            if (chipsContainerLayout?.findViewById<FlexboxLayout>(R.id.fbl_chipContainer)?.childCount == 0)
                                                requireView().findViewById<LinearLayout>(R.id.cl_fieldsView)
                                                    .removeView(chipsContainerLayout)
                                        }
                                        Toast.makeText(
                                            requireActivity(),
                                            getString(R.string.participantRemovedMessage),
                                            Toast.LENGTH_LONG
                                        ).show()
                                        // The comments tab is reloaded so that it reflects the
                                        // removal.
                                        refreshCommentFragment()
                                    },
                                    {
                                        Toast.makeText(
                                            requireActivity(),
                                            "${getString(R.string.excuseMessage)} ${getString(R.string.participantRemoveExcuseMessage)}",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                )
                            })
                            .show()

                    }
            }

            chipsContainerLayout?.findViewById<FlexboxLayout>(R.id.fbl_chipContainer)?.addView(
                avatarChipView
            )


        }
        requireView().findViewById<LinearLayout>(R.id.cl_fieldsView)?.addView(chipsContainerLayout)
    }

    /**
     * Builds the organisation row with a default icon on each chip and the same removal flow as
     * participants. A non-empty row is inserted at index 1 when a participant row exists,
     * otherwise at index 0; an empty row is hidden and never added.
     */
    private fun setOrganisationChipView(
        item: JSONArray?,
        participantsLength: Int
    ) {
        val chipsContainerLayout =
            LayoutInflater.from(context).inflate(R.layout.details_chip_container_layout, null)
        chipsContainerLayout?.findViewById<TextView>(R.id.tv_chipViewTitle)?.text =
            getString(R.string.organization)
        for (counter in 0 until item!!.length()) {
            val chipView = LayoutInflater.from(context).inflate(R.layout.custum_chip_view, null)
            val organisationItem = item.optJSONObject(counter)
            chipView?.findViewById<TextView>(R.id.tv_label)?.text =
                organisationItem?.optString("name", "")
            chipView?.findViewById<RoundedImageView>(R.id.riv_avatar)?.setImageResource(R.drawable.organization_default)
            // The same "canRemoveParticipants" capability controls organisation removal.
            if (supportedItemsArrayList.contains("canRemoveParticipants")) {
                chipView?.findViewById<ImageView>(R.id.iv_chipClear)?.visibility = View.VISIBLE
                chipView?.findViewById<ImageView>(R.id.iv_chipClear)?.setOnClickListener {
                    MaterialDialog(requireActivity())
                        .cornerRadius(10f)
                        .title(R.string.alert)
                        .message(R.string.removeOrganizationsConfirmationMessage)
                        .positiveButton(R.string.delete, click = {
                            UtilsClass().removeOrganisation(
                                requireActivity(),
                                globalUser!!,
                                issueId!!,
                                organisationItem?.optString("name")!!,
                                {
                                    activity?.runOnUiThread {
                                        chipsContainerLayout?.findViewById<FlexboxLayout>(R.id.fbl_chipContainer)
                                            ?.removeView(
                                                chipView
                                            )
                                        if (chipsContainerLayout?.findViewById<FlexboxLayout>(R.id.fbl_chipContainer)?.childCount == 0)
                                            requireView().findViewById<LinearLayout>(R.id.cl_fieldsView)
                                                .removeView(chipsContainerLayout)
                                    }
                                    Toast.makeText(
                                        requireActivity(),
                                        getString(R.string.organizationRemovedMessage),
                                        Toast.LENGTH_LONG
                                    ).show()
                                    refreshCommentFragment()
                                },
                                {
                                    Toast.makeText(
                                        requireActivity(),
                                        "${getString(R.string.excuseMessage)} ${getString(R.string.organizationRemoveExcuseMessage)}",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            )
                        })
                        .show()
                }
            }

            chipsContainerLayout?.findViewById<FlexboxLayout>(R.id.fbl_chipContainer)?.addView(chipView)

        }
        // Organisations go right after the participants row when there is one
        if (participantsLength > 0 && (chipsContainerLayout.findViewById<FlexboxLayout>(R.id.fbl_chipContainer).childCount > 0))
            // Index 1 works because setDetailsMainScreenData runs before any other row is added,
            // so the participant row is the only child at index 0 at that moment.
            requireView().findViewById<LinearLayout>(R.id.cl_fieldsView)?.addView(
                chipsContainerLayout,
                1
            )
        else if (chipsContainerLayout.findViewById<FlexboxLayout>(R.id.fbl_chipContainer).childCount > 0)
            requireView().findViewById<LinearLayout>(R.id.cl_fieldsView)?.addView(
                chipsContainerLayout,
                0
            )
        else
            chipsContainerLayout.visibility = View.GONE
    }

    /**
     * Wires the approve and decline buttons, the spinner colours, pull-to-refresh and the tap on
     * status that opens the transition dialog.
     */
    private fun initViews() {
        requireView().findViewById<Button>(R.id.b_approve).setOnClickListener {
            applyDecision("approve")
        }
        requireView().findViewById<Button>(R.id.b_decline).setOnClickListener {
            applyDecision("decline")
        }
        // Context.getColor exists from API 23, so older devices get a fixed colour instead of the
        // theme colour.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                ?.setColorSchemeColors(requireActivity().getColor(R.color.colorPrimary))
        else
            requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                ?.setColorSchemeColors(Color.parseColor("#5C77C5"))
        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setOnRefreshListener {
            refreshDetailsScreen()
        }
        requireView().findViewById<TextView>(R.id.tv_status)?.setOnClickListener {
            openTransitionDialog()
        }

    }

    /**
     * Opens the transition dialog for this request; the chosen transition is posted only after a
     * licence check, and only when none of the transition's fields has a matching layout inside
     * ll_containerLayout. Success shows a toast and reloads both tabs; failure shows a toast whose
     * text depends on whether it was a client error.
     */
    internal fun openTransitionDialog() {
        UtilsClass().transitionDialog(requireActivity(), userInfoModel!!, issueId!!) {
                transitionData, id ->
            UtilsClass(activity).checkLicence({
                activity?.runOnUiThread {
                    writeLogs(activity,
                        "",
                        "transitionDialog",
                        "log_d",
                        false,
                        "transitionRequest",
                        null
                    )
                    // The flag is set for each field and the loop stops at the first field whose
                    // id has a layout; for example, with field ids 5 and 9 and only a layout for
                    // 9, the flag ends true and nothing is posted.
                    var hasRequiredField = false
                    for (counter in 0 until transitionData.fields.length()) {
                        val wrappingLayout =
                            requireView().findViewById<LinearLayout>(
                                R.id.ll_containerLayout
                            )
                                ?.findViewById<LinearLayout>(transitionData.fields.getJSONObject(counter).optInt(
                                    "id"))
                        hasRequiredField = wrappingLayout != null
                        if (hasRequiredField)
                            break
                    }
                    if (!hasRequiredField) {
                        UtilsClass().postObjectRequest(
                            activity, globalUser, transitionData, id, {
                                Toast.makeText(
                                    requireActivity(), "Request reviewed",
                                    Toast.LENGTH_LONG
                                ).show()
                                refreshCommentFragment()
                                refreshDetailsScreen()
                            }, { message, response ->
                                if (response.isClientError) {
                                    // The body is parsed and the toast is shown inside the
                                    // uiThread block; if the body cannot be parsed, the plain
                                    // message is shown instead.
                                    doAsync {
                                        uiThread {
                                            try {
                                                // A client error body is expected to hold an "error"
                                                // array; its first element is appended directly
                                                // after the limitation text, with no space in
                                                // between.
                                                val jsonObject = JSONObject(response.responseMessage)
                                                Toast.makeText(
                                                    activity,
                                                    getString(R.string.excuseMessage) + " " + getString(
                                                        R.string.mobilePlatformLimitationMessage
                                                    ) + jsonObject.optJSONArray("error")?.optString(
                                                        0
                                                    ),
                                                    Toast.LENGTH_LONG
                                                ).show()
                                            } catch (e: Exception) {
                                                writeLogs(activity,
                                                    "",
                                                    "transitionDialog",
                                                    null,
                                                    false,
                                                    null,
                                                    e
                                                )
                                                Toast.makeText(
                                                    requireActivity(),
                                                    message,
                                                    Toast.LENGTH_LONG
                                                ).show()
                                            }
                                        }

                                    }
                                } else {
                                    // Errors that are not client errors show only the message
                                    // passed to the callback.
                                    Toast.makeText(
                                        requireActivity(),
                                        message,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        )
                    }
                }
            }, {
                // When the licence check fails, both values it returns go to
                // UtilsClass.showDialog.
                fails, it ->
                UtilsClass().showDialog(
                    requireActivity(),
                    it,
                    fails
                )
            }, userInfoModel!!, db!!)
        }
    }

    /**
     * Turns the spinner on, runs the licence check, then sends the decision; a failed check turns
     * the spinner off and hands the reason to checkLicenseError.
     */
    private fun applyDecision(decision: String) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = true
        UtilsClass(activity).checkLicence({
            requireActivity().runOnUiThread {
                approvalDecision(decision)
            }
        }, { fails, _ ->
            requireActivity().runOnUiThread {
                requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                checkLicenseError(fails)
            }
        }, userInfoModel!!, db!!)
    }

    /**
     * Opens the Room database named "user_info" and reads the user on a background thread, since
     * Room queries are kept off the main thread by default; userInfoModel stays null until that
     * read returns.
     */
    private fun dbConfigurations() {
        val build =
            Room.databaseBuilder(activity as AppCompatActivity, AppDatabase::class.java, "user_info")
                .build()
        database = build
        db = build.userDao()
        doAsync {
            userInfoModel = db?.getUser()
        }
    }

    internal fun checkLicenseError(it: String) {
        // Passes the licence failure text, with the activity, to
        // UtilsClass.checkLicenceErrorChecker.
        UtilsClass.checkLicenceErrorChecker((it), activity as AppCompatActivity)
    }

    /**
     * Clears the field, approval and SLA containers, then fetches the details again; the header
     * texts, the description and the decision card keep their old state until the new data
     * overwrites them.
     */
    fun refreshDetailsScreen() {
        activity?.runOnUiThread {
            requireView().findViewById<LinearLayout>(R.id.cl_fieldsView)?.removeAllViews()
            requireView().findViewById<LinearLayout>(R.id.ll_approvalsContainer)?.removeAllViews()
            requireView().findViewById<LinearLayout>(R.id.ll_slaContainer)?.removeAllViews()
        }
        getDetails()
    }

    /**
     * Posts the decision to the newest approval cycle as {"decision":"approve"} or
     * {"decision":"decline"}, with the experimental API opt-in header. Success reloads both tabs,
     * and the reload stops the spinner; failure stops it and shows an alert with the response
     * message.
     */
    private fun approvalDecision(decision: String) {
        UtilsClass().doPromise(requireActivity(), mapOf(
            globalUser!!.userAuthentication,
            "X-ExperimentalApi" to "opt-in",
            "Content-Type" to "application/json"
        ), "RequestDetailsFragment",
            globalUser?.baseUrl + "/rest/servicedeskapi/request/$issueId/approval/$approvalId",
            "POST", null, null, null, null,
            "{ \"decision\" : \"$decision\"}"
        ).success {
            try {
                refreshCommentFragment()
                refreshDetailsScreen()
            } catch (e: Exception) {
                writeLogs(activity, "", "approvalDecision", null, false, null, e)
                val lfc = LogFileClass(requireActivity())
                lfc.error("======> approvalDecision Exception")
                lfc.exception(e)
                lfc.error("======> approvalDecision Exception")
            }
        }.fail {
            requireActivity().runOnUiThread {
                requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                val dialog = MaterialDialog(requireActivity())
                    .cornerRadius(10f)
                    .title(R.string.alert)
                dialog.doAsync {
                    val errorMessage = it.responseMessage
                    uiThread {
                        dialog.message(text = errorMessage)
                    }
                }
                dialog.positiveButton(R.string.ok)
                    .show()
            }
        }
    }

    /**
     * Loads the approval cycles and uses only the newest one, the last element of "values". It
     * records approvalId, shows the decision card when the user can answer, and lists the
     * approvers only while the decision is "pending". An empty list changes nothing on screen.
     */
    private fun getApprovalsData() {
        UtilsClass().doPromise(requireActivity(), mapOf(
            globalUser?.userAuthentication!!,
            "X-ExperimentalApi" to "opt-in"
        ), "RequestDetailsFragment",
            globalUser?.baseUrl + "/rest/servicedeskapi" + "/request/$issueId/approval",
            "GET"
        ).success {
            try {
                val valuesArray = (it as JSONObject).optJSONArray("values")

                if (valuesArray != null && valuesArray.length() != 0) {
                    // With three cycles the element at index 2 is used; earlier cycles are never
                    // shown.
                    val lastApprovalCycle =
                        valuesArray.getJSONObject(valuesArray.length() - 1)
                    approvalId = lastApprovalCycle.optInt("id", 0)
                    if (lastApprovalCycle.optBoolean("canAnswerApproval", false)) {
                        requireActivity().runOnUiThread {
                            requireView().findViewById<ConstraintLayout>(R.id.cv_approvalDecision)?.visibility =
                                View.VISIBLE
                        }
                    } else {
                        requireActivity().runOnUiThread {
                            requireView().findViewById<ConstraintLayout>(R.id.cv_approvalDecision)?.visibility =
                                View.GONE
                        }
                    }

                    // Approvers are listed only for a pending cycle; any other decision hides the
                    // approvals container.
                    if (lastApprovalCycle.optString("finalDecision") == "pending") {
                        val approversArray = lastApprovalCycle.optJSONArray("approvers")
                        val approvalName = lastApprovalCycle.optString("name", "")
                        val approversView =
                            LayoutInflater.from(context).inflate(R.layout.approvals_layout, null)
                        requireActivity().runOnUiThread {
                            approversView?.findViewById<TextView>(R.id.tv_approvalType)?.text = approvalName
                        }
                        // "approvers" must exist because of the !!; each approver row is filled on
                        // the main thread and added to the cycle's own card.
                        for (counter in 0 until approversArray!!.length()) {
                            val approver = approversArray.getJSONObject(counter)
                            val approverView = LayoutInflater.from(context)
                                .inflate(R.layout.approval_user_details_layout, null)
                            requireActivity().runOnUiThread {
                                val approverObject = approver.optJSONObject("approver")

                                UtilsClass().loadPicassoImage(
                                    activity,
                                    approverObject!!.optJSONObject("_links")!!.optJSONObject("avatarUrls")!!.optString(
                                        "48x48", ""
                                    ) + "&format=png",
                                    R.drawable.user_default_icon,
                                    "",
                                    approverView.findViewById(R.id.iv_approvalAvatar), picasso, globalUser
                                )
                                approverView?.findViewById<TextView>(R.id.tv_approvalUserName)?.text =
                                    approverObject.optString("displayName", "")
                                approversView?.findViewById<LinearLayout>(R.id.ll_approvalsContainer)
                                    ?.addView(approverView)
                            }
                        }
                        // This post is queued after the approver rows, so the card already holds
                        // them when it joins the screen; the container is shown once it has a
                        // child.
                        requireActivity().runOnUiThread {
                            requireView().findViewById<LinearLayout>(R.id.ll_approvalsContainer)
                                ?.addView(approversView)
                            if (requireView().findViewById<LinearLayout>(R.id.ll_approvalsContainer)?.childCount!! > 0) {
                                requireView().findViewById<LinearLayout>(R.id.ll_approvalsContainer)?.visibility =
                                    View.VISIBLE
                            }
                        }
                    } else {
                        requireActivity().runOnUiThread {
                            requireView().findViewById<LinearLayout>(R.id.ll_approvalsContainer)?.visibility =
                                View.GONE
                        }
                    }
                }
            } catch (e: Exception) {
                // Parsing or view errors are logged, and the spinner is stopped so the screen does
                // not stay in a loading state.
                writeLogs(activity, "", "getApprovalsData", null, false, null, e)
                val lfc = LogFileClass(requireActivity())
                lfc.error("======> getApprovalsData Exception")
                lfc.exception(e)
                lfc.error("======> getApprovalsData Exception")
                activity?.runOnUiThread {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                }
            }
        }.fail {
            // If the approvals request fails, the decision card and the approvers list are both
            // hidden.
            requireActivity().runOnUiThread {
                requireView().findViewById<ConstraintLayout>(R.id.cv_approvalDecision)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.ll_approvalsContainer)?.visibility = View.GONE
                requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
            }
        }
    }

    /**
     * Shows cloud item values: each entry in "itemsValues" has a "name" and a "values" array, and
     * every value becomes its own row under that name. For example,
     * {"name":"Server","values":["a","b"]} gives two rows, both titled Server. Values that the
     * whole HTML pattern matches get a read-only row that opens a web view.
     */
    internal fun setCloudStringFields(it: JSONObject) {
        var stringFieldView: View? = null
        val elementConnectArray = it.optJSONArray("itemsValues")
        activity?.runOnUiThread {
            if (elementConnectArray != null) {
                for (counter in 0 until elementConnectArray.length()) {
                    val item = elementConnectArray.getJSONObject(counter)
                    val valuesArray = item.optJSONArray("values")
                    if (valuesArray != null) {
                        for (counterValue in 0 until valuesArray.length()) {
                            val actualValue = valuesArray.getString(counterValue)
                            if (htmlPattern.matcher(actualValue).matches()) {
                                stringFieldView =
                                    LayoutInflater.from(context)
                                        .inflate(R.layout.details_string_nfeed_read_only_layout, null)
                                stringFieldView?.findViewById<TextView>(R.id.tv_nFeedStringTitle)?.text =
                                    item.optString("name", "")

                                // The var is reassigned for each later value, so the listener
                                // captures this val to open its own row's title.
                                val readOnlyFieldView = stringFieldView
                                stringFieldView?.findViewById<TextView>(R.id.tv_readOnlyView)?.setOnClickListener {
                                    val labelText =
                                        readOnlyFieldView!!.findViewById<TextView>(R.id.tv_nFeedStringTitle)?.text?.toString()
                                    openWebView(actualValue, labelText!!)

                                }
                                requireView().findViewById<LinearLayout>(R.id.cl_fieldsView)
                                    ?.addView(stringFieldView)

                            } else {
                                stringFieldView =
                                    LayoutInflater.from(context).inflate(R.layout.details_string_layout, null)
                                stringFieldView?.findViewById<TextView>(R.id.tv_stringTitle)?.text =
                                    item.optString("name", "")
                                // Non-HTML values are shown as plain text, without HTML parsing or
                                // link handling.
                                stringFieldView?.findViewById<TextView>(R.id.tv_stringValue)?.text = actualValue
                                requireView().findViewById<LinearLayout>(R.id.cl_fieldsView)
                                    ?.addView(stringFieldView)
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Opens the read-only web view screen with the raw HTML, the field title and globalUser,
     * through the shared fragmentTransactions helper.
     */
    private fun openWebView(readonlyDisplay: String, labelText: String) {
        fragmentTransactions(
            activity as AppCompatActivity,
            NFeedWebViewReadOnlyField.newInstance(
                readonlyDisplay,
                labelText,
                globalUser!!
            )
        )
    }

    /**
     * Reveals the main details view; it may run several times per build, because each call only
     * sets the same spinner and visibility state again.
     */
    internal fun onFinalizingBuildingDetailsView() {
        activity?.runOnUiThread {
            // The spinner is left on while the dynamic form request is still out, and that
            // request's callbacks turn it off.
            if (!isDynamicLoading)
                requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
            // The description container is hidden whenever the description text is empty, which
            // covers both a missing description and one that was never set.
            if (requireView().findViewById<TextView>(R.id.tv_description).text.isEmpty()) {
                requireView().findViewById<ConstraintLayout>(R.id.cl_detailsContainer)?.visibility = View.GONE
            } else
                requireView().findViewById<ConstraintLayout>(R.id.cl_detailsContainer)?.visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.cl_mainDetailsView)?.visibility = View.VISIBLE
        }
    }

    /**
     * Lets the host start or stop the spinner; this touches the view directly without posting to
     * the main thread, unlike most methods here.
     */
    fun handleRefreshProgress(isRefresh: Boolean) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = isRefresh
    }

}
