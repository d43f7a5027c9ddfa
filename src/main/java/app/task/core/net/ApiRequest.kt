/*
 * Posts a URL-encoded form to the configured server on a new thread and parses the JSON reply into
 * an ApiResponse. Parameters keep insertion order, and null values are skipped. Any failure in
 * connecting, writing, reading or parsing yields null, and the callback always runs on the main
 * dispatcher.
 */
package app.task.core.net

import android.content.Context
import app.task.config.ConfigStore
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class ApiResponse<T>(val code: Int, val msg: String?, val data: T?)

/**
 * A form POST to the task server named by the "api_url" setting. The answer reaches the callback
 * on the main thread, or null when the call fails.
 */
class ApiRequest(private val context: Context) {
    private val params = LinkedHashMap<String, String>()

    fun addCommonParams() {
        put("pkg", context.packageName)
        put("version", context.packageManager.getPackageInfo(context.packageName, 0).versionName)
    }

    fun put(key: String, value: Any?) {
        if (value != null) params[key] = value.toString()
    }

    fun <T> post(path: String, parse: (JSONObject) -> T?, callback: (ApiResponse<T>?) -> Unit) {
        thread {
            val response = runCatching {
                // The path is joined to api_url as plain text, so a path such as task/query needs
                // api_url to end with a slash.
                val connection = URL(ConfigStore.getConfig("api_url") + path).openConnection() as HttpURLConnection
                connection.doOutput = true
                val body = params.entries.joinToString("&") { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" }
                connection.outputStream.use { it.write(body.toByteArray()) }
                val json = JSONObject(connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
                // A reply without an integer code counts as a failure; if the data object is
                // missing, data stays null and parse is not called.
                ApiResponse(json.getInt("code"), json.optString("msg", null), json.optJSONObject("data")?.let(parse))
            }.getOrNull()
            GlobalScope.launch(Dispatchers.Main) { callback(response) }
        }
    }
}
