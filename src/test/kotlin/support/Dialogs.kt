package support

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.R as MR
import org.robolectric.shadows.ShadowDialog

/** The items of the latest list dialog. */
fun latestListItems(): List<String> {
    val rows = ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(MR.id.md_recyclerview_content) ?: return emptyList()
    rows.measure(0, 0); rows.layout(0, 0, 1000, 4000)
    return (0 until rows.childCount).map { (rows.getChildAt(it).findViewById<TextView>(MR.id.md_title) ?: rows.getChildAt(it) as TextView).text.toString() }
}

/** Taps the item of the latest list dialog that reads [text]. */
fun chooseInLatestList(text: String) {
    val rows = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(MR.id.md_recyclerview_content)
    rows.getChildAt(latestListItems().indexOf(text)).performClick()
}

/** The message of the latest alert, once it has one. */
fun latestAlertMessage(): String {
    waitUntil("alert message") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(MR.id.md_text_message)?.text?.isNotEmpty() == true }
    return ShadowDialog.getLatestDialog().findViewById<TextView>(MR.id.md_text_message).text.toString()
}
