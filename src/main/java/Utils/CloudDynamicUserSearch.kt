/*
 * Runs a single-user search. It is like the multi-user version, but the current selection is one
 * ID string rather than a list.
 */
package Utils

import com.afollestad.materialdialogs.MaterialDialog

import org.json.JSONObject

class CloudDynamicUserSearch(val fields: ScreenFields, val dynamicFields: JSONObject) : (String, MaterialDialog, String, (String, String, String) -> Unit) -> Unit {
    override fun invoke(searchedText: String, dialog: MaterialDialog, selectedID: String, addChip : (String, String, String) -> Unit) {
        // The typed text is appended directly to the field's autoCompleteUrl.
        val autoCompleteUrl = dynamicFields.optString("autoCompleteUrl") + searchedText

        // userInfoModel must be non-null here; the headers carry its authentication pair plus a
        // JSON content type.
        fields.searchUsers(
                autoCompleteUrl,
                dialog,
                selectedID,
                addChip,
                mapOf(fields.userInfoModel!!.authentication, "Content-Type" to "application/json"),
                "obj"
        )
    }
}
