// Stand-in for the Flutter tool's generated plugin registrant (the host program, not served): it
// registers the app's one plugin, shared_preferences, on the engine's messenger.
package io.flutter.plugins

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine

/**
 * Registers the app's Flutter plugins on an engine.
 */
object GeneratedPluginRegistrant {

    /**
     * shared_preferences answers on its channel from the SharedPreferences file
     * "FlutterSharedPreferences": setBool stores args "key" (already prefixed "flutter." by Dart)
     * and "value" and replies true. Other methods get no reply.
     */
    @JvmStatic
    fun registerWith(engine: FlutterEngine) {
        val prefs = engine.context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // Only setBool gets an answer here, while the shared_preferences plugin also answers
        // reads, removals and its other setters.
        engine.dartExecutor.binaryMessenger.setMessageHandler("plugins.flutter.io/shared_preferences") { call, reply ->
            if (call.method == "setBool") {
                prefs.edit().putBoolean(call.argument<String>("key")!!, call.argument<Boolean>("value")!!).commit()
                reply(true)
            }
        }
        engine.plugins.add("shared_preferences")
    }
}
