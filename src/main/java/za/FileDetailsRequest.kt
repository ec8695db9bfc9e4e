/*
 * Runs on AsyncTask. doInBackground encodes the query, makes the GET, reads the whole body and
 * uses parseBody to turn its integer code and object into a pair, and onPostExecute passes that
 * pair to the listener. The base URL is read from MainActivity.publicPath when the task runs, so
 * it must be set before execute.
 */
package za

import android.os.AsyncTask
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import `in`.pellevia.pellevia_flutter.view.activity.MainActivity
import sa.SettingsListener
import ta.ResponseData
import va.ImageList
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Asks the album server for file details: a GET of publicPath + "file_details" with [params] as
 * the query, e.g. "?type=5&file_id=12". The reply is a JSON object with a "code"; its body goes
 * to [listener] on the main thread. A failed request or a bad reply is only logged.
 */
@Suppress("DEPRECATION")
class FileDetailsRequest(
    private val listener: SettingsListener,
    private val params: HashMap<String, String>
) : AsyncTask<Void, Void, Pair<Int, Any>?>() {

    private val tag = "FileDetailsRequest"

    override fun doInBackground(vararg unused: Void?): Pair<Int, Any>? {
        // Keys and values are form-encoded, so "a b" is sent as "a+b"; the pairs follow the
        // HashMap's iteration order.
        val query = params.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(MainActivity.publicPath + "file_details?" + query)
                .openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            // Any status other than 200 returns null, so the listener is never called for it.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                AppLogger.log(tag, "request failed: HTTP " + connection.responseCode)
                return null
            }
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JsonParser.parseString(text).asJsonObject
            // A reply without "code" makes get return null and asInt throw; the catch turns that,
            // a non-object body or bad JSON into a logged null.
            val code = json.get("code").asInt
            Pair(code, parseBody(code, json))
        } catch (e: Exception) {
            AppLogger.log(tag, "request or reply failed: $e")
            null
        } finally {
            // Runs on every path, including the early return for a bad status.
            connection?.disconnect()
        }
    }

    /**
     * Code 2 is a [ResponseData], code 3 an [ImageList]; any other code gives the whole object
     * as a map.
     */
    private fun parseBody(code: Int, json: JsonObject): Any {
        // Gson fills the typed classes by field name, so "album_url" lands in
        // ResponseData.album_url.
        val gson = Gson()
        return when (code) {
            2 -> gson.fromJson(json, ResponseData::class.java)
            3 -> gson.fromJson(json, ImageList::class.java)
            else -> gson.fromJson(json, Map::class.java)
        }
    }

    override fun onPostExecute(result: Pair<Int, Any>?) {
        if (result != null) {
            listener.onResponse(result.first, result.second)
        }
    }
}
