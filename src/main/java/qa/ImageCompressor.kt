/*
 * Rewrites oversized stored images as JPEG in place; getFileSize and getMaxFileSize supply the
 * numbers for the size check, and compress rewrites the file.
 */
package qa

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import za.AppLogger
import java.io.File
import java.io.FileOutputStream

/**
 * Shrinks stored images that are larger than the limit.
 */
object ImageCompressor {

    /**
     * Images above this size, 2 MB, are compressed.
     */
    private const val MAX_FILE_SIZE = 2L * 1024 * 1024

    /**
     * Size in bytes, 0 when the file does not exist.
     */
    fun getFileSize(file: File): Long = file.length()

    fun getMaxFileSize(): Long = MAX_FILE_SIZE

    /**
     * Decodes the image and writes it back into the same file as JPEG at [quality] (0 to 100). A file
     * that does not decode is left as it is.
     */
    fun compress(quality: Int, file: File) {
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
        if (bitmap == null) {
            AppLogger.log("ImageCompressor", "cannot decode " + file.absolutePath)
            return
        }
        // Opening the stream empties the file after the decode has read it, so a PNG keeps its
        // name but now holds JPEG data.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        // Frees the pixel memory at once, since the bitmap is not used after writing.
        bitmap.recycle()
    }
}
