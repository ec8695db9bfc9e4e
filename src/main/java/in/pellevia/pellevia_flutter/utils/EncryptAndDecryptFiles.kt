/*
 * Turns a stored page file into the bitmaps the viewer draws: decryptBitmap decodes the file, and
 * decryptBitmaps splits a double page into two halves.
 */
package `in`.pellevia.pellevia_flutter.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import ra.ImageTypes
import java.io.File

/**
 * Decodes the album's page files. The files are stored as plain images, so "decrypt" is a
 * plain decode; the context is not needed for it.
 */
object EncryptAndDecryptFiles {

    /**
     * Decodes the file: a double page gives its left and right halves, split at width/2, any
     * other type the one bitmap. A file that does not decode gives an empty list.
     */
    fun decryptBitmaps(file: File, context: Context, type: Int): List<Bitmap> {
        // A file that does not decode yields no pages rather than an error.
        val bitmap = decryptBitmap(file, context) ?: return emptyList()
        if (type != ImageTypes.getDoublePageType()) {
            return listOf(bitmap)
        }
        // A width of 1000 gives half 500: the left half covers x 0 to 499 and the right half x 500
        // to 999, each at full height.
        val half = bitmap.width / 2
        return listOf(
            Bitmap.createBitmap(bitmap, 0, 0, half, bitmap.height),
            Bitmap.createBitmap(bitmap, half, 0, half, bitmap.height)
        )
    }

    /** Decodes the file into one bitmap, or null when it is not an image. */
    @Suppress("UNUSED_PARAMETER")
    fun decryptBitmap(file: File, context: Context): Bitmap? {
        return BitmapFactory.decodeFile(file.absolutePath)
    }
}
