package oa

/**
 * Preference keys shared by the viewer's screens.
 */
object AppConstants {
    /**
     * True when the user has stopped the album music.
     */
    const val musicStoppedKey = "musicStopped"
}
