/*
 * Shows table data as text rows that can be checked, one or several by type, with no search box.
 */
package Fields

import Utils.NFeedFieldTypeEnum
import org.json.JSONObject

/** The field's data as rows of columns. */
class NFeedTableFields : NFeedChoiceFragment() {
    override val searchable = false

    companion object {
        /**
         * JSONArray.join quotes strings, so the quotes are stripped: columns ["Name","Size"] give
         * the title line Name | Size. Each row's values make its label and its "id" makes its key;
         * with no rows the list is empty.
         */
        fun newInstance(label: String, type: NFeedFieldTypeEnum, dataObject: JSONObject?, itemsID: ArrayList<String>,
                        selectedIDs: ArrayList<String>, field: MultiSelectField?): NFeedTableFields = NFeedTableFields().also {
            val rows = dataObject?.optJSONArray("rows")
            val cells = (0 until (rows?.length() ?: 0)).map { i -> rows!!.getJSONObject(i) }
            it.type = type
            it.title = label + "\n" + dataObject?.optJSONArray("columns")?.join(" | ")?.replace("\"", "")
            it.labels = cells.map { row -> row.optJSONArray("values")?.join(" | ")?.replace("\"", "").orEmpty() }
            it.ids = cells.map { row -> row.optString("id") }
            it.selectedIDs = selectedIDs
            it.field = field
        }
    }
}
