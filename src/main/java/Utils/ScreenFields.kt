/*
 * Builds a create-request form into a container from JSON field descriptions and records each
 * field as an Entry whose lambda reads its current value. buildFields turns fieldsArray into text
 * inputs, or into chip fields whose items load over the network. getCloudDynamicField builds chip
 * fields by fieldKind, each opening a list, search dialog or date picker when tapped. The chosen
 * values live in each field's selectedIDs, and the Entry lambdas turn them into the JSON shape of
 * that field. Network calls cast activity to FragmentActivity, so activity must be one.
 */
package Utils

import Fields.MultiSelectField
import Models.UserInfoModel
import android.app.Activity
import android.app.DatePickerDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.listItems
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.infosysta.mobile.mfjsdp.netcadsupportx.R
import java.util.Calendar
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Calls f with the whole text after every edit; the other two callbacks do nothing.
 */
fun EditText.onText(f: (String) -> Unit) = addTextChangedListener(object : TextWatcher {
    override fun afterTextChanged(s: Editable?) = f(s.toString())
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
})

/** Builds a create-request form into [container]. */
class ScreenFields(val activity: Activity?, val userInfoModel: UserInfoModel?, val container: ViewGroup, val onClick: () -> Unit) {
    var cloudDynamicFormsIsLoading = false
    var jwtString: String? = null
    var requestTypesID: String? = null
    var fieldsArray: JSONArray? = null
    var projectId: Int? = null

    /** A built field: its id, label, whether required, and its value (null while empty). */
    class Entry(val id: String, val label: String, val required: Boolean, val value: () -> Any?)
    // Filled in build order; calling an entry's value lambda gives that field's value at the
    // moment of the call.
    val entries = ArrayList<Entry>()

    // Uses "label" only when the JSON has no "name" key.
    fun getLabelText(data: JSONObject): String? = data.optString("name", data.optString("label"))

    /** Builds fieldsArray: nFeed fields as MultiSelectField (items loaded from [baseUrl]), the others as text inputs. */
    fun buildFields(baseUrl: String?, headers: Map<String, String>) {
        for (i in 0 until (fieldsArray?.length() ?: 0)) {
            val data = fieldsArray!!.getJSONObject(i)
            val id = data.optString("fieldId")
            val nFeed = data.optJSONObject("nFeed")
            // Fields without an nFeed object become text inputs tagged with their id, and empty
            // text reads as null.
            if (nFeed == null) {
                val input = EditText(activity).apply { hint = getLabelText(data); tag = id }
                container.addView(input)
                entries.add(Entry(id, getLabelText(data)!!, data.optBoolean("required")) { input.text.toString().ifEmpty { null } })
                continue
            }
            // The Ref holders are shared mutable cells, so the click handler and the later network
            // callback see the same field, loading flag and table data.
            val field = Ref.ObjectRef<MultiSelectField>().apply { element = MultiSelectField(activity!!, getLabelText(data)!!) }
            val isLoadingData = Ref.BooleanRef().apply { element = true }
            val dataObject = Ref.ObjectRef<JSONObject?>()
            // The nFeed type must be exactly one of the NFeedFieldTypeEnum names, because valueOf
            // throws otherwise.
            val click = NFeedMultiSelectClick(this, NFeedFieldTypeEnum.valueOf(nFeed.optString("type")), field,
                nFeed.optBoolean("autoComplete"), isLoadingData, projectId, data, dataObject)
            field.element.view.setOnClickListener { click() }
            container.addView(field.element.view)
            entries.add(Entry(id, getLabelText(data)!!, data.optBoolean("required")) { field.element.selectedIDs.takeIf { it.isNotEmpty() }?.let { JSONArray(it) } })
            // Items load in the background; until the callback runs, isLoadingData stays true and
            // the field's lists are empty, and a failed load clears the flag with the lists still
            // empty.
            UtilsClass(activity).doPromise(activity as FragmentActivity, headers, "ScreenFields", "$baseUrl/rest/nfeed/1.0/field/$id/items", "GET").success {
                val items = (it as JSONObject).optJSONArray("items")
                activity.runOnUiThread {
                    for (j in 0 until (items?.length() ?: 0)) items!!.getJSONObject(j).let { item ->
                        field.element.items!!.add(item.optString("label"))
                        field.element.itemsID!!.add(item.optString("id"))
                    }
                    // A response that has "rows" is kept whole as table data; otherwise dataObject
                    // is null.
                    dataObject.element = if (it.has("rows")) it else null
                    isLoadingData.element = false
                }
            }.fail { activity.runOnUiThread { isLoadingData.element = false } }
        }
    }

    /** Builds each fieldsFromProperty entry of the dynamic forms [property] by its fieldKind, with [metadata]'s create fields. */
    fun getCloudDynamicField(property: JSONObject, metadata: JSONObject) {
        // Takes the fields of the first issue type of the first project in the create metadata. If
        // any step is missing, each field gets an empty JSONObject and so has no allowed values.
        val meta = metadata.optJSONArray("projects")?.optJSONObject(0)?.optJSONArray("issuetypes")?.optJSONObject(0)?.optJSONObject("fields")
        val list = property.optJSONObject("value")?.optJSONArray("fieldsFromProperty") ?: JSONArray()
        // Views are built on the UI thread, so this can be called from a network callback.
        activity!!.runOnUiThread {
            for (i in 0 until list.length()) list.getJSONObject(i).let { dynamicField(it, meta?.optJSONObject(it.optString("key")) ?: JSONObject()) }
        }
    }

    // Builds one chip field for a supported fieldKind, with meta's allowedValues as its items; any
    // other kind adds no view and no Entry.
    private fun dynamicField(data: JSONObject, meta: JSONObject) {
        val kind = data.optString("fieldKind")
        if (kind !in listOf("select", "multiselect", "userpicker", "multiuserpicker", "labels", "cascadingselect", "date")) return
        val field = MultiSelectField(activity!!, getLabelText(data)!!)
        val allowed = meta.optJSONArray("allowedValues") ?: JSONArray()
        for (i in 0 until allowed.length()) allowed.getJSONObject(i).let { parent ->
            val children = parent.optJSONArray("children")
            // A cascading select offers only parent and child pairs: parent A with id 1 and child
            // B with id 2 give the item "A / B" with id "1:2". A parent is never offered by
            // itself.
            if (kind != "cascadingselect") field.items!!.add(parent.optString("value")).also { field.itemsID!!.add(parent.optString("id")) }
            else for (j in 0 until (children?.length() ?: 0)) children!!.getJSONObject(j).let {
                field.items!!.add(parent.optString("value") + " / " + it.optString("value"))
                field.itemsID!!.add(parent.optString("id") + ":" + it.optString("id"))
            }
        }
        // ids is the field's own selectedIDs list, so the chips, the dialogs and the Entry below
        // all share one state.
        val ids = field.selectedIDs
        // Only kinds starting with "multi", and labels, keep earlier choices; every other kind
        // holds one id. An id chosen again is stored once, its label is updated and the chips are
        // redrawn.
        val addChip = { id: String, label: String, _: String ->
            if (!kind.startsWith("multi") && kind != "labels") ids.clear()
            if (id !in ids) ids.add(id)
            field.labels[id] = label
            field.refresh()
        }
        // The single-choice list for select and cascading select: a tapped index maps back to the
        // id at the same position in itemsID.
        val choose = { MaterialDialog(activity).listItems(items = field.items!!) { _, i, text -> addChip(field.itemsID!![i], text.toString(), "") }.show() }
        field.view.tag = kind
        field.view.setOnClickListener {
            when (kind) {
                "select" -> CloudDynamicSelectFieldClick(this)().also { choose() }
                "cascadingselect" -> CloudDynamicCascadeFieldClick(this)().also { choose() }
                "multiselect" -> CloudDynamicMultiSelectFieldClick(this)().also {
                    // Pre-checks the rows of the ids already chosen, found by their index in
                    // itemsID. On confirm, ids is rebuilt from the checked rows only.
                    MaterialDialog(activity).listItemsMultiChoice(items = field.items!!, initialSelection = ids.map { field.itemsID!!.indexOf(it) }.toIntArray()) { _, chosen, _ ->
                        ids.clear()
                        chosen.forEach { addChip(field.itemsID!![it], field.items!![it], "") }
                        field.refresh()
                        CloudDynamicMultiSelectChipAdded(ids)
                    }.positiveButton(R.string.ok).show()
                }
                "userpicker" -> CloudDynamicUserFieldClick(this)().also { search { text, dialog -> CloudDynamicUserSearch(this, meta)(text, dialog, ids.firstOrNull().orEmpty(), addChip) } }
                "multiuserpicker" -> CloudDynamicMultiUserFieldClick(this)().also { search { text, dialog -> CloudDynamicMultiUserSearch(this, meta)(text, dialog, ids, addChip) } }
                "labels" -> CloudDynamicLabelFieldClick(this)().also {
                    // A label's text is used both as its id and as its shown text.
                    search { text, dialog -> CloudDynamicLabelSearch(this, meta.optString("autoCompleteUrl"))(text, dialog, ids) { label, _ -> addChip(label, label, "") } }
                }
                else -> CloudDynamicDateFieldClick(this)().also {
                    Calendar.getInstance().run {
                        // The picker's month starts at zero, hence m + 1: month index 2 and day 7
                        // become 03 and 07. Because date is a single-choice kind, the new value
                        // replaces any earlier one.
                        DatePickerDialog(activity, { _, y, m, d -> "%d-%02d-%02d".format(y, m + 1, d).let { addChip(it, it, "") } },
                            get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH)).show()
                    }
                }
            }
        }
        container.addView(field.view)
        // Keyed by the field's "key", the value is shaped by kind. Multiselect ids 1 and 2 give
        // [{"id":"1"},{"id":"2"}], and userpicker id u gives {"accountId":"u"}. Cascading id 1:2
        // gives {"id":"1","child":{"id":"2"}}, and a field with no choice reads null.
        entries.add(Entry(data.optString("key"), getLabelText(data)!!, data.optBoolean("required")) {
            if (ids.isEmpty()) null else when (kind) {
                "labels" -> JSONArray(ids)
                "date" -> ids[0]
                "cascadingselect" -> ids[0].split(":").let { JSONObject().put("id", it[0]).put("child", JSONObject().put("id", it[1])) }
                else -> ids.map { JSONObject().put(if ("user" in kind) "accountId" else "id", it) }.let { if (kind.startsWith("multi")) JSONArray(it) else it[0] }
            }
        })
    }

    /** A dialog with a search box; each change runs [run] with the text. */
    private fun search(run: (String, MaterialDialog) -> Unit) {
        // Reuses the search_list layout; the dialog is passed to run so that results can be drawn
        // into it.
        val dialog = MaterialDialog(activity!!).customView(R.layout.search_list)
        dialog.getCustomView().findViewById<EditText>(R.id.et_search).onText { run(it, dialog) }
        dialog.show()
    }

    /** Lists [rows] in a search dialog; tapping one runs its action and closes the dialog. */
    private fun showResults(dialog: MaterialDialog, rows: List<Pair<String, () -> Unit>>) = activity!!.runOnUiThread {
        // Each call clears the earlier rows, so the dialog shows whichever response arrived last.
        val list = dialog.getCustomView().findViewById<LinearLayout>(R.id.ll_results)
        list.removeAllViews()
        for ((text, action) in rows) list.addView(TextView(activity).apply {
            this.text = text
            setPadding(0, 16, 0, 16)
            setOnClickListener { action(); dialog.dismiss() }
        })
    }

    // Lists the users found at url who are not yet chosen; selectedID is either one id or a list
    // of ids. A tap hands the account id, display name and avatar URL to addChip.
    fun searchUsers(url: String, dialog: MaterialDialog, selectedID: Any, addChip: (String, String, String) -> Unit,
                    headers: Map<String, String>, responseType: String) {
        UtilsClass(activity).doPromise(activity as FragmentActivity, headers, "ScreenFields", url, "GET", responseType).success {
            val users = (it as JSONObject).optJSONArray("users") ?: JSONArray()
            showResults(dialog, (0 until users.length()).map { i -> users.getJSONObject(i) }
                .filter { u -> u.optString("accountId") !in ((selectedID as? List<*>) ?: listOf(selectedID)) }
                .map { u -> u.optString("displayName") to { addChip(u.optString("accountId"), u.optString("displayName"), u.optString("avatarUrl")) } })
        }
    }

    fun searchLabels(url: String, dialog: MaterialDialog, selectedID: ArrayList<String>, addChip: (String, JSONArray) -> Unit) {
        // Sends the stored user's credentials. Labels already chosen are left out, and a tap hands
        // the label together with the whole suggestion array to addChip.
        UtilsClass(activity).doPromise(activity as FragmentActivity, mapOf(userInfoModel!!.authentication), "ScreenFields", url, "GET").success {
            val suggestions = (it as JSONObject).optJSONArray("suggestions") ?: JSONArray()
            showResults(dialog, (0 until suggestions.length()).map { i -> suggestions.getJSONObject(i).optString("label") }
                .filter { label -> label !in selectedID }.map { label -> label to { addChip(label, suggestions) } })
        }
    }
}
