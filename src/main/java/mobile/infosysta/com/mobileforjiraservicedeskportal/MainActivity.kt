/*
 * Starts the app by finding a stored user or signing one in, then shows the request list. onCreate
 * hides the sign-in form and reads the user database off the UI thread; with no stored user the
 * form reappears, otherwise showRequests runs directly. signIn checks the server info endpoint
 * with the typed credentials, records whether the deployment is cloud, stores the user and then
 * calls showRequests. That method copies the url, the cloud flag and the Authorization pair into
 * the application-wide session before putting RequestFragment in the container.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Models.UserInfoModel
import Utils.AppDatabase
import Utils.UtilsClass
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.room.Room
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

/** The launcher: signs the user in (once; a stored user skips the form) and shows their requests. */
class MainActivity : AppCompatActivity() {
    /**
     * Room builds the DAO lazily on first access; the read in onCreate runs inside doAsync.
     */
    private val db by lazy {
        Room.databaseBuilder(this, AppDatabase::class.java, "user_info").build().userDao()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<View>(R.id.b_signIn).setOnClickListener { signIn() }
        // After a configuration change the fragment manager restores RequestFragment itself, so
        // the user lookup and the fragment replace are skipped.
        if (savedInstanceState != null) return
        findViewById<View>(R.id.ll_signIn).visibility = View.GONE
        doAsync {
            val user = db.getUser()
            uiThread {
                if (user == null) findViewById<View>(R.id.ll_signIn).visibility = View.VISIBLE
                else showRequests(user)
            }
        }
    }

    private fun signIn() {
        // Trailing slashes are trimmed so API paths can be appended, e.g. "host/jira/" becomes
        // "host/jira".
        val url = findViewById<EditText>(R.id.et_serverUrl).text.toString().trim().trimEnd('/')
        val name = findViewById<EditText>(R.id.et_userName).text.toString().trim()
        val password = findViewById<EditText>(R.id.et_password).text.toString()
        if (url.isEmpty() || name.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.fillAllFields, Toast.LENGTH_LONG).show()
            return
        }
        val user = UserInfoModel().apply {
            this.url = url
            userName = name
            this.password = password
        }
        UtilsClass(this).doPromise(this, mapOf(user.authentication), "MainActivity", "$url/rest/api/2/serverInfo", "GET",
            isLogin = true).success {
            // Only an exact "Cloud" deploymentType marks the user as cloud; any other value, or a
            // missing field, counts as server.
            user.isCloud = (it as JSONObject).optString("deploymentType") == "Cloud"
            db.insert(user)
            runOnUiThread { showRequests(user) }
        }.fail {
            runOnUiThread { UtilsClass(this).showDialog(this, it, "") }
        }
    }

    private fun showRequests(user: UserInfoModel) {
        (application as GlobalVariableClass).apply {
            baseUrl = user.url
            // Compared with true, so a null flag counts as false.
            isCloud = user.isCloud == true
            userAuthentication = user.authentication
        }
        findViewById<View>(R.id.ll_signIn).visibility = View.GONE
        supportFragmentManager.beginTransaction().replace(R.id.fl_container, RequestFragment()).commit()
    }
}
