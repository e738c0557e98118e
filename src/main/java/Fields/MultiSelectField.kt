package Fields

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.flexbox.FlexboxLayout
import com.infosysta.mobile.mfjsdp.netcadsupportx.R

/** The form's multi-choice field: item labels and ids, the chosen ids, and its view (label + chips). */
class MultiSelectField(context: Context, label: String) {
    var items: ArrayList<String>? = ArrayList()
    var itemsID: ArrayList<String>? = ArrayList()
    var selectedIDs: ArrayList<String> = ArrayList()
    /** The shown text of each chosen id. */
    val labels = HashMap<String, String>()
    val view: View = LayoutInflater.from(context).inflate(R.layout.details_chip_container_layout, null).apply {
        findViewById<TextView>(R.id.tv_chipViewTitle).text = label
    }

    fun refresh() {
        val chips = view.findViewById<FlexboxLayout>(R.id.fbl_chipContainer)
        chips.removeAllViews()
        for (id in selectedIDs) chips.addView(LayoutInflater.from(view.context).inflate(R.layout.custum_chip_view, chips, false).apply {
            findViewById<TextView>(R.id.tv_label).text = labels[id] ?: id
        })
    }
}
