/*
 * Runs UtilsClass.doPromise and three Fuel JSON callbacks against a local HttpServer inside a
 * Robolectric activity. Each test fires requests, polls with waitUntil until every Kovenant
 * promise is done, then checks the resolved value or the Response it rejects with. JUnit builds a
 * fresh instance per test, so each test gets its own server on a new port, stopped in the @After
 * hook.
 */
package Utils

import androidx.appcompat.app.AppCompatActivity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.json.responseJson
import com.wang.avi.AVLoadingIndicatorView
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.deferred
import com.sun.net.httpserver.HttpServer
import nl.komponents.kovenant.Promise
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import support.waitUntil
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class DoPromiseTest {
    /**
     * Port 0 lets the OS pick a free port; base reads it back, so this field must be initialized
     * before base, which declaration order ensures.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The three typed bodies, an empty JSON array for the attachment upload path, and a 404
        // with an errorMessage body for any other path.
        createContext("/") { ex ->
            val (code, body) = when (ex.requestURI.path) {
                "/obj" -> 200 to """{"a":1}"""
                "/array" -> 200 to """[1,2]"""
                "/content" -> 200 to "<html><body>page</body></html>"
                "/rest/servicedeskapi/servicedesk/1/attachTemporaryFile" -> 200 to "[]"
                else -> 404 to """{"errorMessage":"no such thing"}"""
            }
            // The length given is body.length in chars; it equals the bytes written only because
            // every body here is ASCII.
            ex.sendResponseHeaders(code, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    /**
     * Supplies the context and filesDir whose log.txt the requests write to.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    /**
     * The last argument names the body shape expected: obj, array or content.
     */
    private fun call(path: String, type: String): Promise<Any, Response> =
        UtilsClass().doPromise(activity, null, "DoPromiseTest", base + path, "GET", type)

    /**
     * Polls until the promise settles, so later get or getError calls return at once.
     */
    private fun <T> settle(promise: Promise<T, Response>): Promise<T, Response> {
        waitUntil("promise") { promise.isDone() }
        return promise
    }

    @Test
    fun resolvesEachResponseTypeAndRejectsClientErrorsWithALogEntryEach() {
        // Each shape resolves to its parsed form: obj a JSONObject, array a JSONArray, content the
        // raw string.
        assertEquals(1, (settle(call("/obj", "obj")).get() as JSONObject).getInt("a"))
        assertEquals(2, (settle(call("/array", "array")).get() as JSONArray).length())
        assertEquals("<html><body>page</body></html>", settle(call("/content", "content")).get())
        // The 404 rejects with its Response, and getErrorData returns the body's errorMessage
        // rather than the unableToConnect text.
        val failed = settle(call("/missing", "obj"))
        assertTrue(failed.isFailure())
        assertEquals(404, failed.getError().statusCode)
        assertEquals("no such thing", UtilsClass.getErrorData(activity, failed.getError(), com.infosysta.mobile.mfjsdp.netcadsupportx.R.string.unableToConnect))
        val log = File(activity.filesDir, "log.txt")
        // Log lines can land after the promises settle, so the test waits for four of them, one
        // per request, before matching; the failed one also carries status=404.
        waitUntil("log entries") { log.exists() && log.readLines().size >= 4 }
        val lines = log.readText()
        listOf("/obj", "/array", "/content", "/missing status=404").forEach { assertTrue(it, lines.contains(it)) }
    }

    @Test
    fun aBodyOfTheWrongShapeRejectsWithItsResponseInsteadOfHanging() {
        val uc = UtilsClass(activity)
        val url = "$base/array"
        // Each callback class is driven by Fuel directly, expecting obj while the body is an
        // array.
        val handlers = listOf<(Deferred<Any, Response>) -> Unit>(
            { Fuel.get(url).responseJson(DoPromiseCallback(false, uc, activity, "obj", it, url, "t", ArrayList(), "")) },
            { Fuel.get(url).responseJson(DoPromiseNoLoginCallback("obj", it, activity, url, "t", uc, ArrayList(), "")) },
            { Fuel.get(url).responseJson(PromiseResponseHandler("obj", it, activity, url, "t", uc, ArrayList(), "")) })
        // baseUrl and credentials point the upload at this server, whose upload path answers an
        // array.
        val user = (activity.application as GlobalVariableClass).apply { baseUrl = base; userAuthentication = "Authorization" to "Basic x" }
        val upload = File(activity.filesDir, "a.txt").apply { writeText("a") }
        val promises = handlers.map { handle -> deferred<Any, Response>().also(handle).promise } + call("/array", "obj") +
            uc.getImagesTemporaryIds(activity, user, "1", listOf(upload), AVLoadingIndicatorView(activity))
        // All five promises (three callbacks, doPromise and the upload) must reject with the 200
        // response rather than stay pending.
        promises.forEach { assertEquals(200, settle(it).getError().statusCode) }
    }
}
