/*
 * Serves the list filters' lookups from the in-memory seed.
 */
package jira

import org.json.JSONArray
import org.json.JSONObject

/** Paths the list filters call: service desks, request types and organizations. */
internal fun JiraStandIn.filterRoutes() {
    // Returns every item as one page and ignores start and limit, unlike Jira Service Management,
    // which pages results.
    fun values(v: List<JSONObject>) = ok(JSONObject().put("size", v.size).put("start", 0).put("isLastPage", true).put("values", JSONArray(v)))
    fun desks() = list(state.getJSONArray("serviceDesks"))
    route("GET", "/rest/servicedeskapi/organization") { call ->
        values(list(state.getJSONArray("organizations")).filter { strings(it.getJSONArray("members")).contains(call.user!!.getString("name")) }
            .map { JSONObject().put("id", it.get("id").toString()).put("name", it.getString("name")) })
    }
    route("GET", "/rest/servicedeskapi/servicedesk") { _ ->
        values(desks().map { JSONObject().put("id", it.get("id").toString()).put("projectId", it.get("projectId").toString())
            .put("projectKey", it.getString("projectKey")).put("projectName", it.getString("projectName")) })
    }
    route("GET", "/rest/servicedeskapi/servicedesk/([^/]+)/requesttype") { call ->
        val desk = desks().firstOrNull { it.get("id").toString() == call.groups[0] } ?: return@route error(404, "No service desk ${call.groups[0]}")
        values(list(desk.getJSONArray("requestTypes")).map {
            JSONObject().put("id", it.get("id").toString()).put("name", it.getString("name")).put("serviceDeskId", desk.get("id").toString())
                .put("issueTypeId", it.opt("issueTypeId"))
        })
    }
}
