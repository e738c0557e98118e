/*
 * Chip-added callback for multi-select fields; it receives the selection list and takes no action.
 */
package Utils

object CloudDynamicMultiSelectChipAdded : (ArrayList<String>) -> Unit {
    override fun invoke(it: ArrayList<String>) {
    }
}
