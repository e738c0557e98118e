/*
 * Opens the shared choice list for an autocomplete field with its search box shown, since it keeps
 * the base class's searchable default.
 */
package Fields

import Utils.NFeedFieldTypeEnum
import androidx.fragment.app.Fragment
import org.json.JSONArray
import org.json.JSONObject

/** The field's items with a search box that filters them. */
class NFeedAutoCompleteSelectField : NFeedChoiceFragment() {
    companion object {
        /**
         * The title is the field's "name"; items and itemsID must be parallel lists, and
         * selectedIDs is stored as the same list object, so choices change the caller's list.
         */
        fun newInstance(type: NFeedFieldTypeEnum, items: ArrayList<String>, itemsID: ArrayList<String>,
                        selectedIDs: ArrayList<String>, field: MultiSelectField?, parent: Fragment?, jwtString: String?,
                        projectId: Int, data: JSONObject, requestTypesID: String?, fieldsArray: JSONArray): NFeedAutoCompleteSelectField =
            NFeedAutoCompleteSelectField().also {
                it.type = type
                it.title = data.optString("name")
                it.labels = items
                it.ids = itemsID
                it.selectedIDs = selectedIDs
                it.field = field
            }
    }
}
