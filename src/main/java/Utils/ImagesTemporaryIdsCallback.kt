/*
 * Resolves a JSONObject deferred with a Fuel response body read as an object, and logs success on
 * the calling thread. A Fuel error rejects with the error's response and hands logging to an
 * ImagesTemporaryIdsFailure task through uc.doAsync. An exception while settling rejects with the
 * raw response if the deferred is still pending, hides the loading indicator and runs an
 * ImagesTemporaryIdsException task with the exception.
 */
package Utils

import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.result.Result
import com.wang.avi.AVLoadingIndicatorView

import nl.komponents.kovenant.Deferred

import org.jetbrains.anko.doAsync
import org.json.JSONObject

import Utils.UtilsClass.Companion.writeLogs

internal class ImagesTemporaryIdsCallback(private val deferred: Deferred<JSONObject, Response>, private val activity: AppCompatActivity, private val url: String, private val fileName: String, private val uc: UtilsClass, private val pbIndicator: AVLoadingIndicatorView) : (Request, Response, Result<FuelJson, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<FuelJson, FuelError>) {
        try {
            val(json, err) = result
            if (err == null) {
                // A null body or a non-object body throws here, and the catch rejects the deferred.
                deferred.resolve(json!!.obj())
                // Logging happens only after resolve, so a throw from writeLogs leaves the
                // resolved value in place.
                writeLogs(activity, url, fileName, response)
            } else {
                deferred.reject(err.response)
                // The failure task receives the request as well as the response.
                uc.doAsync(task = ImagesTemporaryIdsFailure(activity, url, fileName, response, request))
            }
        } catch (e: Exception) {
            // Only the exception path hides the indicator, on the main thread. Success and failure
            // leave it unchanged.
            if (!deferred.promise.isDone()) deferred.reject(response)
            activity.runOnUiThread { pbIndicator.visibility = View.GONE }
            uc.doAsync(task = ImagesTemporaryIdsException(activity, url, fileName, response, request, e))
        }
    }
}
