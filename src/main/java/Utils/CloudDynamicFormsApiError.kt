/*
 * Logs a failed cloud dynamic forms request and clears the loading flag, so loading is marked
 * finished.
 */
package Utils

class CloudDynamicFormsApiError(val fields: ScreenFields) : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        LogFileClass(fields.activity).error("======> getCloudDynamic Exception: ${it}")
        fields.cloudDynamicFormsIsLoading = false
    }

}
