/*
 * Streams a URL into filesDir/apk, using the URL's last path segment as the file name.
 * onManualFile is called before any bytes are read. onProgress and then onFinished follow, or
 * onError on any exception.
 */
package app.task.core.net

import android.content.Context
import android.net.Uri
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

/** Downloads a file into the app's files on a thread of its own, which also calls the listener. */
object DownloadManager {
    interface Listener {
        fun onManualFile(file: File)
        fun onProgress(percent: Int)
        fun onFinished(file: File)
        fun onError()
    }

    fun download(context: Context, url: String?, listener: Listener) {
        thread {
            try {
                val connection = URL(url).openConnection()
                val file = File(context.filesDir, "apk/" + Uri.parse(url).lastPathSegment)
                file.parentFile?.mkdirs()
                // The listener learns the path before the transfer starts, so it has the path even
                // when the download later fails.
                listener.onManualFile(file)
                val total = connection.contentLengthLong
                var done = 0L
                var reported = -1
                connection.getInputStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            // With an unknown length progress stays 0; for example, 4096 of 8192
                            // bytes gives 50.
                            val percent = if (total > 0) (done * 100 / total).toInt() else 0
                            // Each new percent is reported once, and 100 is never reported, which
                            // leaves completion to onFinished.
                            if (percent != reported && percent < 100) listener.onProgress(percent.also { reported = it })
                        }
                    }
                }
                listener.onFinished(file)
            } catch (e: Exception) {
                // A partly written file is left in place.
                listener.onError()
            }
        }
    }
}
