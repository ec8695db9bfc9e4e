/*
 * Single callback taking the book name, the loaded bitmap and a numeric image type.
 */
package ya

import android.graphics.Bitmap

/**
 * Told by the image loader each time an image has been loaded.
 */
interface ImageLoadListener {
    fun setPercent(book: String, imageBitmap: Bitmap, imageType: Int)
}
