package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.app.Application

/** The signed-in session: the server's base URL, its kind, and the Authorization header. */
class GlobalVariableClass : Application() {
    var baseUrl: String? = null
    var isCloud: Boolean = false
    var userAuthentication: Pair<String, String> = "Authorization" to ""
}
