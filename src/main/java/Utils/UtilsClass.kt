/*
 * Wraps the app's REST calls to the service desk server, plus the dialogs, images, logging and
 * sharing around them. Most calls go through doPromise, which adds headers and the stored session
 * cookies to a Fuel request and returns a promise for a response handler. The calling methods then
 * parse the JSON and run their callbacks, mostly on the UI thread. The companion holds stateless
 * helpers for log lines, error text, fragments, JWT extraction and alerts. Methods that read
 * context need a non-null activity.
 */
package Utils

import Models.PersonModel
import Models.UserInfoModel
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.json.responseJson
import com.infosysta.mobile.mfjsdp.netcadsupportx.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.wang.avi.AVLoadingIndicatorView
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass
import mobile.infosysta.com.mobileforjiraservicedeskportal.TransitionModel
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import java.io.File
import java.net.URL

class UtilsClass(val activity: Activity? = null) {
    /**
     * Throws when the class was built without an activity.
     */
    val context: Activity
        get() = activity!!

    companion object {
        /**
         * The shared preferences file and key that hold the session cookies.
         */
        private const val PREFERENCES = "session"
        private const val COOKIES = "cookies"

        /** Writes one log entry for an exchange through LogFileClass. */
        fun writeLogs(context: Context?, url: String, fileName: String, response: Any?, isError: Boolean = false,
                      data: Any? = null, e: Exception? = null) {
            // status is the code when response is a Fuel Response, and otherwise the value itself.
            // Entries with no error flag and no exception are prefixed "ok". For example, fileName
            // ScreenFields with a 404 logs "ScreenFields <url> status=404".
            val log = LogFileClass(context)
            val status = (response as? Response)?.statusCode ?: response
            val line = "$fileName $url status=$status" + (if (data != null) " data=$data" else "")
            if (isError || e != null) log.error(line) else log.error("ok $line")
            if (e != null) log.exception(e)
        }

        /** The server's error text from a failed response, else the fallback string. */
        fun getErrorData(context: Context?, response: Response?, @StringRes fallback: Int): String? {
            // Tries errorMessage, then the first of errorMessages, then message. An empty or
            // non-JSON body falls back to the string, and {"errorMessages":["Denied"]} gives
            // Denied. With no context the fallback is null.
            val body = try { response?.data?.let { String(it) } } catch (e: Exception) { null }
            val message = try {
                val json = JSONObject(body ?: "")
                json.optString("errorMessage").ifEmpty {
                    json.optJSONArray("errorMessages")?.optString(0).orEmpty().ifEmpty { json.optString("message") }
                }
            } catch (e: Exception) { "" }
            return message.ifEmpty { context?.getString(fallback) }
        }

        /** Shows the fragment over the current screen, on the back stack. */
        fun fragmentTransactions(activity: AppCompatActivity, fragment: Fragment) {
            // Adds the fragment over the activity's whole content instead of replacing it, and
            // Back pops it off again.
            activity.supportFragmentManager.beginTransaction()
                .add(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit()
        }

        /** The JWT carried by a connect panel's content or iframe script. */
        fun extractJwtToken(content: String): String =
            Regex("jwt[\"']?\\s*[=:]\\s*[\"']?([\\w-]+\\.[\\w-]+\\.[\\w-]*)").find(content)?.groupValues?.get(1) ?: ""

        /** The JWT in the iframe script of a connect panel's HTML. */
        fun getJwtStringFromJSoup(html: String): String =
            extractJwtToken(Jsoup.parse(html).getElementsByClass("ap-iframe-body-script").firstOrNull()?.data() ?: html)

        /** The path, under the server's base URL, of a request type's icon. */
        fun getImage(requestIcon: String?, activity: Activity): String =
            "/servicedesk/customershim/secure/viewavatar?avatarType=SD_REQTYPE&avatarId=$requestIcon"

        /** The licence alert for a refusal reason. */
        fun checkLicenceErrorChecker(fails: String, activity: AppCompatActivity) {
            // An empty reason shows the generic unlicensed text instead.
            MaterialDialog(activity).cornerRadius(10f).title(R.string.licenceAlert)
                .message(text = fails.ifEmpty { activity.getString(R.string.unlicensed) }).positiveButton(R.string.ok).show()
        }
    }

    fun doPromise(activity: FragmentActivity, headers: Map<String, String>?, fileName: String, url: String, method: String,
                  responseType: String? = "obj", parameters: List<Pair<String, Any?>>? = null,
                  dataArray: ArrayList<Pair<String, Any>>? = null, isLogin: Boolean? = null,
                  body: String? = null): Promise<Any, Response> {
        // The returned promise belongs to this deferred, which is passed only to the response
        // handler.
        val deferred = deferred<Any, Response>()
        // method must be a Fuel Method name such as GET or POST, because valueOf throws otherwise.
        val request = Fuel.request(Method.valueOf(method), url, parameters)
        headers?.let { request.header(it) }
        val cookies = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(COOKIES, null)
        // Stored cookies go with every call except a login, so a login is sent without the earlier
        // session.
        if (isLogin != true && !cookies.isNullOrEmpty()) request.header("Cookie", cookies)
        if (body != null) request.body(body)
        request.responseJson(PromiseLoginResponseHandler(isLogin == true, this, activity, responseType ?: "obj",
            deferred, url, fileName, dataArray ?: ArrayList(), body ?: ""))
        return deferred.promise
    }

    /** Keeps the session cookies of a sign-in answer for later calls. */
    fun setCookies(activity: Context, response: Response) {
        // Keeps only the name=value part of each Set-Cookie header, so "a=1; Path=/" and "b=2;
        // HttpOnly" become "a=1; b=2". The result overwrites any cookies stored before.
        val cookies = response.headers["Set-Cookie"].joinToString("; ") { it.substringBefore(';') }
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(COOKIES, cookies).apply()
    }

    /** An alert; without a message, the server's error from the response fills it. */
    fun showDialog(activity: Activity, response: Response?, message: String) {
        val dialog = MaterialDialog(activity).cornerRadius(10f).title(R.string.alert).positiveButton(R.string.ok)
        // A given message, or a missing response, is shown as it is; otherwise ShowErrorMessage
        // runs in the background with the dialog and the response.
        if (message.isNotEmpty() || response == null) dialog.message(text = message)
        else dialog.doAsync(task = ShowErrorMessage(dialog, activity, response))
        dialog.show()
    }

    /** Loads an image; on failure logs, and retries with the user's credentials on the server's own origin. */
    fun loadPicassoImage(activity: Activity?, url: String, placeholder: Int, errorLogMessage: String, imageView: ImageView,
                         picasso: Picasso?, globalUser: GlobalVariableClass?) {
        // Nothing loads without a Picasso instance; the placeholder shows while loading and on
        // error.
        picasso?.load(url)?.placeholder(placeholder)?.error(placeholder)?.into(imageView, object : Callback {
            override fun onSuccess() {}

            override fun onError(e: Exception) {
                // Logging depends on a non-empty message, but the retry below does not.
                if (errorLogMessage.isNotEmpty()) {
                    LogFileClass(activity).error(errorLogMessage)
                    LogFileClass(activity).exception(e)
                }
                // The retry sends the user's credentials, so it only runs for URLs on the same
                // origin as the server's base URL.
                if (globalUser == null || !sameOrigin(url, globalUser.baseUrl)) return
                // The plain connection blocks, so it runs off the UI thread, and only setting the
                // bitmap goes back to the UI thread.
                doAsync {
                    try {
                        HttpURLConnectionCustomClass(URL(url), globalUser.userAuthentication) {
                            activity?.runOnUiThread { imageView.setImageBitmap(it) }
                        }
                    } catch (e: Exception) {
                        LogFileClass(activity).exception(e)
                    }
                }
            }
        })
    }

    /**
     * Compares the protocol, the host ignoring case, and the port, using the protocol's default
     * when none is given, so an https URL without a port matches the same host with 443. A
     * malformed or null URL gives false.
     */
    private fun sameOrigin(target: String, base: String?): Boolean = try {
        val t = URL(target)
        val b = URL(base)
        t.protocol == b.protocol && t.host.equals(b.host, true) &&
            (if (t.port == -1) t.defaultPort else t.port) == (if (b.port == -1) b.defaultPort else b.port)
    } catch (e: Exception) {
        false
    }

    fun getDetailsData(activity: FragmentActivity, globalUser: GlobalVariableClass, portalId: String, issueId: String,
                       success: (JSONObject?, JSONArray?, JSONObject?) -> Unit, fail: (Response) -> Unit) {
        // All three requests start at once; only the details call is required.
        val headers = detailsHeaders(globalUser)
        val models = JSONObject().put("models", JSONArray(listOf("reqDetails", "portal", "portalWebFragments")))
            .put("options", JSONObject().put("reqDetails", JSONObject().put("key", issueId).put("portalId", portalId))
                .put("portal", JSONObject().put("id", portalId)).put("portalWebFragments", JSONObject().put("portalPage", "VIEW_REQUEST")))
        val details = doPromise(activity, headers, "RequestDetailsScreen", "${globalUser.baseUrl}/rest/servicedesk/1/customer/models",
            "POST", body = models.toString())
        val values = doPromise(activity, headers, "RequestDetailsScreen", "${globalUser.baseUrl}/rest/servicedeskapi/request/$issueId", "GET")
        // Insight objects of the request's fields; a server without Insight answers none
        val insight = doPromise(activity, headers, "RequestDetailsScreen",
            "${globalUser.baseUrl}/rest/insight/1.0/request/$issueId/fields", "GET", "array")
        // A failed details call goes to fail. Otherwise success waits until both other calls have
        // finished, then receives the details, the objects and the request values in that order,
        // with null for any call that failed.
        details.fail(fail).success { data ->
            values.always {
                insight.always {
                    success(data as JSONObject, if (insight.isSuccess()) insight.get() as JSONArray else null,
                        if (values.isSuccess()) values.get() as JSONObject else null)
                }
            }
        }
    }

    fun removeParticipant(activity: FragmentActivity, globalUser: GlobalVariableClass, issueId: String, name: String,
                          success: () -> Unit, fail: (Response) -> Unit) {
        // Cloud servers identify users by account id, other servers by user name.
        val body = JSONObject().put(if (globalUser.isCloud) "accountIds" else "usernames", JSONArray().put(name))
        remove(activity, globalUser, "${globalUser.baseUrl}/rest/servicedeskapi/request/$issueId/participant", body, success, fail)
    }

    fun removeOrganisation(activity: FragmentActivity, globalUser: GlobalVariableClass, issueId: String, name: String,
                           success: () -> Unit, fail: (Response) -> Unit) {
        val body = JSONObject().put("organizationNames", JSONArray().put(name))
        remove(activity, globalUser, "${globalUser.baseUrl}/rest/servicedeskapi/request/$issueId/organization", body, success, fail)
    }

    private fun detailsHeaders(globalUser: GlobalVariableClass) =
        mapOf(globalUser.userAuthentication, "Content-Type" to "application/json", "X-ExperimentalApi" to "opt-in")

    /** A DELETE with a JSON body; its callbacks run on the main thread. */
    private fun remove(activity: FragmentActivity, globalUser: GlobalVariableClass, url: String, body: JSONObject,
                       success: () -> Unit, fail: (Response) -> Unit) {
        // Both callbacks are moved to the UI thread, so callers can update views directly.
        doPromise(activity, detailsHeaders(globalUser), "RequestDetailsScreen", url, "DELETE", "none", body = body.toString())
            .success { activity.runOnUiThread { success() } }.fail { activity.runOnUiThread { fail(it) } }
    }

    /** Lists the request's transitions in a dialog and hands the chosen one on. */
    fun transitionDialog(activity: FragmentActivity, userInfoModel: UserInfoModel, issueId: String,
                         onTransition: (TransitionModel, String) -> Unit) {
        // Uses the stored user's url and credentials instead of a GlobalVariableClass.
        doPromise(activity, mapOf(userInfoModel.authentication), "transitionDialog",
            "${userInfoModel.url}/rest/servicedeskapi/request/$issueId/transition", "GET").success {
            val values = (it as JSONObject).optJSONArray("values") ?: JSONArray()
            // A transition without fields gets an empty array. The dialog lists the names in
            // response order, and a tap hands on the matching model with the issue id.
            val transitions = (0 until values.length()).map { i ->
                val item = values.getJSONObject(i)
                TransitionModel(item.optString("id"), item.optString("name"), item.optJSONArray("fields") ?: JSONArray())
            }
            activity.runOnUiThread {
                MaterialDialog(activity).cornerRadius(10f).title(R.string.transition)
                    .listItems(items = transitions.map { t -> t.name }) { _, index, _ -> onTransition(transitions[index], issueId) }
                    .show()
            }
        }.fail { activity.runOnUiThread { showDialog(activity, it, "") } }
    }

    /** Moves the request through the chosen transition. */
    fun postObjectRequest(activity: FragmentActivity?, globalUser: GlobalVariableClass?, transition: TransitionModel,
                          issueId: String, success: () -> Unit, fail: (String, Response) -> Unit) {
        // Posts only the transition id; on failure it hands on the server's error text, or else
        // the unableToConnect string.
        doPromise(activity!!, mapOf(globalUser!!.userAuthentication, "Content-Type" to "application/json"), "postObjectRequest",
            "${globalUser.baseUrl}/rest/servicedeskapi/request/$issueId/transition", "POST", "none",
            body = JSONObject().put("id", transition.id).toString())
            .success { activity.runOnUiThread(success) }
            .fail { activity.runOnUiThread { fail(getErrorData(activity, it, R.string.unableToConnect).orEmpty(), it) } }
    }

    /** Asks the user's server for the app's licence; only a licensed answer passes. */
    fun checkLicence(success: () -> Unit, fail: (String, Response?) -> Unit, userInfoModel: UserInfoModel,
                     db: UserInfoInterface) {
        // Needs this class's activity, which must be a FragmentActivity.
        val activity = context as FragmentActivity
        doPromise(activity, mapOf(userInfoModel.authentication), "checkLicence",
            "${userInfoModel.url}/rest/portal-mobile/1.0/licence", "GET").success {
            val answer = it as JSONObject
            // A missing licensed flag counts as unlicensed. The refusal passes the server's
            // reason, which may be empty, with no response.
            if (answer.optBoolean("licensed", false)) success()
            else activity.runOnUiThread { fail(answer.optString("reason"), null) }
        }.fail { activity.runOnUiThread { fail(getErrorData(activity, it, R.string.unlicensed).orEmpty(), it) } }
    }

    /** Shares the request's portal link. */
    fun shareTicketLink(context: FragmentActivity, globalUser: GlobalVariableClass, portalId: String?, issueId: String?) {
        // The link points to the request's page on the customer portal under the base URL.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "${globalUser.baseUrl}/servicedesk/customer/portal/$portalId/$issueId")
        context.startActivity(Intent.createChooser(send, context.getString(R.string.shareTicketLink)))
    }

    /**
     * The issue key is both the clip's label and its text.
     */
    fun copyKeyToClipboard(context: FragmentActivity, issueId: String?) {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(issueId, issueId))
        Toast.makeText(context, R.string.keyCopied, Toast.LENGTH_SHORT).show()
    }

    /** Subscribes to (or unsubscribes from) the request's notifications. */
    fun notifyAction(subscribe: Boolean, context: FragmentActivity, globalUser: GlobalVariableClass, issueType: String,
                     success: (Any) -> Unit, fail: (Response) -> Unit) {
        // PUT subscribes and DELETE unsubscribes at the same notification path; the issueType
        // argument fills the request part of that path.
        doPromise(context, mapOf(globalUser.userAuthentication), "notifyAction",
            "${globalUser.baseUrl}/rest/servicedeskapi/request/$issueType/notification", if (subscribe) "PUT" else "DELETE", "none")
            .success(success).fail(fail)
    }

    /** The request's notification state, from which its subscribe or unsubscribe action follows. */
    fun getAvailableActions(context: FragmentActivity, globalUser: GlobalVariableClass, portalId: String?, issueId: String?,
                            success: (Any) -> Unit, fail: (Response) -> Unit) {
        // The answer is handed on without parsing.
        doPromise(context, mapOf(globalUser.userAuthentication), "getAvailableActions",
            "${globalUser.baseUrl}/rest/servicedeskapi/request/$issueId/notification", "GET").success(success).fail(fail)
    }

    /** Users matching the query, to share a request with. */
    fun searchParticipants(context: FragmentActivity, globalUser: GlobalVariableClass, query: String,
                           success: (ArrayList<PersonModel>) -> Unit, fail: (Response) -> Unit) {
        // The search parameter is named query on Cloud and username otherwise, and the answer is
        // read as an array.
        doPromise(context, mapOf(globalUser.userAuthentication), "searchParticipants", "${globalUser.baseUrl}/rest/api/2/user/search",
            "GET", "array", listOf((if (globalUser.isCloud) "query" else "username") to query)).success {
            val users = it as JSONArray
            success((0 until users.length()).map { i ->
                val user = users.getJSONObject(i)
                // The key is the account id on Cloud and the login name otherwise, matching what
                // addParticipant sends. A missing avatar gives an empty string.
                PersonModel(user.optString("displayName"), user.optString("emailAddress"),
                    user.optJSONObject("avatarUrls")?.optString("48x48").orEmpty(),
                    user.optString(if (globalUser.isCloud) "accountId" else "name"))
            }.toCollection(ArrayList()))
        }.fail(fail)
    }

    /** Adds a user as a participant of the request. */
    fun addParticipant(context: FragmentActivity, globalUser: GlobalVariableClass, issueId: String, person: PersonModel,
                       success: (Any) -> Unit, fail: (Response) -> Unit) {
        // Sends the person's key under accountIds on Cloud and under usernames otherwise.
        doPromise(context, mapOf(globalUser.userAuthentication, "Content-Type" to "application/json"), "addParticipant",
            "${globalUser.baseUrl}/rest/servicedeskapi/request/$issueId/participant", "POST", "obj",
            body = JSONObject().put(if (globalUser.isCloud) "accountIds" else "usernames", JSONArray().put(person.key)).toString())
            .success(success).fail(fail)
    }

    /** Uploads [files] as temporary attachments of the service desk; answers their ids. */
    fun getImagesTemporaryIds(activity: AppCompatActivity, globalUser: GlobalVariableClass, serviceDeskId: String, files: List<File>,
                              pbIndicator: AVLoadingIndicatorView): Promise<JSONObject, Response> {
        val deferred = deferred<JSONObject, Response>()
        val url = "${globalUser.baseUrl}/rest/servicedeskapi/servicedesk/$serviceDeskId/attachTemporaryFile"
        // Every file goes in one multipart request as a part named file, with the credentials and
        // the no-check token header. The callback receives the deferred, so the returned promise
        // is settled there.
        Fuel.upload(url).add(*files.map { FileDataPart(it, name = "file") }.toTypedArray())
            .header(globalUser.userAuthentication, "X-Atlassian-Token" to "no-check")
            .responseJson(ImagesTemporaryIdsCallback(deferred, activity, url, "getImagesTemporaryIds", this, pbIndicator))
        return deferred.promise
    }
}
