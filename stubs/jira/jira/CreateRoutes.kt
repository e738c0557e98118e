package jira

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Paths for request type fields, nFeed items, dynamic forms, searches, attachments, create. */
internal fun JiraStandIn.createRoutes() {
    val sd = "/rest/servicedeskapi/servicedesk/(\\d+)"
    fun desk(id: String) = list(state.getJSONArray("serviceDesks")).firstOrNull { it.get("id").toString() == id }
    fun typeFields(typeId: String) = state.getJSONObject("requestTypeFields").optJSONArray(typeId) ?: JSONArray()
    route("GET", "$sd/requesttype/(\\d+)/field") { c -> ok(JSONObject().put("requestTypeFields", typeFields(c.groups[1])).put("canRaiseOnBehalfOf", false)) }
    route("GET", "$sd/requesttype/(\\d+)/property/([^/]+)") { c ->
        state.getJSONObject("requestTypeProperties").optJSONObject(c.groups[1])?.opt(c.groups[2])
            ?.let { ok(JSONObject().put("key", c.groups[2]).put("value", it)) } ?: error(404, "No such property")
    }
    route("GET", "/rest/nfeed/1.0/field/([^/]+)/items") { c -> ok(state.getJSONObject("nFeedItems").optJSONObject(c.groups[0]) ?: JSONObject().put("items", JSONArray())) }
    route("GET", "/rest/api/2/issue/createmeta") { c ->
        val types = c.param("issuetypeIds").split(',')
        ok(JSONObject().put("projects", JSONArray(list(state.getJSONArray("serviceDesks")).filter { it.get("projectId").toString() in c.param("projectIds").split(',') }.map { d ->
            JSONObject().put("id", d.get("projectId").toString()).put("key", d.getString("projectKey")).put("issuetypes", JSONArray(types.mapNotNull { t ->
                state.getJSONObject("createMeta").optJSONObject(t)?.let { JSONObject(it.toString()) }?.also { fields ->
                    fields.keys().forEach { k -> fields.getJSONObject(k).run { optString("autoCompleteUrl").ifEmpty { null }?.let { put("autoCompleteUrl", baseUrl + it) } } }
                }?.let { JSONObject().put("id", t).put("fields", it) }
            }))
        })))
    }
    route("GET", "/rest/api/1.0/users/picker") { c ->
        val found = users().filter { u -> listOf("name", "displayName", "email").any { u.getString(it).contains(c.param("query"), true) } }
        ok(JSONObject().put("users", JSONArray(found.map { userJson(it.getString("name")) })).put("total", found.size))
    }
    route("GET", "/rest/api/1.0/labels/suggest") { c ->
        ok(JSONObject().put("token", c.param("query")).put("suggestions",
            JSONArray(strings(state.getJSONArray("labels")).filter { it.contains(c.param("query"), true) }.map { JSONObject().put("label", it) })))
    }
    route("POST", "$sd/attachTemporaryFile") { c ->
        if (c.exchange.requestHeaders.getFirst("X-Atlassian-Token") != "no-check") return@route error(403, "XSRF check failed")
        val temporary = state.optJSONObject("temporaryAttachments") ?: JSONObject().also { state.put("temporaryAttachments", it) }
        ok(JSONObject().put("temporaryAttachments", JSONArray(Regex("filename=\"([^\"]*)\"").findAll(c.body).map {
            val id = UUID.randomUUID().toString()
            temporary.put(id, it.groupValues[1])
            JSONObject().put("temporaryAttachmentId", id).put("fileName", it.groupValues[1])
        }.toList())))
    }
    route("POST", "/rest/servicedeskapi/request") { c ->
        val body = JSONObject(c.body)
        val values = body.optJSONObject("requestFieldValues") ?: JSONObject()
        val d = desk(body.optString("serviceDeskId")) ?: return@route error(400, "No such service desk")
        list(typeFields(body.optString("requestTypeId"))).firstOrNull { it.optBoolean("required") && !values.has(it.getString("fieldId")) }
            ?.let { return@route error(400, "${it.getString("name")} is required.") }
        val project = d.getString("projectKey")
        val key = "$project-" + ((requests().mapNotNull { it.getString("key").removePrefix("$project-").toIntOrNull() }.maxOrNull() ?: 0) + 1)
        val id = (requests().maxOf { it.getString("id").toLong() } + 1).toString()
        state.getJSONArray("requests").put(JSONObject().put("key", key).put("id", id).put("serviceDeskId", d.getInt("id"))
            .put("requestTypeId", body.optInt("requestTypeId")).put("summary", values.optString("summary")).put("status", "Waiting for support")
            .put("open", true).put("reporter", c.user!!.getString("name")).put("participants", JSONArray()).put("organizations", JSONArray())
            .put("subscribed", true).put("approvals", JSONArray()).put("requestFieldValues", values).put("attachments", JSONArray()))
        JiraStandIn.Reply(201, JSONObject().put("issueId", id).put("issueKey", key).toString())
    }
    route("POST", "/rest/servicedeskapi/request/([^/]+)/attachment") { c ->
        val r = request(c.groups[0]) ?: return@route error(404, "No such request")
        val temporary = state.optJSONObject("temporaryAttachments") ?: JSONObject()
        val ids = strings(JSONObject(c.body).optJSONArray("temporaryAttachmentIds"))
        if (ids.isEmpty() || ids.any { !temporary.has(it) }) return@route error(400, "No such temporary attachment")
        val added = ids.map { JSONObject().put("filename", temporary.remove(it)) }
        val attachments = r.optJSONArray("attachments") ?: JSONArray().also { r.put("attachments", it) }
        added.forEach { attachments.put(it) }
        ok(JSONObject().put("attachments", JSONObject().put("values", JSONArray(added))))
    }
}
