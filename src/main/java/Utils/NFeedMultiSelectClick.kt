/*
 * Decides what a click on an NFeed multi-select field opens. After the shared onClick runs, the
 * field type, loaded items, autocomplete flag and loading state are checked in order. The result
 * is an autocomplete picker fragment, a table picker fragment or a toast. Ref holders are read at
 * click time, so later updates are seen.
 */
package Utils

import Fields.MultiSelectField
import Fields.NFeedAutoCompleteSelectField
import Fields.NFeedTableFields

import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.infosysta.mobile.mfjsdp.netcadsupportx.R

import kotlin.jvm.internal.Ref

import org.json.JSONObject

class NFeedMultiSelectClick (val fields: ScreenFields,
                             val nFeedFieldTypeEnum: NFeedFieldTypeEnum,
                             val field: Ref.ObjectRef<MultiSelectField>,
                             val isAutoComplete : Boolean,
                             val isLoadingData : Ref.BooleanRef,
                             val projectId : Int?,
                             val data : JSONObject,
                             val dataObject : Ref.ObjectRef<JSONObject?>
) : () -> Unit {
    override fun invoke() {

        // Runs on every click, before any branch, even when nothing opens.
        fields.onClick.invoke()

        // Loaded items on any type except TableSingleSelect always open the picker as MultiSelect.
        // projectId and fieldsArray must be non-null.
        if (nFeedFieldTypeEnum != NFeedFieldTypeEnum.TableSingleSelect && field.element!!.items!!.isNotEmpty() && isAutoComplete && !isLoadingData.element) {


            UtilsClass.fragmentTransactions(fields.activity!! as AppCompatActivity,
                    NFeedAutoCompleteSelectField.newInstance(
                            NFeedFieldTypeEnum.MultiSelect, field.element!!.items!!, field.element!!.itemsID!!,
                            field.element!!.selectedIDs, field.element, null, fields.jwtString, projectId!!, data, fields.requestTypesID, fields.fieldsArray!!
                    ))

        } else if (dataObject.element != null && isAutoComplete && nFeedFieldTypeEnum == NFeedFieldTypeEnum.TableMultiSelect && !isLoadingData.element) {

            // Reached with no items or TableSingleSelect. TableMultiSelect with table data opens
            // the table picker titled by the label text.
            UtilsClass.fragmentTransactions(fields.activity!! as AppCompatActivity,
                    NFeedTableFields.newInstance(
                            fields.getLabelText(data)!!, nFeedFieldTypeEnum, dataObject.element, field.element!!.itemsID!!,
                            field.element!!.selectedIDs, field.element
                    ))

        } else if (!isAutoComplete && !isLoadingData.element) {
            // Any non-autocomplete field that is not loading shows the no-items toast.
            Toast.makeText(fields.activity, fields.activity?.getString(R.string.noItemsYet), Toast.LENGTH_SHORT).show()
        } else if (isAutoComplete && !isLoadingData.element) {

            // Remaining autocomplete cases, such as TableSingleSelect, pass the field's real type.
            UtilsClass.fragmentTransactions(fields.activity!! as AppCompatActivity,
                    NFeedAutoCompleteSelectField.newInstance(
                            nFeedFieldTypeEnum, field.element!!.items!!, field.element!!.itemsID!!,
                            field.element!!.selectedIDs, field.element, null, fields.jwtString, projectId!!, data,
                            fields.requestTypesID,
                            fields.fieldsArray!!
                    ))

        } else if (isAutoComplete && isLoadingData.element) {
            // Autocomplete fields still loading get a loading toast; non-autocomplete fields that
            // are loading get no response.
            Toast.makeText(fields.activity, fields.activity?.getString(R.string.itemsAreLoading), Toast.LENGTH_SHORT).show()
        }
    }
}
