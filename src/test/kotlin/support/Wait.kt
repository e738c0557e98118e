package support

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until [condition] holds, failing after [seconds]. */
fun waitUntil(what: String, seconds: Long = 15, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
        Thread.sleep(20)
    }
}
