/*
 * Shows and submits the form for one request type of one service desk. The companion's
 * chooseRequestType picks a desk and then a type through two list dialogs, and hands both to a new
 * fragment through the lateinit desk and type fields, which must be set before onViewCreated reads
 * them. onViewCreated fetches the type's fields and builds them into the layout through
 * ScreenFields. On cloud servers it also loads the dynamic-forms property and the create metadata
 * together. The attach button adds picked content to files; the create button validates, uploads
 * those files for temporary ids, posts the request, links the attachments, then closes and
 * refreshes the request list.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.AppDatabase
import Utils.CloudDynamicFormsApiError
import Utils.CloudDynamicFormsApiSuccess
import Utils.ScreenFields
import Utils.ShowDynamicErrorDialog
import Utils.UtilsClass
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.room.Room
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.github.kittinunf.fuel.core.Response
import com.wang.avi.AVLoadingIndicatorView
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.all
import nl.komponents.kovenant.deferred
import org.jetbrains.anko.runOnUiThread
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The create-request form of a service desk's request type. */
class CreateScreenFragment : Fragment() {
    /**
     * Set by chooseRequestType before the fragment is shown; its "id" is the service desk id used
     * in every URL here, and "projectId" feeds the fields and the create metadata query.
     */
    lateinit var desk: JSONObject
    /**
     * Its "id" is the request type id posted on create, and "issueTypeId" selects the cloud create
     * metadata.
     */
    lateinit var type: JSONObject
    /**
     * Null until the field list has loaded; create() returns at once while it is null, so taps on
     * create before loading do nothing.
     */
    var screenFields: ScreenFields? = null
    /** The files to attach, as the content picker hands them. */
    val files = ArrayList<File>()
    private val globalUser get() = requireActivity().application as GlobalVariableClass
    /**
     * Read fresh on each use, so the session's current Authorization pair is sent; that pair
     * becomes one map entry next to the JSON content type.
     */
    private val headers get() = mapOf(globalUser.userAuthentication, "Content-Type" to "application/json")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.create_screen_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Request code 1 is not checked in onActivityResult, so any result that has data and
        // RESULT_OK is taken as a picked file.
        view.findViewById<View>(R.id.b_attach).setOnClickListener { startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), 1) }
        view.findViewById<View>(R.id.b_create).setOnClickListener { create() }
        val activity = requireActivity()
        val globalUser = globalUser
        val typeId = type.optString("id")
        // With desk id 3 and type id 12, base is
        // "<baseUrl>/rest/servicedeskapi/servicedesk/3/requesttype/12", the prefix for the field
        // and dynamic-forms calls.
        val base = "${globalUser.baseUrl}/rest/servicedeskapi/servicedesk/${desk.optString("id")}/requesttype/$typeId"
        val uc = UtilsClass(activity)
        uc.doPromise(activity, headers, "CreateScreenFragment", "$base/field", "GET").success {
            // Opens the user database only for this read and closes it right after, inside the
            // field request's success callback.
            val user = Room.databaseBuilder(activity, AppDatabase::class.java, "user_info").build().run { userDao().getUser().also { close() } }
            // The trailing lambda clears focus from whichever view in the fragment holds it.
            val fields = ScreenFields(activity, user, view.findViewById<LinearLayout>(R.id.ll_fields)) { view.findFocus()?.clearFocus() }.apply {
                requestTypesID = typeId
                fieldsArray = (it as JSONObject).optJSONArray("requestTypeFields")
                projectId = desk.optInt("projectId")
            }
            // The fields object is published and built in one UI-thread block, so create() only
            // sees screenFields once its views are being built.
            activity.runOnUiThread {
                screenFields = fields
                fields.buildFields(globalUser.baseUrl, headers)
                indicator(View.GONE)
            }
            // Non-cloud servers stop here; only cloud ones load the dynamic forms.
            if (!globalUser.isCloud) return@success
            // Set before the two requests start; both the success and the error handler receive
            // this same fields object.
            fields.cloudDynamicFormsIsLoading = true
            // Wraps doPromise in a Kovenant deferred so that a failed Response becomes a rejected
            // promise whose message holds the URL and status code, which all() needs in order to
            // combine them.
            fun json(url: String) = deferred<JSONObject, Exception>().apply {
                uc.doPromise(activity, headers, "CreateScreenFragment", url, "GET").success { resolve(it as JSONObject) }
                    .fail { reject(Exception("$url: ${it.statusCode}")) }
            }.promise
            // all() succeeds only when both requests resolve and fails when either rejects, so
            // CloudDynamicFormsApiError handles a failure of either one.
            all(json("$base/property/dynamic-forms"), json("${globalUser.baseUrl}/rest/api/2/issue/createmeta?projectIds=" +
                "${desk.optString("projectId")}&issuetypeIds=${type.optString("issueTypeId")}&expand=projects.issuetypes.fields"))
                .success(CloudDynamicFormsApiSuccess(fields)).fail(CloudDynamicFormsApiError(fields))
        }.fail { failed(activity, it) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick carries no data and returns here; a non-OK result with data returns on
        // the next line.
        val uri = data?.data ?: return
        if (resultCode != Activity.RESULT_OK) return
        // The copy is named after the text after the last '/' in the URI's last segment, e.g. a
        // segment "Download/report.pdf" gives cacheDir/report.pdf.
        val file = File(requireContext().cacheDir, uri.lastPathSegment!!.substringAfterLast('/'))
        // Streams the content into the cache file; both streams close even if copying throws.
        requireContext().contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        files.add(file)
        // Lists every attached file name, one per line.
        requireView().findViewById<TextView>(R.id.tv_attachments).text = files.joinToString("\n") { it.name }
    }

    /**
     * view is null once the view is destroyed, and then nothing changes.
     */
    private fun indicator(visibility: Int) {
        view?.findViewById<AVLoadingIndicatorView>(R.id.pb_createIndicator)?.visibility = visibility
    }

    /**
     * Shared by every failing request here: hides the indicator and shows the response in a dialog
     * on the UI thread.
     */
    private fun failed(activity: FragmentActivity, response: Response) = activity.runOnUiThread {
        indicator(View.GONE)
        UtilsClass(activity).showDialog(activity, response, "")
    }

    /** Checks the required fields, then uploads the files, creates the request and attaches them. */
    private fun create() {
        val fields = screenFields ?: return
        // Pairs each required field's label with whether value() is null, e.g. a required
        // "Summary" left empty gives ("Summary", true).
        val rules = ArrayList(fields.entries.filter { it.required }.map { it.label to (it.value() == null) })
        // Any missing required field shows the error dialog with the whole list and stops before
        // anything is sent.
        if (rules.any { it.second }) return requireContext().runOnUiThread(ShowDynamicErrorDialog(requireContext(), rules))
        val activity = requireActivity() as AppCompatActivity
        val uc = UtilsClass(activity)
        val values = JSONObject()
        // Only fields with a non-null value are sent, keyed by field id.
        fields.entries.forEach { entry -> entry.value()?.let { values.put(entry.id, it) } }
        indicator(View.VISIBLE)
        // Without files, an already resolved promise holding an empty object lets the same chain
        // below run in both cases.
        val upload = if (files.isEmpty()) Promise.ofSuccess<JSONObject, Response>(JSONObject())
        else uc.getImagesTemporaryIds(activity, globalUser, desk.optString("id"), files, requireView().findViewById(R.id.pb_createIndicator))
        val url = "${globalUser.baseUrl}/rest/servicedeskapi/request"
        upload.success { temporary ->
            val attachments = temporary.optJSONArray("temporaryAttachments") ?: JSONArray()
            // Collects the temporary attachment ids; the empty object from the no-file branch
            // gives an empty array.
            val ids = JSONArray((0 until attachments.length()).map { attachments.getJSONObject(it).optString("temporaryAttachmentId") })
            // Posts the desk id, type id and field values; the response's issueKey addresses the
            // attachment call.
            uc.doPromise(activity, headers, "CreateScreenFragment", url, "POST", body = JSONObject().put("serviceDeskId", desk.optString("id"))
                .put("requestTypeId", type.optString("id")).put("requestFieldValues", values).toString()).success {
                val key = (it as JSONObject).optString("issueKey")
                // With no ids the request is done; otherwise the ids are attached as public before
                // done runs.
                if (ids.length() == 0) done(activity)
                else uc.doPromise(activity, headers, "CreateScreenFragment", "$url/$key/attachment", "POST",
                    body = JSONObject().put("temporaryAttachmentIds", ids).put("public", true).toString())
                    .success { done(activity) }.fail { failed(activity, it) }
            }.fail { failed(activity, it) }
        }.fail { failed(activity, it) }
    }

    /**
     * Pops this fragment off the back stack and, if a RequestFragment is among the fragments,
     * empties its list and reloads it so the new request appears.
     */
    private fun done(activity: AppCompatActivity) = activity.runOnUiThread {
        activity.supportFragmentManager.popBackStack()
        activity.supportFragmentManager.fragments.filterIsInstance<RequestFragment>().firstOrNull()?.run {
            clearValues()
            getRequests()
        }
    }

    companion object {
        /** Lists the service desks, then the chosen one's request types, and opens the form for the chosen type. */
        fun chooseRequestType(activity: FragmentActivity) {
            val globalUser = activity.application as GlobalVariableClass
            // Fetches a list whose items sit under "values", shows each item's label field in a
            // list dialog and passes the picked JSON object on; a missing "values" gives an empty
            // dialog.
            fun choose(url: String, label: String, chosen: (JSONObject) -> Unit) =
                UtilsClass(activity).doPromise(activity, mapOf(globalUser.userAuthentication), "CreateScreenFragment", url, "GET").success {
                    val values = (it as JSONObject).optJSONArray("values") ?: JSONArray()
                    val items = (0 until values.length()).map { i -> values.getJSONObject(i) }
                    activity.runOnUiThread {
                        MaterialDialog(activity).listItems(items = items.map { item -> item.optString(label) }) { _, i, _ -> chosen(items[i]) }.show()
                    }
                }.fail { activity.runOnUiThread { UtilsClass(activity).showDialog(activity, it, "") } }
            val url = "${globalUser.baseUrl}/rest/servicedeskapi/servicedesk"
            // Desks are labelled by projectName and types by name; the chosen desk's id builds the
            // request type URL.
            choose(url, "projectName") { desk ->
                choose("$url/${desk.optString("id")}/requesttype", "name") { type ->
                    UtilsClass.fragmentTransactions(activity as AppCompatActivity, CreateScreenFragment().also {
                        // Both fields are set before the transaction so onViewCreated can read
                        // them.
                        it.desk = desk
                        it.type = type
                    })
                }
            }
        }
    }
}
