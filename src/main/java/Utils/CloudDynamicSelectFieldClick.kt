/*
 * Forwards a select field click straight to the shared fields.onClick handler.
 */
package Utils

class CloudDynamicSelectFieldClick(val fields: ScreenFields) : () -> Unit {
    override fun invoke() {
        fields.onClick.invoke()
    }
}
