package mobile.infosysta.com.mobileforjiraservicedeskportal

import CustomComponent.CustomRecyclerView
import Utils.UtilsClass
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.wang.avi.AVLoadingIndicatorView
import org.json.JSONObject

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
    private val requests = ArrayList<JSONObject>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.request_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.tv_status).text = resources.getStringArray(R.array.statusDialogItems)[1]
        view.findViewById<CustomRecyclerView>(R.id.rv_recyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = RequestsAdapter()
        }
        view.findViewById<View>(R.id.b_createRequest).setOnClickListener { CreateScreenFragment.chooseRequestType(requireActivity()) }
        getRequests()
    }

    fun populateFilterArrayLists() {
        TODO("Requests list filters: status, requester, service desk and request type reload the list")
    }

    fun clearValues() {
        requests.clear()
        view?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.adapter?.notifyDataSetChanged()
    }

    /** Loads the requests that match the current filters. */
    fun getRequests() {
        val globalUser = requireActivity().application as GlobalVariableClass
        val parameters = arrayListOf<Pair<String, Any?>>(
            "requestStatus" to when (status) { "open" -> "OPEN_REQUESTS"; "closed" -> "CLOSED_REQUESTS"; else -> "ALL_REQUESTS" },
            "requestOwnership" to when (requester) {
                "" -> "OWNED_REQUESTS"
                "all" -> "ALL_REQUESTS"
                "APPROVER" -> "APPROVER"
                else -> "ORGANIZATION"
            })
        if (requester == "APPROVER" && approvalsRequesterItem == "myPending") parameters.add("approvalStatus" to "MY_PENDING_APPROVAL")
        if (requester !in listOf("", "all", "APPROVER")) parameters.add("organizationId" to requester)
        if (portalId != 0) {
            parameters.add("serviceDeskId" to portalId)
            if (requestTypeId != 0) parameters.add("requestTypeId" to requestTypeId)
        }
        val activity = requireActivity()
        UtilsClass(activity).doPromise(activity, mapOf(globalUser.userAuthentication, "X-ExperimentalApi" to "opt-in"),
            "RequestFragment", "${globalUser.baseUrl}/rest/servicedeskapi/request", "GET", "obj", parameters).success {
            val values = (it as JSONObject).optJSONArray("values")
            activity.runOnUiThread {
                requests.clear()
                for (i in 0 until (values?.length() ?: 0)) requests.add(values!!.getJSONObject(i))
                view?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.adapter?.notifyDataSetChanged()
                view?.findViewById<AVLoadingIndicatorView>(R.id.pb_requestIndicator)?.visibility = View.GONE
            }
        }.fail {
            activity.runOnUiThread {
                view?.findViewById<AVLoadingIndicatorView>(R.id.pb_requestIndicator)?.visibility = View.GONE
                UtilsClass(activity).showDialog(activity, it, "")
            }
        }
    }

    private inner class RequestsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.request_row, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val request = requests[position]
            holder.itemView.findViewById<TextView>(R.id.tv_requestKey).text = request.optString("issueKey")
            holder.itemView.findViewById<TextView>(R.id.tv_requestSummary).text =
                request.optJSONArray("requestFieldValues")?.optJSONObject(0)?.optString("value")
            holder.itemView.findViewById<TextView>(R.id.tv_requestStatus).text =
                request.optJSONObject("currentStatus")?.optString("status")
        }

        override fun getItemCount() = requests.size
    }
}
