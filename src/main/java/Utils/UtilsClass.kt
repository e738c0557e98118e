package Utils

import Models.UserInfoModel
import android.app.Activity
import android.content.Context
import android.widget.ImageView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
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
    val context: Activity
        get() = activity!!

    companion object {
        private const val PREFERENCES = "session"
        private const val COOKIES = "cookies"

        /** Writes one log entry for an exchange through LogFileClass. */
        fun writeLogs(context: Context?, url: String, fileName: String, response: Any?, isError: Boolean = false,
                      data: Any? = null, e: Exception? = null) {
            val log = LogFileClass(context)
            val status = (response as? Response)?.statusCode ?: response
            val line = "$fileName $url status=$status" + (if (data != null) " data=$data" else "")
            if (isError || e != null) log.error(line) else log.error("ok $line")
            if (e != null) log.exception(e)
        }

        /** The server's error text from a failed response, else the fallback string. */
        fun getErrorData(context: Context?, response: Response?, @StringRes fallback: Int): String? {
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
            TODO("Approvals and transitions stop at the licence check, which the stand-in refuses")
        }
    }

    fun doPromise(activity: FragmentActivity, headers: Map<String, String>?, fileName: String, url: String, method: String,
                  responseType: String? = "obj", parameters: List<Pair<String, Any?>>? = null,
                  dataArray: ArrayList<Pair<String, Any>>? = null, isLogin: Boolean? = null,
                  body: String? = null): Promise<Any, Response> {
        val deferred = deferred<Any, Response>()
        val request = Fuel.request(Method.valueOf(method), url, parameters)
        headers?.let { request.header(it) }
        val cookies = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(COOKIES, null)
        if (isLogin != true && !cookies.isNullOrEmpty()) request.header("Cookie", cookies)
        if (body != null) request.body(body)
        request.responseJson(PromiseLoginResponseHandler(isLogin == true, this, activity, responseType ?: "obj",
            deferred, url, fileName, dataArray ?: ArrayList(), body ?: ""))
        return deferred.promise
    }

    /** Keeps the session cookies of a sign-in answer for later calls. */
    fun setCookies(activity: Context, response: Response) {
        val cookies = response.headers["Set-Cookie"].joinToString("; ") { it.substringBefore(';') }
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(COOKIES, cookies).apply()
    }

    /** An alert; without a message, the server's error from the response fills it. */
    fun showDialog(activity: Activity, response: Response?, message: String) {
        val dialog = MaterialDialog(activity).cornerRadius(10f).title(R.string.alert).positiveButton(R.string.ok)
        if (message.isNotEmpty() || response == null) dialog.message(text = message)
        else dialog.doAsync(task = ShowErrorMessage(dialog, activity, response))
        dialog.show()
    }

    /** Loads an image; on failure logs, and retries with the user's credentials on the server's own origin. */
    fun loadPicassoImage(activity: Activity?, url: String, placeholder: Int, errorLogMessage: String, imageView: ImageView,
                         picasso: Picasso?, globalUser: GlobalVariableClass?) {
        picasso?.load(url)?.placeholder(placeholder)?.error(placeholder)?.into(imageView, object : Callback {
            override fun onSuccess() {}

            override fun onError(e: Exception) {
                if (errorLogMessage.isNotEmpty()) {
                    LogFileClass(activity).error(errorLogMessage)
                    LogFileClass(activity).exception(e)
                }
                if (globalUser == null || !sameOrigin(url, globalUser.baseUrl)) return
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
        TODO("Request details: opening a request shows its details tab, and participants and organizations can be removed")
    }

    fun removeParticipant(activity: FragmentActivity, globalUser: GlobalVariableClass, issueId: String, name: String,
                          success: () -> Unit, fail: (Response) -> Unit) {
        TODO("Request details: opening a request shows its details tab, and participants and organizations can be removed")
    }

    fun removeOrganisation(activity: FragmentActivity, globalUser: GlobalVariableClass, issueId: String, name: String,
                           success: () -> Unit, fail: (Response) -> Unit) {
        TODO("Request details: opening a request shows its details tab, and participants and organizations can be removed")
    }

    fun transitionDialog(activity: FragmentActivity, userInfoModel: UserInfoModel, issueId: String,
                         onTransition: (TransitionModel, String) -> Unit) {
        TODO("Approvals and transitions stop at the licence check, which the stand-in refuses")
    }

    fun postObjectRequest(activity: FragmentActivity?, globalUser: GlobalVariableClass?, transition: TransitionModel,
                          issueId: String, success: () -> Unit, fail: (String, Response) -> Unit) {
        TODO("Approvals and transitions stop at the licence check, which the stand-in refuses")
    }

    fun checkLicence(success: () -> Unit, fail: (String, Response?) -> Unit, userInfoModel: UserInfoModel,
                     db: UserInfoInterface) {
        TODO("Approvals and transitions stop at the licence check, which the stand-in refuses")
    }

    fun shareTicketLink(context: FragmentActivity, globalUser: GlobalVariableClass, portalId: String?, issueId: String?) {
        TODO("Request actions: share with, share link, copy key, subscribe and unsubscribe")
    }

    fun copyKeyToClipBord(context: FragmentActivity, issueId: String?) {
        TODO("Request actions: share with, share link, copy key, subscribe and unsubscribe")
    }

    fun notifyAction(subscribe: Boolean, context: FragmentActivity, globalUser: GlobalVariableClass, issueType: String,
                     success: (Any) -> Unit, fail: (Response) -> Unit) {
        TODO("Request actions: share with, share link, copy key, subscribe and unsubscribe")
    }

    fun getAvailableActions(context: FragmentActivity, globalUser: GlobalVariableClass, portalId: String?, issueId: String?,
                            success: (Any) -> Unit, fail: (Response) -> Unit) {
        TODO("Request actions: share with, share link, copy key, subscribe and unsubscribe")
    }

    /** Uploads [files] as temporary attachments of the service desk; answers their ids. */
    fun getImagesTemporaryIds(activity: AppCompatActivity, globalUser: GlobalVariableClass, serviceDeskId: String, files: List<File>,
                              pbIndicator: AVLoadingIndicatorView): Promise<JSONObject, Response> {
        val deferred = deferred<JSONObject, Response>()
        val url = "${globalUser.baseUrl}/rest/servicedeskapi/servicedesk/$serviceDeskId/attachTemporaryFile"
        Fuel.upload(url).add(*files.map { FileDataPart(it, name = "file") }.toTypedArray())
            .header(globalUser.userAuthentication, "X-Atlassian-Token" to "no-check")
            .responseJson(ImagesTemporaryIdsCallback(deferred, activity, url, "getImagesTemporaryIds", this, pbIndicator))
        return deferred.promise
    }
}
