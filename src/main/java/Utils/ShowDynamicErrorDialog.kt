/*
 * Shows a rounded Material dialog whose scrollable custom view holds a RecyclerView of error
 * entries. Each entry pairs a message with a flag, and both are handed to
 * DynamicErrorDialogAdapter.
 */
package Utils

import Adapters.DynamicErrorDialogAdapter
import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.infosysta.mobile.mfjsdp.netcadsupportx.R

internal class ShowDynamicErrorDialog(private val context: Context,
private val errorMessagesForDialog: ArrayList<Pair<String, Boolean>>
): Function1<Context,Unit> {
    /**
     * The context that runOnUiThread hands in is ignored, and the constructor's context builds both the dialog and the list.
     */
    override fun invoke(uiThreadContext: Context) {
        val dialog = MaterialDialog(context).cornerRadius(10F)
        dialog.customView(R.layout.dynamic_rules_error_dialog, scrollable = true, noVerticalPadding = true)
        // The dialog is shown before the RecyclerView is looked up in the custom view that was
        // attached on the line above.
        dialog.show()
        val errorList = dialog.getCustomView().findViewById<RecyclerView>(R.id.rv_dynamicError)
        // The layout animation is scheduled before the layout manager and adapter are set, so the
        // first layout of the rows runs it.
        errorList.scheduleLayoutAnimation()
        errorList.layoutManager = LinearLayoutManager(context)
        errorList.adapter = DynamicErrorDialogAdapter(context,errorMessagesForDialog)
    }
}
