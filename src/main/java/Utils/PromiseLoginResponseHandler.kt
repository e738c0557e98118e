/*
 * Fuel response callback that settles a Kovenant deferred for requests that may need to store
 * session cookies. On success it stores cookies if isLogin is set, resolves by responseType, then
 * writes the success log on the current thread. A Fuel error rejects with the error's response and
 * logs through PromiseLoginErrorLog on a background task. A thrown exception is logged through
 * PromiseLoginExceptionLog.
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

internal class PromiseLoginResponseHandler(private val isLogin: Boolean,
                                           private val utilsClass: UtilsClass,
                                           private val activityFragment: FragmentActivity,
                                           private val responseType: String,
                                           private val deferred: Deferred<Any, Response>,
                                           private val url: String,
                                           private val fileName: String,
                                           private val dataArray: ArrayList<Pair<String, Any>>,
                                           private val dataBodyString: String): Function3<Request, Response, Result<FuelJson, FuelError>, Unit> {

    /**
     * Called once per request with Fuel's result. A null fuelError means success, and then
     * fuelJson carries the parsed body.
     */
    override fun invoke(request: Request, response: Response, result: Result<FuelJson, FuelError>) {
        // An exception thrown before resolve, such as a forced non-null on obj() or array(), or by
        // storing the cookies, rejects the deferred with the response and is logged.
        try {
            val (fuelJson, fuelError) = result
            if (fuelError == null) {
                // Cookies are stored before the deferred resolves, so anything chained on the
                // promise runs after they are saved.
                if(isLogin) utilsClass.setCookies(activityFragment, response)
                // An unknown responseType matches no branch, so the deferred stays pending even
                // though the success log is still written. "content" resolves with the body text
                // itself.
                when(responseType){
                    "string"-> deferred.resolve(fuelJson!!)
                    "obj"-> deferred.resolve(fuelJson?.obj()!!)
                    "none"-> deferred.resolve(JSONObject())
                    "array" -> deferred.resolve(fuelJson?.array()!!)
                    "content" -> deferred.resolve(fuelJson!!.content)
                }
                UtilsClass.writeLogs(
                    activityFragment,
                    url,
                    fileName,
                    response
                )
            } else {
                // On an error, the rejection carries the response attached to the FuelError, not
                // the callback's response argument.
                deferred.reject(fuelError.response)
                utilsClass.doAsync(task = PromiseLoginErrorLog(activityFragment,
                    url,
                    fileName,
                    response,
                    dataArray,
                    dataBodyString)
                )
            }

        } catch (e: Exception) {
            // The isDone check stops a deferred that was already resolved from also being
            // rejected, for example when writeLogs throws after resolve.
            if (!deferred.promise.isDone()) deferred.reject(response)
            utilsClass.doAsync(task = PromiseLoginExceptionLog(activityFragment,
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
