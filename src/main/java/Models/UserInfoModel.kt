package Models

import android.util.Base64
import androidx.room.Entity
import androidx.room.PrimaryKey

/** The signed-in user, kept by Room. */
@Entity(tableName = "user_info")
class UserInfoModel {
    @PrimaryKey
    var id: Int = 0
    var url: String? = null
    var isCloud: Boolean? = null
    var userName: String? = null
    var password: String? = null

    /** The Basic Authorization header for these credentials. */
    val authentication: Pair<String, String>
        get() = "Authorization" to "Basic " + Base64.encodeToString("$userName:$password".toByteArray(), Base64.NO_WRAP)

    fun clearValues() {
        url = null
        isCloud = null
        userName = null
        password = null
    }
}
