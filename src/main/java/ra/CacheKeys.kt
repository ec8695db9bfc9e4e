/*
 * Holds the fixed cache key under which the studio logo is kept.
 */
package ra

/**
 * Image cache keys that are not album image names.
 */
object CacheKeys {

    private const val STUDIO_LOGO_KEY = "studio_logo"

    /**
     * Key of the studio logo in the image cache.
     */
    fun getStudioLogoKey(): String = STUDIO_LOGO_KEY
}
