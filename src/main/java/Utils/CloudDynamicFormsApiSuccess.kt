/*
 * Handles a successful forms response by clearing the loading flag and building fields from the
 * response.
 */
package Utils

import org.json.JSONObject

class CloudDynamicFormsApiSuccess(val fields: ScreenFields) : (List<JSONObject>) -> Unit {
    override fun invoke(it : List<JSONObject>) {
        fields.cloudDynamicFormsIsLoading = false
        // The first two list entries are passed on, so a list shorter than two throws.
        fields.getCloudDynamicField(it[0], it[1])
    }

}
