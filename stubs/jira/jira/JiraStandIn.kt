// Stand-in for a Jira Service Management server (and the two third-party services the app names),
// for tests and the README's start only: a small HTTP server on 127.0.0.1 at a port chosen at start.
// Its state lives in memory, loaded from seed.json beside this file; every answer is computed from
// that state and the request. Basic credentials (or the session cookie that serverInfo sets) are
// checked, 401 otherwise. The mode (Server or Cloud) is a setting. Its licence endpoint always refuses.
package jira

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.Collections
import java.util.UUID

class JiraStandIn(val cloud: Boolean = false, seed: File = File("stubs/jira/seed.json")) {
    val state = JSONObject(seed.readText())
    /** Every request served, as "METHOD /path?query". */
    val calls: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val routes = ArrayList<Route>()
    private val sessions = HashMap<String, JSONObject>()
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    class Call(val exchange: HttpExchange, val user: JSONObject?, val groups: List<String>, val query: Map<String, String>, val body: String) {
        fun param(name: String) = query[name].orEmpty()
    }

    class Reply(val status: Int, val body: String, val contentType: String = "application/json", val headers: Map<String, String> = emptyMap())

    private class Route(val method: String, val path: Regex, val open: Boolean, val handler: (Call) -> Reply)

    /** Adds a path; [open] paths are served without credentials. */
    fun route(method: String, path: String, open: Boolean = false, handler: (Call) -> Reply) {
        routes.add(Route(method, Regex(path), open, handler))
    }

    init {
        coreRoutes()
        filterRoutes()
        detailsRoutes()
        licenceRoutes()
        actionRoutes()
        createRoutes()
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        val uri = exchange.requestURI
        calls.add("${exchange.requestMethod} ${uri.rawPath}" + (uri.rawQuery?.let { "?$it" } ?: ""))
        val query = uri.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val body = exchange.requestBody.readBytes().toString(Charsets.ISO_8859_1)
        val user = authenticate(exchange)
        val reply = routes.firstNotNullOfOrNull { route ->
            val match = route.path.matchEntire(uri.path)
            if (match == null || route.method != exchange.requestMethod) null
            else if (user == null && !route.open) error(401, "You are not authenticated.")
            else route.handler(Call(exchange, user, match.groupValues.drop(1), query, body))
        } ?: error(404, "Not found: ${uri.path}")
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        val bytes = reply.body.toByteArray()
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun authenticate(exchange: HttpExchange): JSONObject? {
        val header = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        if (header.startsWith("Basic ")) {
            val (name, password) = String(Base64.getDecoder().decode(header.removePrefix("Basic "))).split(':', limit = 2) + ""
            return users().firstOrNull { it.getString("name") == name && it.getString("password") == password }
        }
        val cookie = exchange.requestHeaders.getFirst("Cookie").orEmpty()
        return synchronized(sessions) { sessions[cookie.substringAfter("JSESSIONID=", "").substringBefore(';')] }
    }

    fun error(status: Int, message: String) = Reply(status, JSONObject().put("errorMessage", message).toString())

    fun ok(json: Any) = Reply(200, json.toString())

    fun users() = list(state.getJSONArray("users"))

    fun user(name: String) = users().first { it.getString("name") == name }

    fun requests() = list(state.getJSONArray("requests"))

    fun request(key: String) = requests().firstOrNull { it.getString("key") == key || it.getString("id") == key }

    /** The reply for the request [key] names, or 404 when there is none. */
    fun withRequest(call: Call, key: String = call.groups[0], reply: (JSONObject) -> Reply) =
        request(key)?.let(reply) ?: error(404, "Request $key does not exist.")

    fun list(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }

    fun strings(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getString(it) }

    /** A user as the REST API shows it: login name on Server, account id on Cloud. */
    fun userJson(name: String): JSONObject {
        val u = user(name)
        val avatar = "$baseUrl/avatars/${u.getString("name")}.png?size=small"
        return JSONObject().put("name", name).put("key", name).put("accountId", u.getString("accountId"))
            .put("displayName", u.getString("displayName")).put("emailAddress", u.getString("email"))
            .put("_links", JSONObject().put("avatarUrls", JSONObject().put("48x48", avatar)))
    }

    private fun coreRoutes() {
        route("GET", "/rest/api/2/serverInfo") { call ->
            val token = UUID.randomUUID().toString()
            synchronized(sessions) { sessions[token] = call.user!! }
            // The version is always 8.20.0 and deploymentType follows the cloud setting, whereas
            // real Jira reports its own version and deployment type.
            Reply(200, JSONObject().put("baseUrl", baseUrl).put("deploymentType", if (cloud) "Cloud" else "Server")
                .put("version", "8.20.0").toString(), headers = mapOf("Set-Cookie" to "JSESSIONID=$token; Path=/"))
        }
        route("GET", "/rest/servicedeskapi/request") { call -> ok(requestList(call)) }
    }

    /**
     * Ignores start, limit and searchTerm and always answers with one last page, unlike Jira
     * Service Management, which pages and searches the list; each item's requestFieldValues holds
     * only the summary.
     */
    private fun requestList(call: Call): JSONObject {
        val me = call.user!!.getString("name")
        val orgs = list(state.getJSONArray("organizations"))
        fun memberOf(orgId: Int) = orgs.any { it.getInt("id") == orgId && strings(it.getJSONArray("members")).contains(me) }
        val values = requests().filter { r ->
            val status = when (call.param("requestStatus")) {
                "OPEN_REQUESTS" -> r.getBoolean("open")
                "CLOSED_REQUESTS" -> !r.getBoolean("open")
                else -> true
            }
            val approvers = list(r.optJSONArray("approvals")).filter { strings(it.getJSONArray("approvers")).contains(me) }
            val requestOrgs = (0 until r.getJSONArray("organizations").length()).map { r.getJSONArray("organizations").getInt(it) }
            val ownership = when (call.param("requestOwnership")) {
                "ALL_REQUESTS" -> r.getString("reporter") == me || strings(r.getJSONArray("participants")).contains(me) ||
                    requestOrgs.any { memberOf(it) }
                "APPROVER" -> approvers.isNotEmpty() && (call.param("approvalStatus") != "MY_PENDING_APPROVAL" ||
                    approvers.any { it.getString("finalDecision") == "pending" })
                "ORGANIZATION" -> call.param("organizationId").toIntOrNull()?.let { it in requestOrgs && memberOf(it) } == true
                else -> r.getString("reporter") == me
            }
            status && ownership &&
                (call.param("serviceDeskId").isEmpty() || call.param("serviceDeskId") == r.get("serviceDeskId").toString()) &&
                (call.param("requestTypeId").isEmpty() || call.param("requestTypeId") == r.get("requestTypeId").toString())
        }.map { r ->
            JSONObject().put("issueId", r.getString("id")).put("issueKey", r.getString("key"))
                .put("serviceDeskId", r.get("serviceDeskId").toString()).put("requestTypeId", r.get("requestTypeId").toString())
                .put("currentStatus", JSONObject().put("status", r.getString("status")))
                .put("requestFieldValues", JSONArray().put(JSONObject().put("fieldId", "summary").put("value", r.getString("summary"))))
        }
        return JSONObject().put("size", values.size).put("start", 0).put("isLastPage", true).put("values", JSONArray(values))
    }
}
