/*
 * Background task that writes the log entry for a request whose handling threw an exception. The
 * async context is unused, and the caught exception goes along with the request details.
 */
package Utils

import androidx.fragment.app.FragmentActivity
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

internal class PromiseExceptionLog(private val activityFragment: FragmentActivity,
                          private val url: String,
                          private val fileName: String,
                          private val response: Response,
                          private val dataArray: ArrayList<Pair<String, Any>>,
                          private val dataBodyString: String,
                          private val e: Exception): Function1<AnkoAsyncContext<UtilsClass>, Unit> {
    override fun invoke(asyncContext: AnkoAsyncContext<UtilsClass>) {
        // The false flag and the extra exception argument set this apart from the error log. The
        // body is dataArray if it is non-empty, otherwise the raw string.
        UtilsClass.writeLogs(
            activityFragment,
            url,
            fileName,
            response,
            false,
            if(dataArray.isNotEmpty())
                dataArray
            else dataBodyString,
            e
        )
    }

}
