package Fields

import Utils.NFeedFieldTypeEnum
import androidx.fragment.app.Fragment
import org.json.JSONArray
import org.json.JSONObject

class NFeedAutoCompleteSelectField : Fragment() {
    companion object {
        fun newInstance(type: NFeedFieldTypeEnum, items: ArrayList<String>, itemsID: ArrayList<String>,
                        selectedIDs: ArrayList<String>, field: MultiSelectField?, parent: Fragment?, jwtString: String?,
                        projectId: Int, data: JSONObject, requestTypesID: String?, fieldsArray: JSONArray): NFeedAutoCompleteSelectField =
            TODO("Create screen: dynamic cloud fields, nFeed fields, the rules dialog and creating a request with an attachment")
    }
}
