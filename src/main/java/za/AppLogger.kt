/*
 * Static helpers the viewer calls directly: debug logging, short toasts, a storage-space check on
 * FileStorage's folder and a check of a parsed AlbumResponse. Nothing is kept between calls.
 */
package za

import android.content.Context
import android.util.Log
import android.widget.Toast
import pa.AlbumResponse

/**
 * Debug logging, short toasts and the checks that decide whether an album can be shown.
 */
object AppLogger {

    /**
     * The most space one stored image is expected to take, 5 MB.
     */
    private const val MAX_IMAGE_SIZE_BYTES = 5L * 1024 * 1024

    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    /**
     * Logs under the simple class name of the context, e.g. "CurlActivity".
     */
    fun logWithContext(context: Context, msg: String) {
        Log.d(context.javaClass.simpleName, msg)
    }

    fun showToast(context: Context, msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * True when there is at least one image and the storage folder has room for [count] images
     * of the maximum size. For example, 10 images need 50 MB of usable space.
     */
    fun isWithinLimit(context: Context, count: Int): Boolean {
        // Zero or negative counts are refused up front, so an album with no images never passes.
        if (count <= 0) {
            return false
        }
        val usableSpace = FileStorage.getStorageDir(context).usableSpace
        // The multiplication widens count to Long, so large counts cannot overflow Int; 3 images
        // need 15,728,640 bytes.
        return usableSpace >= count * MAX_IMAGE_SIZE_BYTES
    }

    /**
     * True when the parsed response has an album with a non-empty album_code and at least one
     * image.
     */
    fun isValidResponse(context: Context, response: AlbumResponse?): Boolean {
        // The ?. chains turn a null response, album or list into an invalid result rather than an
        // exception.
        val valid = !response?.album?.album_code.isNullOrEmpty() && !response?.images.isNullOrEmpty()
        if (!valid) {
            logWithContext(context, "invalid album response")
        }
        return valid
    }
}
