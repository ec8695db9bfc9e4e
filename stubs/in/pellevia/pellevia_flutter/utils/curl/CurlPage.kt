// Stand-in for the page-curl renderer's page (an OpenGL page curl, not served): what one sheet
// shows on its front and back.
package `in`.pellevia.pellevia_flutter.utils.curl

import android.graphics.Bitmap

/**
 * One sheet. Each side holds either a texture or a plain colour, whichever was set last.
 */
class CurlPage {
    companion object {
        const val SIDE_FRONT = 1
        const val SIDE_BACK = 2
    }

    private val textures = arrayOfNulls<Bitmap>(2)
    private val colors = arrayOfNulls<Int>(2)

    /** Shows the bitmap on the side (SIDE_FRONT or SIDE_BACK); other side values are ignored. */
    fun setTexture(bitmap: Bitmap?, side: Int) {
        val i = slot(side) ?: return
        textures[i] = bitmap
        colors[i] = null
    }

    /** Fills the side (SIDE_FRONT or SIDE_BACK) with the colour; other side values are ignored. */
    fun setColor(color: Int, side: Int) {
        val i = slot(side) ?: return
        colors[i] = color
        textures[i] = null
    }

    /** The side's texture, or null when it has a colour or nothing. */
    fun getTexture(side: Int): Bitmap? = slot(side)?.let { textures[it] }

    /** The side's colour, or null when it has a texture or nothing. */
    fun getColor(side: Int): Int? = slot(side)?.let { colors[it] }

    /** Clears both sides. */
    fun reset() {
        textures.fill(null)
        colors.fill(null)
    }

    private fun slot(side: Int): Int? = when (side) {
        SIDE_FRONT -> 0
        SIDE_BACK -> 1
        else -> null
    }
}
