/*
 * Turns ConnectivityManager's default-network callback into Result values for one activity.
 * register installs a callback whose onAvailable and onLost each post a Result to the UI thread.
 * Each register call adds another callback.
 */
package za

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/**
 * Reports changes of the default network to an activity.
 */
class ConnectivityMonitor(context: Context) {

    /**
     * One change: [isConnected] is true when a network became available, false when it was lost.
     */
    data class Result(val isConnected: Boolean)

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Registers a callback on the default network. Each time a network becomes available or is
     * lost, [onChange] runs on the activity's UI thread.
     */
    fun register(activity: Activity, onChange: (Result) -> Unit) {
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            // These callbacks are not delivered on the UI thread, so each event is posted there
            // before onChange runs.
            override fun onAvailable(network: Network) {
                activity.runOnUiThread { onChange(Result(true)) }
            }

            override fun onLost(network: Network) {
                activity.runOnUiThread { onChange(Result(false)) }
            }
        })
    }
}
