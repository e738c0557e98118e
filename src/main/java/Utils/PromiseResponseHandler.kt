/*
 * Fuel response callback that settles a Kovenant deferred and logs the outcome. On success it
 * resolves by responseType and writes the success log on the current thread. A Fuel error rejects
 * with the error's response and logs on a background task. An exception during handling rejects
 * with the callback's response, unless already settled, and is logged with PromiseExceptionLog.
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

internal class PromiseResponseHandler(private val responseType: String,
                             private val deferred: Deferred<Any, Response>,
                             private val activityFragment: FragmentActivity,
                             private val url: String,
                             private val fileName: String,
                             private val utilsClass: UtilsClass,
                             private val dataArray: ArrayList<Pair<String, Any>>,
                             private val dataBodyString: String): Function3<Request, Response, Result<FuelJson, FuelError>, Unit> {

    override fun invoke(request: Request, response: Response, result: Result<FuelJson, FuelError>) {
        // If an exception is thrown before resolve, for example by a forced non-null on obj() or
        // array(), the deferred is rejected with the response and the exception is logged.
        try {
            // Destructuring the Result gives the value and the error; a null fuelError marks
            // success.
            val (fuelJson, fuelError) = result
            if (fuelError == null) {
                // Only "string", "obj", "none" and "array" are handled. Any other type, "content"
                // included, leaves the deferred pending while the success log still runs. "none"
                // resolves with an empty JSONObject whatever the body holds.
                when(responseType){
                    "string"->deferred.resolve(fuelJson!!)
                    "obj"-> deferred.resolve(fuelJson?.obj()!!)
                    "none"-> deferred.resolve(JSONObject())
                    "array" -> deferred.resolve(fuelJson?.array()!!)
                }
                UtilsClass.writeLogs(
                    activityFragment,
                    url,
                    fileName,
                    response
                )
            } else {
                // The rejection carries the FuelError's response, and the error log then runs off
                // the current thread through doAsync.
                deferred.reject(fuelError.response)
                utilsClass.doAsync(task = PromiseErrorLog(activityFragment,
                    url,
                    fileName,
                    response,
                    dataArray,
                    dataBodyString)
                )
            }

        } catch (e: Exception) {
            // If the deferred has already resolved, for example when writeLogs threw after
            // resolve, it is not rejected again. Either way the exception is logged.
            if (!deferred.promise.isDone()) deferred.reject(response)
            utilsClass.doAsync(task = PromiseExceptionLog(activityFragment,
                url,
                fileName,
                response,
                dataArray,
                dataBodyString,
                e)
            )
        }
    }

}
