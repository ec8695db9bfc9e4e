// Stand-in for the Flutter embedding's activity (the host program, not served): it creates the
// engine and hands it to configureFlutterEngine(engine), where the app registers its plugins and
// channels.
package io.flutter.embedding.android

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/**
 * Activity that hosts a FlutterEngine. Subclasses configure the engine in configureFlutterEngine().
 */
open class FlutterActivity : Activity() {

    /**
     * The engine created in onCreate; null before it.
     */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (getTransparencyMode() == TransparencyMode.transparent) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        val engine = FlutterEngine(this)
        flutterEngine = engine
        // Flutter's base configureFlutterEngine registers the generated plugins, but this stub's
        // does nothing, so plugins are registered only when a subclass does it.
        configureFlutterEngine(engine)
    }

    /**
     * Called once from onCreate with the new engine.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    /**
     * The window's transparency; opaque unless a subclass says otherwise.
     */
    open fun getTransparencyMode(): TransparencyMode = TransparencyMode.opaque
}
