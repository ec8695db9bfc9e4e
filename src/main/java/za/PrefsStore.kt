/*
 * Thin wrappers over one private preferences file, looked up again on each call, with a setter and
 * a getter for each value type; the callers supply the keys.
 */
package za

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's own preferences (music state, tour state, current page and the names of the current
 * page's images). Writes use apply(), so they are saved in the background.
 */
object PrefsStore {

    private const val PREFS_NAME = "pellevia_prefs"

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun save(context: Context, key: String, value: Boolean) {
        // apply returns before the disk write ends, yet a get right after already sees the new
        // value.
        prefs(context).edit().putBoolean(key, value).apply()
    }

    fun get(context: Context, key: String, default: Boolean): Boolean {
        return prefs(context).getBoolean(key, default)
    }

    fun putInt(context: Context, key: String, value: Int) {
        prefs(context).edit().putInt(key, value).apply()
    }

    /**
     * An unset key reads as 0.
     */
    fun getInt(context: Context, key: String): Int {
        return prefs(context).getInt(key, 0)
    }

    fun setString(context: Context, key: String, value: String) {
        prefs(context).edit().putString(key, value).apply()
    }

    /**
     * Null when the key is unset.
     */
    fun getString(context: Context, key: String): String? {
        return prefs(context).getString(key, null)
    }
}
