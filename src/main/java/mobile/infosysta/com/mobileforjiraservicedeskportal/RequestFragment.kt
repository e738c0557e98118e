/*
 * Lists the user's requests and filters them by status, requester, and service desk or request
 * type. onViewCreated sets up the list, wires the three filter dialogs, starts loading the filter
 * choices and fetches the requests. The public filter fields are read by getRequests, which maps
 * them to query parameters, and the dialogs pass this fragment to the action objects they call.
 * After a new request is created, CreateScreenFragment calls clearValues and then getRequests.
 * Tapping a row opens RequestDetailsActivity with that row's key and desk id.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import CustomComponent.CustomRecyclerView
import Utils.UtilsClass
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.wang.avi.AVLoadingIndicatorView
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/** The requests list with its filters. */
class RequestFragment : Fragment() {
    /**
     * "open" and "closed" map to their requestStatus values; any other value asks for all
     * requests.
     */
    var status: String = "open"
    /**
     * Empty means owned requests, "all" means any requester, "APPROVER" means approvals, and any
     * other value is sent as an organization id.
     */
    var requester: String = ""
    /**
     * 0 means no service desk filter; requestTypeId is only sent when this is non-zero.
     */
    var portalId: Int = 0
    var requestTypeId: Int = 0
    /**
     * Only "myPending" together with requester "APPROVER" adds the pending approval filter.
     */
    var approvalsRequesterItem: String = ""
    /** Each service desk (no serviceDeskId key) followed by its request types (with one). */
    val dataRequestTypeServiceDesk = ArrayList<JSONObject>()
    /** The requester choices: label and organization id ("" for the three fixed ones). */
    val requesterDialogItem = ArrayList<Pair<String, String>>()
    /** The header title each requester choice sets. */
    val titleHeaderRequestDialogItems = ArrayList<String>()
    /**
     * Backs RequestsAdapter; it is changed in place, so the adapter always reads this same list.
     */
    private val requests = ArrayList<JSONObject>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.request_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The status label starts at entry 1 of the status array.
        view.findViewById<TextView>(R.id.tv_status).text = resources.getStringArray(R.array.statusDialogItems)[1]
        view.findViewById<CustomRecyclerView>(R.id.rv_recyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = RequestsAdapter()
        }
        openFilterDialogs(view)
        populateFilterArrayLists()
        view.findViewById<View>(R.id.b_createRequest).setOnClickListener { CreateScreenFragment.chooseRequestType(requireActivity()) }
        getRequests()
    }

    private fun openFilterDialogs(view: View) {
        // One holder shared by the requester and desk dialogs, so the action objects can reach
        // whichever of those dialogs was shown last.
        val dialogRef = Ref.ObjectRef<MaterialDialog?>()
        view.findViewById<View>(R.id.mp_openStatusDialog).setOnClickListener {
            MaterialDialog(requireContext()).show { listItems(R.array.statusDialogItems, selection = OpenStatusAction(this@RequestFragment)) }
        }
        view.findViewById<View>(R.id.tv_requester).setOnClickListener {
            dialogRef.element = MaterialDialog(requireContext()).show {
                // The picked index selects from both lists, which requesters() keeps at the same
                // length and order.
                listItems(items = requesterDialogItem.map { it.first }) { _, i, _ ->
                    RequestTypeAction(this@RequestFragment, dialogRef)(i.toString(), titleHeaderRequestDialogItems[i], requesterDialogItem[i].second)
                }
            }
        }
        view.findViewById<View>(R.id.tv_requestTypeServiceDesk).setOnClickListener {
            dialogRef.element = MaterialDialog(requireContext()).show {
                // Desks show their projectName; request types have none, so they show their name
                // indented by three spaces.
                listItems(items = dataRequestTypeServiceDesk.map { it.optString("projectName", "   " + it.optString("name")) }) { _, i, _ ->
                    val item = dataRequestTypeServiceDesk[i]
                    // Items with serviceDeskId are request types and the rest are desks; the
                    // any-type entry has id "0" and no serviceDeskId, so it takes the desk branch.
                    if (item.has("serviceDeskId")) ServiceRequestTypeAction(this@RequestFragment, dialogRef)(item.getInt("id"), item.getString("name"), item.getInt("serviceDeskId"))
                    else ServiceRequestAction(this@RequestFragment, dialogRef)(item.getString("id"), item.getString("projectName"), i.toString())
                }
            }
        }
    }

    /** Fills the requester choices and the service desks with their request types from the server. */
    fun populateFilterArrayLists() {
        val activity = requireActivity()
        val globalUser = activity.application as GlobalVariableClass
        // The three fixed choices carry an empty organization id.
        val fixed = listOf(R.string.waitingForApprovals, R.string.createdByMe, R.string.createdByAnyOne).map { getString(it) to "" }
        val anyType = JSONObject().put("id", "0").put("projectName", getString(R.string.anyRequestType))
        // done runs on the UI thread with the parsed items, or with an empty list when "values" is
        // missing.
        fun load(path: String, done: (List<JSONObject>) -> Unit) {
            UtilsClass(activity).doPromise(activity, mapOf(globalUser.userAuthentication, "X-ExperimentalApi" to "opt-in"), "RequestFragment",
                "${globalUser.baseUrl}/rest/servicedeskapi/$path", "GET").success {
                val values = (it as JSONObject).optJSONArray("values")
                val list = (0 until (values?.length() ?: 0)).map { i -> values!!.getJSONObject(i) }
                activity.runOnUiThread { done(list) }
            }
        }
        // Rewrites both lists together so their indexes stay aligned; the header titles are the
        // labels themselves.
        fun requesters(choices: List<Pair<String, String>>) {
            requesterDialogItem.clear()
            titleHeaderRequestDialogItems.clear()
            requesterDialogItem.addAll(choices)
            titleHeaderRequestDialogItems.addAll(choices.map { it.first })
        }
        requesters(fixed)
        // Organizations follow the fixed choices, e.g. one organization gives four choices, the
        // last carrying its id.
        load("organization") { orgs -> requesters(fixed + orgs.map { it.getString("name") to it.getString("id") }) }
        load("servicedesk") { desks ->
            val types = arrayOfNulls<List<JSONObject>>(desks.size)
            desks.forEachIndexed { i, desk ->
                load("servicedesk/${desk.getString("id")}/requesttype") {
                    types[i] = it
                    // The flat list is rebuilt only once every desk has answered, in desk order:
                    // the any-type entry, then each desk followed by its types; with no desks no
                    // inner load runs and the list is never filled.
                    if (types.all { t -> t != null }) {
                        dataRequestTypeServiceDesk.clear()
                        dataRequestTypeServiceDesk.add(anyType)
                        desks.forEachIndexed { j, d -> dataRequestTypeServiceDesk.add(d); dataRequestTypeServiceDesk.addAll(types[j]!!) }
                    }
                }
            }
        }
    }

    /**
     * Empties the list and redraws it; a later getRequests refills it.
     */
    fun clearValues() {
        requests.clear()
        view?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.adapter?.notifyDataSetChanged()
    }

    /** Loads the requests that match the current filters. */
    fun getRequests() {
        val globalUser = requireActivity().application as GlobalVariableClass
        // E.g. status "closed" with requester "" gives CLOSED_REQUESTS and OWNED_REQUESTS, while
        // requester "7" gives ORGANIZATION plus organizationId "7".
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
        // The same experimental-API header as the filter loads is sent here.
        UtilsClass(activity).doPromise(activity, mapOf(globalUser.userAuthentication, "X-ExperimentalApi" to "opt-in"),
            "RequestFragment", "${globalUser.baseUrl}/rest/servicedeskapi/request", "GET", "obj", parameters).success {
            val values = (it as JSONObject).optJSONArray("values")
            activity.runOnUiThread {
                // Clearing and refilling happen in one UI-thread block, so the adapter is only
                // notified once the list is refilled.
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
            holder.itemView.setOnClickListener {
                // Opens the details by class name, with the two String extras
                // RequestDetailsActivity reads.
                startActivity(Intent().setClassName(requireContext(), "mobile.infosysta.com.mobileforjiraservicedeskportal.RequestDetailsActivity")
                    .putExtra("issueKey", request.optString("issueKey")).putExtra("portalId", request.optString("serviceDeskId")))
            }
            holder.itemView.findViewById<TextView>(R.id.tv_requestKey).text = request.optString("issueKey")
            // The summary is the value of the first requestFieldValues entry; a missing array
            // leaves the text empty.
            holder.itemView.findViewById<TextView>(R.id.tv_requestSummary).text =
                request.optJSONArray("requestFieldValues")?.optJSONObject(0)?.optString("value")
            holder.itemView.findViewById<TextView>(R.id.tv_requestStatus).text =
                request.optJSONObject("currentStatus")?.optString("status")
        }

        override fun getItemCount() = requests.size
    }
}
