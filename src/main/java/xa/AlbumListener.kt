/*
 * Callbacks the viewer offers its helpers: bitmap loading, image list and state changes, and the
 * current page.
 */
package xa

import android.graphics.Bitmap

/**
 * What the album's helpers (e.g. the image slider) ask of the album viewer.
 */
interface AlbumListener {
    fun loadImageBitmap(imageUrl: String, imageType: String): Bitmap?

    fun onImageListChanged(position: Int, imageList: ArrayList<String>)

    fun getCurrentPageIndex(): Any

    fun onStateChanged(newState: Int)
}
