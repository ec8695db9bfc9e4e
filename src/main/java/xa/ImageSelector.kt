/*
 * Same shape as ImageSelectionListener: a private activity field that any release call leaves
 * null.
 */
package xa

import android.app.Activity

/**
 * Holds the viewer activity until [release] drops it.
 */
class ImageSelector(activity: Activity) {

    private var activity: Activity? = activity

    fun release() {
        activity = null
    }
}
