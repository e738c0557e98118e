/*
 * Holds one participant row's name, email and avatar views, looked up once by id so that binding
 * only fills them.
 */
package Adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.infosysta.mobile.mfjsdp.netcadsupportx.R

class PersonHolder(val mainView: View) : RecyclerView.ViewHolder(mainView) {
    val userName: TextView = mainView.findViewById(R.id.tv_personName)
    val userEmail: TextView = mainView.findViewById(R.id.tv_personEmail)
    val userAvatar: ImageView = mainView.findViewById(R.id.iv_personAvatar)
}
