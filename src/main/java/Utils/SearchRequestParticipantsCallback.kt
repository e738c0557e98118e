/*
 * Handles a failed participant search on the UI thread. It runs onFinish, cancels the given dialog
 * and shows a rounded alert whose message is fetched through getErrorData in the background.
 */
package Utils

import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.Response
import com.infosysta.mobile.mfjsdp.netcadsupportx.R

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import Utils.UtilsClass.Companion.getErrorData

internal class SearchRequestParticipantsCallback (private val uc: UtilsClass, private val onFinish: () -> Unit, private val dialog: MaterialDialog) : (Response) -> Unit {

    override fun invoke(response: Response) {
        uc.context.runOnUiThread {
            onFinish()
            dialog.cancel()
            MaterialDialog(uc.context).apply {
                cornerRadius(literalDp = 10f)
                title(R.string.alert)
                // The alert is shown before its message exists, and uiThread sets the text once
                // getErrorData returns.
                doAsync {
                    val errorText = getErrorData(
                        context,
                        response,
                        R.string.unableToConnect
                    )
                    uiThread { message(text = errorText) }
                }
                positiveButton(R.string.ok)
            }.show()
        }
    }

}
