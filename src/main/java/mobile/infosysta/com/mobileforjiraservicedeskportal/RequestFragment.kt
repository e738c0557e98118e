package mobile.infosysta.com.mobileforjiraservicedeskportal

import androidx.fragment.app.Fragment

/** The requests list with its filters. */
class RequestFragment : Fragment() {
    var status: String = "open"
    var requester: String = ""
    var portalId: Int = 0
    var requestTypeId: Int = 0
    var approvalsRequesterItem: String = ""
    val dataRequestTypeServiceDesk = ArrayList<Any>()
    val requesterDialogItem = ArrayList<Any>()
    val titleHeaderRequestDialogItems = ArrayList<Any>()

    fun populateFilterArrayLists() {
        TODO("Requests list filters: status, requester, service desk and request type reload the list")
    }

    fun clearValues() {
        TODO("Start and sign in: MainActivity signs a user in against the Jira stand-in and shows their requests")
    }

    fun getRequests() {
        TODO("Start and sign in: MainActivity signs a user in against the Jira stand-in and shows their requests")
    }
}
