/*
 * Runs one ImageRequest off the main thread and retries the download up to request.attempts times.
 * On success the bytes are saved under the request's name, marked downloaded and decoded.
 * onPostExecute then passes the bitmap, with the name and type, to the listener on the main
 * thread; otherwise it logs the failure.
 */
package imageloader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import `in`.pellevia.pellevia_flutter.view.activity.MainActivity
import ra.AlbumRepository
import za.AppLogger
import za.FileStorage
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads one image from the album server into the app's storage, marks it downloaded and
 * hands the decoded bitmap to the request's listener on the main thread.
 */
class ImageLoadTask(context: Context) : AsyncTask<ImageRequest, Void, Bitmap?>() {

    /**
     * The application context keeps the task from holding an activity.
     */
    private val appContext = context.applicationContext
    private var request: ImageRequest? = null

    override fun doInBackground(vararg params: ImageRequest): Bitmap? {
        val request = params[0]
        // Kept in a field because onPostExecute only receives the bitmap.
        this.request = request
        // A non-200 reply or an IOException counts as a failed try.
        var bytes: ByteArray? = null
        var attempt = 0
        // With attempts 3 the task makes at most three requests; with 0 or less it makes none and
        // fails.
        while (bytes == null && attempt < request.attempts) {
            bytes = download(MainActivity.publicPath + request.name)
            attempt++
        }
        if (bytes == null) {
            return null
        }
        // Saving and marking come before decoding, so bytes that do not decode stay stored and
        // marked, while the listener is not called.
        FileStorage.saveFile(appContext, request.name, bytes)
        AlbumRepository.getInstance(appContext).markDownloaded(request.name)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    override fun onPostExecute(result: Bitmap?) {
        val request = request ?: return
        if (result != null) {
            request.listener.setPercent(request.name, result, request.type)
        } else {
            AppLogger.log("ImageLoadTask", "download failed: ${request.name}")
        }
    }

    /** Returns the body of a 200 reply, or null. */
    private fun download(url: String): ByteArray? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            // Reading responseCode sends the request; any code other than 200 counts as a failed
            // try.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                connection.inputStream.use { it.readBytes() }
            } else {
                AppLogger.log("ImageLoadTask", "HTTP ${connection.responseCode} for $url")
                null
            }
        } catch (e: IOException) {
            AppLogger.log("ImageLoadTask", "download error for $url: $e")
            null
        } finally {
            connection?.disconnect()
        }
    }
}
