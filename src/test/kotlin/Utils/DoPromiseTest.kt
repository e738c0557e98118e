package Utils

import androidx.appcompat.app.AppCompatActivity
import com.github.kittinunf.fuel.core.Response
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
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val (code, body) = when (ex.requestURI.path) {
                "/obj" -> 200 to """{"a":1}"""
                "/array" -> 200 to """[1,2]"""
                "/content" -> 200 to "<html><body>page</body></html>"
                else -> 404 to """{"errorMessage":"no such thing"}"""
            }
            ex.sendResponseHeaders(code, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    private fun call(path: String, type: String): Promise<Any, Response> =
        UtilsClass().doPromise(activity, null, "DoPromiseTest", base + path, "GET", type)

    private fun <T> settle(promise: Promise<T, Response>): Promise<T, Response> {
        waitUntil("promise") { promise.isDone() }
        return promise
    }

    @Test
    fun resolvesEachResponseTypeAndRejectsClientErrorsWithALogEntryEach() {
        assertEquals(1, (settle(call("/obj", "obj")).get() as JSONObject).getInt("a"))
        assertEquals(2, (settle(call("/array", "array")).get() as JSONArray).length())
        assertEquals("<html><body>page</body></html>", settle(call("/content", "content")).get())
        val failed = settle(call("/missing", "obj"))
        assertTrue(failed.isFailure())
        assertEquals(404, failed.getError().statusCode)
        assertEquals("no such thing", UtilsClass.getErrorData(activity, failed.getError(), com.infosysta.mobile.mfjsdp.netcadsupportx.R.string.unableToConnect))
        val log = File(activity.filesDir, "log.txt")
        waitUntil("log entries") { log.exists() && log.readLines().size >= 4 }
        val lines = log.readText()
        listOf("/obj", "/array", "/content", "/missing status=404").forEach { assertTrue(it, lines.contains(it)) }
    }
}
