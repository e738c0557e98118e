package Utils

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.Response
import com.infosysta.mobile.mfjsdp.netcadsupportx.R
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class ShowErrorMessage(private val shownDialog: MaterialDialog,
                       private val context: Context,
                       private val response: Response) : Function1<AnkoAsyncContext<MaterialDialog>, Unit> {
    override fun invoke(asyncContext: AnkoAsyncContext<MaterialDialog>) {
        // Runs as a background task; the message is set on the main thread. Throws if getErrorData
        // returns null, because of the forced non-null.
        val errorText = UtilsClass.getErrorData(context, response, R.string.unableToConnect)!!
        asyncContext.uiThread { shownDialog.message(text = errorText) }
    }

}
