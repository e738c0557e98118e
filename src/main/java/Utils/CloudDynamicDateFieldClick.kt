/*
 * Forwards a date field click straight to the shared fields.onClick handler.
 */
package Utils

class CloudDynamicDateFieldClick(val fields: ScreenFields) : () -> Unit {
    override fun invoke() {
        fields.onClick.invoke()
    }

}
