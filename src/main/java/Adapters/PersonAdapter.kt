/*
 * Shows a list of people as rows with a name, an email and an avatar, and passes a tapped person
 * to the given click callback. Binding picks an avatar address from the person's URL and the
 * account settings, tags the row with it and loads it through Picasso. When Picasso fails, the
 * error is logged. If the address has the same origin as the account URL, the image is fetched
 * again with the account's authentication on a background thread. The bitmap is set only if the
 * row still carries that tag.
 */
package Adapters

import Models.PersonModel
import Models.UserInfoModel
import Utils.HttpURLConnectionCustomClass
import Utils.LogFileClass
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.infosysta.mobile.mfjsdp.netcadsupportx.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.net.URL
import java.util.ArrayList
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread

class PersonAdapter(
    var context: Context?,
    var userInfoModel: UserInfoModel?,
    private var data: ArrayList<PersonModel>?,
    private var picasso: Picasso?,
    private val onItemClick: (PersonModel) -> Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Throws if data is null. The same holds for every later data!! read.
     */
    override fun getItemCount(): Int {
        return data!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonHolder {
        return PersonHolder(LayoutInflater.from(context).inflate(R.layout.person_token_adapter, parent, false))
    }

    /**
     * Binding needs a non-null userInfoModel, and its isCloud must be non-null unless an earlier
     * branch matches.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PersonHolder) {
            holder.userName.text = data!![position].userName
            holder.userEmail.text = data!![position].userEmail

            holder.mainView.setOnClickListener(
                View.OnClickListener { onItemClick(data!![position]) })

            // Pick the avatar URL to load; unknown hosts fall back to "no-image"
            val avatarUrl = if (data!![position].userAvatar.indexOf("xsmall") != -1) {
                // Every "xsmall" is replaced. For example, "…?size=xsmall&id=1" becomes
                // "…?size=xxxlarge&id=1&format=png".
                data!![position].userAvatar.replace("xsmall", "xxxlarge") + "&format=png"
            } else if (data!![position].userAvatar.indexOf(".atlassian.com") != -1 || data!![position].userAvatar.indexOf("insight") != -1) {
                data!![position].userAvatar
            } else if (userInfoModel!!.isCloud!! && (data!![position].userAvatar.indexOf("secure.gravatar.com") != -1
                        || data!![position].userAvatar.indexOf("avatar-management") != -1)) {
                // Only cloud accounts accept secure.gravatar.com and avatar-management addresses.
                data!![position].userAvatar
            } else if (userInfoModel!!.isCloud!! == false && data!![position].userAvatar.indexOf("www.gravatar.com") != -1) {
                data!![position].userAvatar
            } else if (data!![position].userAvatar.indexOf(userInfoModel!!.url!!) != -1) {
                // This is a plain substring check, so the account URL can appear anywhere in the
                // avatar address.
                data!![position].userAvatar
            } else {
                "no-image"
            }

            // The row remembers the avatar it shows, so a late retry doesn't land on a reused row.
            holder.userAvatar.tag = avatarUrl
            // The placeholder and the error image are the same default icon, so a failed load
            // keeps that icon unless the retry replaces it. A null picasso loads nothing and never
            // reaches the retry.
            picasso?.load(avatarUrl)?.fit()?.centerCrop()?.placeholder(R.drawable.user_default_icon)?.error(R.drawable.user_default_icon)
                ?.into(holder.userAvatar, object : Callback {
                    override fun onSuccess() {

                    }

                    override fun onError(e: Exception) {

                        // Needs a non-null context here.
                        val logFileClass = LogFileClass(context!!)
                        logFileClass.error("======> Person Adapter images Exception")
                        logFileClass.exception(e)
                        logFileClass.error("======> Person Adapter images Exception")

                        // Limits the authenticated retry to the account's own origin. "no-image"
                        // is not a valid URL, so it returns false and gets no retry.
                        if (!isSameOrigin(avatarUrl, userInfoModel?.url)) {
                            return
                        }
                        doAsync {
                            HttpURLConnectionCustomClass(URL(avatarUrl), userInfoModel!!.authentication) {
                                // The bitmap arrives off the main thread, so the view is updated
                                // through runOnUiThread, unless the row now shows another avatar.
                                context?.runOnUiThread {
                                    if (holder.userAvatar.tag == avatarUrl) holder.userAvatar.setImageBitmap(it)
                                }
                            }
                        }

                    }
                })

        }
    }

    /**
     * Ids follow positions, not the people in them.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private fun isSameOrigin(target: String, base: String?): Boolean {
        if (base == null) return false
        return try {
            val t = URL(target)
            val b = URL(base)
            val tPort = if (t.port == -1) t.defaultPort else t.port
            val bPort = if (b.port == -1) b.defaultPort else b.port
            t.protocol.equals(b.protocol, ignoreCase = true) &&
                    t.host.equals(b.host, ignoreCase = true) &&
                    tPort == bPort
        } catch (e: Exception) {
            false
        }
    }

}
