/*
 * Appends timestamped lines to one log file, marked E for messages and X for stack traces.
 */
package Utils

import android.content.Context
import java.io.File
import java.util.Date

/** Appends lines to log.txt in the app's files folder. */
class LogFileClass(private val context: Context?) {
    fun error(message: String) = append("E ${Date()} $message")

    fun exception(e: Exception) = append("X ${Date()} ${e.stackTraceToString()}")

    private fun append(line: String) {
        val dir = context?.filesDir ?: return
        // With no context nothing is written; a single class-wide lock makes appends from every
        // instance run one at a time.
        synchronized(LogFileClass::class.java) { File(dir, "log.txt").appendText(line + "\n") }
    }
}
