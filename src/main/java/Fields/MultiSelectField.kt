package Fields

/** The form's multi-choice field: item labels and ids, the chosen ids, and its view. */
class MultiSelectField {
    var items: ArrayList<String>? = ArrayList()
    var itemsID: ArrayList<String>? = ArrayList()
    var selectedIDs: ArrayList<String> = ArrayList()
}
