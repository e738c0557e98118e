/*
 * Lists a field's choices as check boxes, filtered by a search box, and keeps the chosen ids in
 * selectedIDs. Every change also records the choice's label in the field and redraws its chips.
 * The properties must be set before the view is created, because onCreateView and show read them.
 */
package Fields

import Utils.NFeedFieldTypeEnum
import Utils.onText
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.infosysta.mobile.mfjsdp.netcadsupportx.R

/** A list of a field's choices (one for TableSingleSelect, several otherwise) that writes field.selectedIDs. */
open class NFeedChoiceFragment : Fragment() {
    var type = NFeedFieldTypeEnum.MultiSelect
    var title = ""
    var labels: List<String> = ArrayList()
    var ids: List<String> = ArrayList()
    var selectedIDs = ArrayList<String>()
    var field: MultiSelectField? = null
    /**
     * NFeedTableFields overrides this to false, which hides the search box.
     */
    open val searchable = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.search_list, container, false).apply {
            findViewById<TextView>(R.id.tv_searchTitle).text = title
            val search = findViewById<EditText>(R.id.et_search)
            search.visibility = if (searchable) View.VISIBLE else View.GONE
            search.onText { show(this, it) }
            show(this, "")
        }

    /**
     * Rebuilds every row on each query, matching labels by case-insensitive contains, so an empty
     * query shows all of them. Because labels and ids are parallel, row i uses ids[i]. The checked
     * state is set before the listener is attached, so drawing a row does not call choose.
     */
    private fun show(root: View, query: String) {
        val rows = root.findViewById<LinearLayout>(R.id.ll_results)
        rows.removeAllViews()
        for (i in labels.indices.filter { labels[it].contains(query, true) }) rows.addView(CheckBox(context).apply {
            text = labels[i]
            isChecked = ids[i] in selectedIDs
            setOnCheckedChangeListener { _, on -> choose(ids[i], labels[i], on) }
        })
    }

    /**
     * Removing the id before adding it keeps each id in the list at most once. A TableSingleSelect
     * choice clears the other ids first and then pops this screen off the back stack.
     */
    private fun choose(id: String, label: String, on: Boolean) {
        val single = type == NFeedFieldTypeEnum.TableSingleSelect
        if (single) selectedIDs.clear()
        selectedIDs.remove(id)
        if (on) selectedIDs.add(id)
        field?.labels?.put(id, label)
        field?.refresh()
        if (single) parentFragmentManager.popBackStack()
    }
}
