// Stand-in for the Flutter engine (the host program, not served): it owns the one messenger over
// which the Dart side (played here by the start example and the tests) talks to the app.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

/**
 * Engine of one Flutter activity. Its Dart executor holds the messenger.
 */
class FlutterEngine(context: Context) {

    /**
     * Application context, used by the plugins (shared_preferences reads its file through it).
     */
    val context: Context = context.applicationContext ?: context

    /**
     * Names of the plugins that GeneratedPluginRegistrant registered on this engine.
     */
    val plugins = mutableListOf<String>()

    val dartExecutor = DartExecutor()

    /**
     * Runs the Dart side; here it only holds the engine's messenger.
     */
    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
