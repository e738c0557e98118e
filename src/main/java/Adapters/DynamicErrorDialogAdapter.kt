/*
 * Shows each (text, broken) pair as a plain text row in a RecyclerView, coloured ruleBroken or
 * ruleMet by its flag; rows read the list by position each time they are bound.
 */
package Adapters

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.infosysta.mobile.mfjsdp.netcadsupportx.R

/** Rows of the dynamic rules dialog: each text coloured by whether its rule is broken. */
class DynamicErrorDialogAdapter(private val context: Context,
                                private val items: ArrayList<Pair<String, Boolean>>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each row is a bare TextView built in code with 8 pixels of top and bottom padding, so there
     * is one view type and no row layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(TextView(context).apply { setPadding(0, 8, 0, 8) }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (text, broken) = items[position]
        (holder.itemView as TextView).apply {
            this.text = text
            setTextColor(context.getColor(if (broken) R.color.ruleBroken else R.color.ruleMet))
        }
    }

    override fun getItemCount() = items.size
}
