// Stand-in for the Flutter embedding's activity (the host program, not served): it creates the
// engine and hands it to j(engine), where the app registers its plugins and channels.
package io.flutter.embedding.android

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/**
 * Activity that hosts a FlutterEngine. Subclasses configure the engine in j().
 */
open class i_2 : Activity() {

    /**
     * The engine created in onCreate; null before it.
     */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (q0() == e_2.transparent) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        val engine = FlutterEngine(this)
        flutterEngine = engine
        j(engine)
    }

    /**
     * Called once from onCreate with the new engine.
     */
    open fun j(flutterEngine: FlutterEngine) {}

    /**
     * The window's background mode; opaque unless a subclass says otherwise.
     */
    open fun q0(): e_2 = e_2.opaque
}
