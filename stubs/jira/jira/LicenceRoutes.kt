/*
 * Serves approval decisions, request transitions and a licence check that always answers 403.
 */
package jira

import org.json.JSONArray
import org.json.JSONObject

/** Paths of issue 6: transitions, approval decisions and the licence endpoint, which always refuses. */
internal fun JiraStandIn.licenceRoutes() {
    route("POST", "/rest/servicedeskapi/request/([^/]+)/approval/([0-9]+)") { call ->
        val approval = list(request(call.groups[0])?.optJSONArray("approvals")).firstOrNull { it.get("id").toString() == call.groups[1] }
        if (approval == null || approval.getString("finalDecision") != "pending" || call.user!!.getString("name") !in strings(approval.getJSONArray("approvers")))
            return@route error(403, "You cannot answer this approval.")
        approval.put("finalDecision", if (JSONObject(call.body).optString("decision") == "approve") "approved" else "declined")
        ok(JSONObject().put("id", approval.get("id")).put("finalDecision", approval.getString("finalDecision")))
    }
    route("GET", "/rest/portal-mobile/1.0/licence") { error(403, "No valid licence for the mobile portal on this server.") }
    // Gives only values, without the paging fields Jira Service Management returns for
    // transitions.
    route("GET", "/rest/servicedeskapi/request/([^/]+)/transition") { call -> withRequest(call) { request ->
        ok(JSONObject().put("values", request.optJSONArray("transitions") ?: JSONArray()))
    } }
    route("POST", "/rest/servicedeskapi/request/([^/]+)/transition") { call -> withRequest(call) { request ->
        val id = JSONObject(call.body).optString("id")
        val transition = list(request.optJSONArray("transitions")).firstOrNull { it.getString("id") == id }
            ?: return@withRequest error(400, "No transition $id.")
        request.put("status", transition.getString("to"))
        JiraStandIn.Reply(204, "")
    } }
}
