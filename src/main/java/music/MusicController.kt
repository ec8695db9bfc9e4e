/*
 * Holds one process-wide pause flag; @Volatile lets other threads see each write at once.
 */
package music

/**
 * Whether the album music is paused, shared across the process.
 */
object MusicController {

    @Volatile
    private var paused = false

    fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    fun isPaused(): Boolean = paused
}
