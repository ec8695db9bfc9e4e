/*
 * Turns a colour string into an Android colour int; the context argument is accepted but not read.
 */
package ab

import android.content.Context
import android.graphics.Color

object ColorResolver {

    /**
     * The colour int of a "#rrggbb" string, e.g. "#ff0000" gives opaque red. Throws
     * IllegalArgumentException for a string that is not a colour.
     */
    @Suppress("UNUSED_PARAMETER")
    fun resolve(context: Context, color: String): Int {
        return Color.parseColor(color)
    }
}
