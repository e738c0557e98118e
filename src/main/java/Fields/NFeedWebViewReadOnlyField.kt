package Fields

import androidx.fragment.app.Fragment
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass

class NFeedWebViewReadOnlyField : Fragment() {
    companion object {
        fun newInstance(html: String, label: String, globalUser: GlobalVariableClass): NFeedWebViewReadOnlyField =
            TODO("Request details: opening a request shows its details tab, and participants and organizations can be removed")
    }
}
