/*
 * Settles a Kovenant deferred from a Fuel JSON response without touching cookies, then logs the
 * call. With no error, it resolves by responseType and logs on the calling thread. A Fuel error
 * rejects with the error's response and logs in the background. Any exception while settling
 * rejects with the raw response unless the deferred is already settled, and the exception is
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

internal class DoPromiseNoLoginCallback(
    private val responseType: String,
    private val deferred: Deferred<Any, Response>,
    private val activityFragment: FragmentActivity,
    private val url: String,
    private val fileName: String,
    private val uc: UtilsClass,
    private val dataArray: ArrayList<Pair<String, Any>>,
    private val dataBodyString: String
) : (Request, Response, Result<FuelJson, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<FuelJson, FuelError>) {
        try {
            val (json, err) = result
            if (err == null) {
                // "string" resolves with the FuelJson itself, and "none" with an empty JSONObject
                // whatever the body holds. Any other value settles nothing.
                when (responseType) {
                    "string" -> deferred.resolve(json!!)
                    "obj" -> deferred.resolve(json?.obj()!!)
                    "none" -> deferred.resolve(JSONObject())
                    "array" -> deferred.resolve(json?.array()!!)
                }
                writeLogs(activityFragment, url, fileName, response)
            } else {
                deferred.reject(err.response)
                uc.doAsync {
                    // The logged request data is dataArray when it has entries, otherwise
                    // dataBodyString. This call passes true, while the exception path passes false
                    // together with the exception.
                    writeLogs(activityFragment, url, fileName, response, true, if (dataArray.isNotEmpty()) dataArray else dataBodyString)
                }
            }
        } catch (e: Exception) {
            // A body that is missing or of the wrong shape rejects with the response.
            if (!deferred.promise.isDone()) deferred.reject(response)
            uc.doAsync {
                writeLogs(activityFragment, url, fileName, response, false, if (dataArray.isNotEmpty()) dataArray else dataBodyString, e)
            }
        }
    }

}
