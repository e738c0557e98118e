package Utils

import Models.UserInfoModel
import android.app.Activity
import com.afollestad.materialdialogs.MaterialDialog
import org.json.JSONArray
import org.json.JSONObject

/** Builds a create-request form. */
class ScreenFields(val activity: Activity?, val userInfoModel: UserInfoModel?, val onClick: () -> Unit) {
    var cloudDynamicFormsIsLoading = false
    var jwtString: String? = null
    var requestTypesID: String? = null
    var fieldsArray: JSONArray? = null

    fun getLabelText(data: JSONObject): String? = TODO("Create screen: dynamic cloud fields, nFeed fields, the rules dialog and creating a request with an attachment")

    fun getCloudDynamicField(property: JSONObject, metadata: JSONObject) {
        TODO("Create screen: dynamic cloud fields, nFeed fields, the rules dialog and creating a request with an attachment")
    }

    fun searchUsers(url: String, dialog: MaterialDialog, selectedID: Any, addChip: (String, String, String) -> Unit,
                    headers: Map<String, String>, responseType: String) {
        TODO("Create screen: dynamic cloud fields, nFeed fields, the rules dialog and creating a request with an attachment")
    }

    fun searchLabels(url: String, dialog: MaterialDialog, selectedID: ArrayList<String>, addChip: (String, JSONArray) -> Unit) {
        TODO("Create screen: dynamic cloud fields, nFeed fields, the rules dialog and creating a request with an attachment")
    }
}
