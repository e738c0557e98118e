/*
 * The nFeed field kinds; ScreenFields maps type strings to them by exact name.
 */
package Utils

enum class NFeedFieldTypeEnum { MultiSelect, TableSingleSelect, TableMultiSelect }
