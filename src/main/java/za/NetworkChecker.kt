/*
 * Looks up the active network anew on every call, so each answer reflects that moment and nothing
 * is cached.
 */
package za

import android.content.Context
import android.net.ConnectivityManager

/**
 * Asks the system whether the device is online right now.
 */
object NetworkChecker {

    /**
     * True when the active network reports itself connected. No active network counts as offline.
     */
    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
