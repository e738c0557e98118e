/*
 * Background task that logs a failed login-flow request. Its body is the same as PromiseErrorLog,
 * and the async context is unused.
 */
package Utils

import androidx.fragment.app.FragmentActivity
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

internal class PromiseLoginErrorLog(private val activityFragment: FragmentActivity,
                           private val url: String,
                           private val fileName: String,
                           private val response: Response,
                           private val dataArray: ArrayList<Pair<String, Any>>,
                           private val dataBodyString: String): Function1<AnkoAsyncContext<UtilsClass>, Unit> {
    override fun invoke(asyncContext: AnkoAsyncContext<UtilsClass>) {
        // The true flag marks the error case. A non-empty dataArray is logged in place of
        // dataBodyString, and the string is used only when the list is empty.
        UtilsClass.writeLogs(
            activityFragment,
            url,
            fileName,
            response,
            true,
            if(dataArray.isNotEmpty())
                dataArray
            else dataBodyString
        )
    }

}
