package Utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL

/** GETs an image with the given header on construction and hands the decoded bitmap on. */
class HttpURLConnectionCustomClass(url: URL, authentication: Pair<String, String>, onBitmap: (Bitmap) -> Unit) {
    init {
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.setRequestProperty(authentication.first, authentication.second)
            val bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) }
            if (bitmap != null) onBitmap(bitmap)
        } finally {
            connection.disconnect()
        }
    }
}
