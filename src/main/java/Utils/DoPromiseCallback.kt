/*
 * Settles a Kovenant deferred from a Fuel JSON response and logs the call. With no error, it
 * stores cookies when isLogin is set, resolves with a value shaped by responseType and logs on the
 * calling thread. A Fuel error rejects with the error's response and logs in the background with
 * the sent data. Any exception while settling rejects with the raw response, and that exception is
 * logged asynchronously.
 */
package Utils

import androidx.fragment.app.FragmentActivity

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.result.Result

import nl.komponents.kovenant.Deferred

import org.jetbrains.anko.doAsync
import org.json.JSONObject

import Utils.UtilsClass.Companion.writeLogs

internal class DoPromiseCallback(private val isLogin: Boolean, private val uc: UtilsClass, private val activityFragment: FragmentActivity, private val responseType: String, private val deferred: Deferred<Any, Response>, private val url: String, private val fileName: String, private val dataArray: ArrayList<Pair<String, Any>>,
                                 private val dataBodyString: String ) : (Request, Response, Result<FuelJson, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<FuelJson, FuelError>) {
        try {
            val (json, err) = result
            if (err == null) {
                // Cookies are saved before the deferred resolves, so anything chained on the
                // promise runs after they are set.
                if (isLogin) uc.setCookies(activityFragment, response)
                // A null body or a failed obj()/array() conversion throws to the catch, which rejects
                // with the response.
                when (responseType) {
                    "string" -> deferred.resolve(json!!)
                    "obj" -> deferred.resolve(json?.obj()!!)
                    "none" -> deferred.resolve(JSONObject())
                    "array" -> deferred.resolve(json?.array()!!)
                }
                // A responseType outside the four cases leaves the deferred unsettled, yet this
                // success log is still written.
                writeLogs(activityFragment, url, fileName, response)
            } else {
                deferred.reject(err.response)
                uc.doAsync {
                    writeLogs(activityFragment, url, fileName, response, true, if (dataArray.isNotEmpty()) dataArray else dataBodyString)
                }
            }
        } catch (e: Exception) {
            // The isDone check stops a throw raised after settling, for example by writeLogs, from
            // rejecting a deferred that is already settled.
            if (!deferred.promise.isDone()) deferred.reject(response)
            uc.doAsync {
                writeLogs(activityFragment, url, fileName, response, false, if (dataArray.isNotEmpty()) dataArray else dataBodyString, e)
            }
        }
    }

}
