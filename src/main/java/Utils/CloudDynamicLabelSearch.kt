/*
 * Runs a label search for a picker dialog. The typed text is appended to the fixed base url, and
 * the dialog, selected IDs and chip callback go unchanged to searchLabels.
 */
package Utils

import com.afollestad.materialdialogs.MaterialDialog

import org.json.JSONArray

class CloudDynamicLabelSearch(val fields: ScreenFields, val url :String) : (String, MaterialDialog, ArrayList<String>, (String, JSONArray) -> Unit) -> Unit {
    override fun invoke(searchedText: String, dialog: MaterialDialog, selectedID: ArrayList<String>, addChip : (String, JSONArray) -> Unit) {
        fields.searchLabels(url+searchedText, dialog, selectedID, addChip)
    }

}
