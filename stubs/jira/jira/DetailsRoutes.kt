package jira

import jira.JiraStandIn.Call
import jira.JiraStandIn.Reply
import org.json.JSONArray
import org.json.JSONObject

private const val JWT = "eyJhbGciOiJIUzI1NiJ9.eyJpc3MiOiJqaXJhLXN0YW5kLWluIn0.c3RhbmQtaW4"
private const val PANEL = "com.atlassian.plugins.atlassian-connect-plugin:com.intenso.jira.plugins.jsd-extender__customer-portal-request-view-"
private const val ELEMENTS = "com.atlassian.plugins.atlassian-connect-plugin:com.valiantys.jira.plugins.SQLFeed__connect-request-view-panel"
// A 1x1 BMP whose bytes are all ASCII, so a String reply carries it unchanged
private val BMP = String(byteArrayOf(66, 77, 58, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, 40, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 24) +
    ByteArray(25) + byteArrayOf(32, 64, 127, 0))

/** Paths for the request details model, field values, Insight objects, approvals, connect panels, removals. */
internal fun JiraStandIn.detailsRoutes() {
    route("GET", "/avatars/[\\w-]+\\.png|/servicedesk/customershim/secure/viewavatar") { Reply(200, BMP, "image/bmp") }
    route("POST", "/rest/servicedesk/1/customer/models") { call ->
        val key = JSONObject(call.body).getJSONObject("options").getJSONObject("reqDetails").getString("key")
        withRequest(call, key) { ok(detailsModel(it, call.user!!.getString("name"))) }
    }
    route("GET", "/rest/servicedeskapi/request/([^/]+)") { call -> withRequest(call) { r ->
        val values = listOf(JSONObject().put("fieldId", "summary").put("label", "Summary").put("value", r.getString("summary"))) +
            list(details(r).optJSONArray("fields")).map { f -> JSONObject().put("fieldId", f.getString("id")).put("label", f.getString("label"))
                .put("value", f.getJSONObject("value").let { it.optString("text", it.optString("html")) }) } +
            list(details(r).optJSONArray("insight")).map { f -> JSONObject().put("fieldId", f.getString("customFieldId"))
                .put("label", f.getString("customFieldName")).put("value", JSONArray(list(f.getJSONArray("objectEntries")).map { it.getString("label") })) }
        ok(JSONObject().put("issueId", r.getString("id")).put("issueKey", r.getString("key")).put("requestFieldValues", JSONArray(values)))
    } }
    route("GET", "/rest/insight/1.0/request/([^/]+)/fields") { call -> withRequest(call) { r ->
        ok(JSONArray(list(details(r).optJSONArray("insight")).map { f -> JSONObject(f.toString()).put("objectEntries",
            JSONArray(list(f.getJSONArray("objectEntries")).map { JSONObject().put("label", it.getString("label"))
                .put("avatar", JSONObject().put("url288", "$baseUrl/avatars/${it.getString("avatar")}.png")) })) }))
    } }
    route("GET", "/rest/servicedeskapi/request/([^/]+)/approval") { call -> withRequest(call) { r ->
        ok(JSONObject().put("values", JSONArray(list(r.optJSONArray("approvals")).map { a ->
            val approvers = strings(a.getJSONArray("approvers"))
            val decision = a.getString("finalDecision")
            JSONObject().put("id", a.getInt("id")).put("name", a.getString("name")).put("finalDecision", decision)
                .put("canAnswerApproval", decision == "pending" && call.user!!.getString("name") in approvers)
                .put("approvers", JSONArray(approvers.map { JSONObject().put("approver", userJson(it)).put("approverDecision", decision) }))
        })))
    } }
    route("DELETE", "/rest/servicedeskapi/request/([^/]+)/participant") { call -> withRequest(call) { r ->
        val body = JSONObject(call.body)
        val ids = strings(body.optJSONArray("accountIds"))
        val gone = strings(body.optJSONArray("usernames")) + users().filter { it.getString("accountId") in ids }.map { it.getString("name") }
        r.put("participants", JSONArray(strings(r.getJSONArray("participants")) - gone.toSet()))
        ok(JSONObject().put("values", JSONArray(strings(r.getJSONArray("participants")).map { userJson(it) })))
    } }
    route("DELETE", "/rest/servicedeskapi/request/([^/]+)/organization") { call -> withRequest(call) { r ->
        val names = strings(JSONObject(call.body).optJSONArray("organizationNames"))
        val gone = list(state.getJSONArray("organizations")).filter { it.getString("name") in names }.map { it.getInt("id") }
        r.put("organizations", JSONArray(ints(r.getJSONArray("organizations")) - gone.toSet()))
        Reply(204, "")
    } }
    route("GET", "/connect/dynamic-forms/([^/]+)", open = true) { call -> connect(call) { r ->
        Reply(200, "<html><head><meta name=\"fields\" content='${details(r).optJSONObject("dynamicForms")}'></head></html>", "text/html")
    } }
    route("GET", "/connect/elements/([^/]+)") { call -> withRequest(call) {
        Reply(200, "<html><body><script>AP.init({\"jwt\":\"$JWT\"})</script></body></html>", "text/html")
    } }
    route("GET", "/api/items-values/portal/issue/([^/]+)", open = true) { call -> connect(call) { r ->
        ok(JSONObject().put("itemsValues", details(r).optJSONArray("elementsConnect") ?: JSONArray()))
    } }
    route("GET", "/customer-portal/request-details-right-panel-data", open = true) { call -> connect(call, call.param("requestId")) { r ->
        ok(JSONArray().put(JSONObject().put("key", "sla").put("value", JSONArray(list(details(r).optJSONArray("sla")).map {
            JSONObject().put("name", it.getString("name")).put("ongoingCycle", it.opt("ongoingSLAData")).put("completedCycles", it.opt("completeSLAData"))
        }))))
    } }
}

/** The add-ons' paths take the JWT their panels carry instead of the user's credentials. */
private fun JiraStandIn.connect(call: Call, key: String = call.groups[0], reply: (JSONObject) -> Reply) =
    if (call.exchange.requestHeaders.getFirst("Authorization") == "JWT $JWT" || call.param("jwt") == JWT) withRequest(call, key, reply)
    else error(401, "Invalid JWT.")

private fun JiraStandIn.details(r: JSONObject) = state.optJSONObject("details")?.optJSONObject(r.getString("key")) ?: JSONObject()

private fun ints(array: JSONArray) = (0 until array.length()).map { array.getInt(it) }

private fun panel(key: String, html: String) = JSONObject().put("key", key).put("html", html)

private fun script(json: String) = "<div><script class=\"ap-iframe-body-script\">$json</script></div>"

private fun JiraStandIn.person(name: String) = userJson(name).let { u ->
    u.put("avatarUrl", u.getJSONObject("_links").getJSONObject("avatarUrls").getString("48x48")).apply { if (cloud) put("name", u.getString("accountId")) }
}

/** The customer portal's details model of a request as [me] sees it. */
private fun JiraStandIn.detailsModel(r: JSONObject, me: String): JSONObject {
    val d = details(r)
    val key = r.getString("key")
    val desk = list(state.getJSONArray("serviceDesks")).first { it.getInt("id") == r.getInt("serviceDeskId") }
    val type = list(desk.getJSONArray("requestTypes")).first { it.getInt("id") == r.getInt("requestTypeId") }
    val optionPanels = JSONArray()
    if (d.has("sla")) optionPanels.put(if (cloud) panel(PANEL + "content", script("{\"jwt\":\"$JWT\"}"))
        else panel("com.intenso.jira.plugins.jsd-extender:sla-on-request-panel", "<div>${d.getJSONArray("sla")}</div>"))
    val orgs = ints(r.getJSONArray("organizations"))
    val reqDetails = JSONObject().put("key", key).put("requestTypeName", type.getString("name"))
        .put("issue", JSONObject().put("id", r.getString("id")).put("summary", r.getString("summary")).put("status", r.getString("status"))
            .put("friendlyDate", d.optString("created")).put("requestTypeId", r.getInt("requestTypeId"))
            .put("requestIcon", d.optString("requestIcon")).put("fields", d.optJSONArray("fields") ?: JSONArray()))
        .put("reporter", person(r.getString("reporter")))
        .put("participants", JSONArray(strings(r.getJSONArray("participants")).map { person(it) }))
        .put("organisations", JSONArray(list(state.getJSONArray("organizations")).filter { it.getInt("id") in orgs }
            .map { JSONObject().put("id", it.getInt("id")).put("name", it.getString("name")) }))
        .put("optionPanels", optionPanels)
        .put("canRemoveParticipants", r.getString("reporter") == me)
    val model = JSONObject().put("reqDetails", reqDetails)
        .put("portal", JSONObject().put("id", desk.getInt("id")).put("name", desk.getString("projectName")).put("projectId", desk.getInt("projectId")))
    if (cloud && d.has("elementsConnect"))
        reqDetails.put("detailsPanels", JSONArray().put(panel(ELEMENTS, script("{\"url\":\"$baseUrl/connect/elements/$key\",\"w\":\"100%\"}"))))
    if (cloud && d.has("dynamicForms")) model.put("portalWebFragments", JSONObject().put("pagePanels", JSONObject().put("detailsPanels",
        JSONArray().put(panel(PANEL + "detail-panel", script("{\"jwt\":\"$JWT\",\"url\":\"$baseUrl/connect/dynamic-forms/$key?jwt=$JWT\",\"w\":\"100%\"}"))))))
    return model
}
