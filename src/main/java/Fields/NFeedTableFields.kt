package Fields

import Utils.NFeedFieldTypeEnum
import androidx.fragment.app.Fragment
import org.json.JSONObject

class NFeedTableFields : Fragment() {
    companion object {
        fun newInstance(label: String, type: NFeedFieldTypeEnum, dataObject: JSONObject?, itemsID: ArrayList<String>,
                        selectedIDs: ArrayList<String>, field: MultiSelectField?): NFeedTableFields =
            TODO("Create screen: dynamic cloud fields, nFeed fields, the rules dialog and creating a request with an attachment")
    }
}
