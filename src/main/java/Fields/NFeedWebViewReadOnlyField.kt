/*
 * Shows a read-only field as a label above its HTML in a WebView. Build it with newInstance,
 * because that sets the HTML, label and user that onViewCreated reads.
 */
package Fields

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass
import mobile.infosysta.com.mobileforjiraservicedeskportal.R

/** A read-only field's label and its HTML in a web view, links resolved against the server. */
class NFeedWebViewReadOnlyField : Fragment() {
    private var html = ""
    private var label = ""
    private var globalUser: GlobalVariableClass? = null

    companion object {
        fun newInstance(html: String, label: String, globalUser: GlobalVariableClass) = NFeedWebViewReadOnlyField().apply {
            this.html = html
            this.label = label
            this.globalUser = globalUser
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.nfeed_web_view_read_only_field, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.tv_webViewLabel).text = label
        // Using the server's base URL as the base lets relative links and images in the HTML
        // resolve against it; the content is read as UTF-8 text/html.
        view.findViewById<WebView>(R.id.wv_readOnlyField).loadDataWithBaseURL(globalUser?.baseUrl, html, "text/html", "UTF-8", null)
    }
}
