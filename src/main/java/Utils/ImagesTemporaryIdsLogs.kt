/*
 * Two background tasks, run with a UtilsClass receiver, that log the outcome of an attachment
 * upload through UtilsClass.writeLogs.
 */
package Utils

import androidx.appcompat.app.AppCompatActivity
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

internal class ImagesTemporaryIdsFailure(private val activity: AppCompatActivity,
                                         private val url: String,
                                         private val fileName: String,
                                         private val response: Response,
                                         private val request: Request) : (AnkoAsyncContext<UtilsClass>) -> Unit {
    /**
     * Logs the failed response, with the request's text, as an error entry.
     */
    override fun invoke(asyncContext: AnkoAsyncContext<UtilsClass>) {
        UtilsClass.writeLogs(activity, url, fileName, response, true, request.toString())
    }
}

internal class ImagesTemporaryIdsException(private val activity: AppCompatActivity,
                                           private val url: String,
                                           private val fileName: String,
                                           private val response: Response,
                                           private val request: Request,
                                           private val e: Exception) : (AnkoAsyncContext<UtilsClass>) -> Unit {
    /**
     * isError is false here, but the exception still makes writeLogs write an error entry and then
     * its stack trace.
     */
    override fun invoke(asyncContext: AnkoAsyncContext<UtilsClass>) {
        UtilsClass.writeLogs(activity, url, fileName, response, false, request.toString(), e)
    }
}
