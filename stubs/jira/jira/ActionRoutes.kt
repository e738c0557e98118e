package jira

import org.json.JSONArray
import org.json.JSONObject

/** Paths for the notification state, (un)subscribe, the user search and adding participants. */
internal fun JiraStandIn.actionRoutes() {
    fun notification(call: JiraStandIn.Call, subscribed: Boolean?) = withRequest(call) { request ->
        if (subscribed == null) ok(JSONObject().put("subscribed", request.getBoolean("subscribed")))
        else JiraStandIn.Reply(204, "").also { request.put("subscribed", subscribed) }
    }
    route("GET", "/rest/servicedeskapi/request/([^/]+)/notification") { notification(it, null) }
    route("PUT", "/rest/servicedeskapi/request/([^/]+)/notification") { notification(it, true) }
    route("DELETE", "/rest/servicedeskapi/request/([^/]+)/notification") { notification(it, false) }
    route("GET", "/rest/api/2/user/search") { call ->
        val query = call.param(if (cloud) "query" else "username").lowercase()
        if (query.isBlank()) return@route error(400, "The query parameter was not provided.")
        ok(JSONArray(users().filter { u -> listOf("name", "displayName", "email").any { u.getString(it).lowercase().contains(query) } }
            .map { u -> userJson(u.getString("name")).let { it.put("avatarUrls", it.getJSONObject("_links").getJSONObject("avatarUrls")) } }))
    }
    route("POST", "/rest/servicedeskapi/request/([^/]+)/participant") { call -> withRequest(call) { request ->
        val asked = JSONObject(call.body)
        val ids = strings(asked.optJSONArray("usernames") ?: asked.optJSONArray("accountIds"))
        val names = ids.map { id -> users().firstOrNull { it.getString("name") == id || it.getString("accountId") == id }
            ?.getString("name") ?: return@withRequest error(400, "No user $id.") }
        names.filterNot { strings(request.getJSONArray("participants")).contains(it) }.forEach { request.getJSONArray("participants").put(it) }
        ok(JSONObject().put("values", JSONArray(strings(request.getJSONArray("participants")).map { userJson(it) })))
    } }
}
