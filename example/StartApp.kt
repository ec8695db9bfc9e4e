// The start: plays the host (Android, under Robolectric) and the Dart side for one input file.
// It writes the input's rows into the album database, sends its channel calls through the Flutter
// stand-in's messenger, opens the album viewer that showCurlAlbum starts, taps the input's views
// and prints what the screen shows after each step (PNGs under target/start/).
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import `in`.pellevia.pellevia_flutter.R
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView
import `in`.pellevia.pellevia_flutter.view.SampleActivity
import `in`.pellevia.pellevia_flutter.view.activity.CurlActivity
import `in`.pellevia.pellevia_flutter.view.activity.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import oa.AppConstants
import ra.AlbumRepository
import za.PrefsStore
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        // Set only when absent, so a value given with -D on the command line still wins; false
        // makes Robolectric instrument the Android jar at run time.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
        }
        // This must be set before runClasses, because StartRun reads it in its field initializer
        // when JUnit builds the test instance; a missing file throws there.
        System.setProperty("start.input", args.firstOrNull() ?: "example/sample-input.json")
        // Runs the single test under its own runner; the outcome comes back as a Result rather
        // than as an exception.
        val result = JUnitCore.runClasses(StartRun::class.java)
        // Prints each failure's stack trace, so errors inside the run appear on the console.
        result.failures.forEach { println(it.trace) }
        // The exit code is 0 when the test passed and 1 otherwise, so scripts can check it.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/**
 * NATIVE graphics mode draws with real native code, so png() gets actual pixels of the screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {
    /**
     * Read once per test instance; the file must hold a JSON object with the optional keys
     * qualifiers, rows, calls, taps and sample.
     */
    private val input = JsonParser.parseString(File(System.getProperty("start.input")).readText()).asJsonObject
    /**
     * Created up front so png() can write without checking for the folder.
     */
    private val pngDir = File("target/start").apply { mkdirs() }
    /**
     * Counts the PNGs written and numbers their file names, so they sort in step order.
     */
    private var step = 0

    @Test
    fun run() {
        // Applied before any activity is built, so the layouts are inflated for that device
        // configuration.
        input.get("qualifiers")?.let { RuntimeEnvironment.setQualifiers(it.asString) }
        // Robolectric's media player is told each track's length (ten minutes, longer than the run).
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        val app = RuntimeEnvironment.getApplication()
        // The app's own code leaves some cursors open; their leak warnings are not what this shows.
        dalvik.system.CloseGuard.setEnabled(false)

        // The Dart side fills the album database (the app's own file and schema).
        val db = AlbumRepository.getInstance(app).writableDatabase
        // Each table name maps to an array of row objects;
        // {"albums":[{"album_code":"A1","paper_count":3}]} stores the string A1 and the long 3.
        input.getAsJsonObject("rows")?.entrySet()?.forEach { (table, rows) ->
            rows.asJsonArray.forEach { row ->
                val values = ContentValues()
                // Every value must be a JSON primitive; a null or nested value throws and ends the
                // run.
                row.asJsonObject.entrySet().forEach { (column, value) ->
                    if (value.asJsonPrimitive.isNumber) values.put(column, value.asLong) else values.put(column, value.asString)
                }
                // insert returns -1 instead of throwing for a row the table rejects, so the count
                // printed below is the rows given, not the rows stored.
                db.insert(table, null, values)
            }
            println("rows: ${rows.asJsonArray.size()} into $table")
        }

        // The launcher starts MainActivity; the engine calls configureFlutterEngine(engine).
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The !! ends the run at once if the activity has no engine.
        val messenger = main.flutterEngine!!.dartExecutor.binaryMessenger
        println("MainActivity started, plugins ${main.flutterEngine!!.plugins}")
        // Holds the last CurlActivity start seen; it is opened below, after all calls have run.
        var curlIntent: Intent? = null
        input.getAsJsonArray("calls")?.forEach { call ->
            val method = call.asJsonObject.get("method").asString
            // A call without arguments sends null.
            val arguments = call.asJsonObject.get("arguments")?.let { toDart(it) }
            // Read right after send returns, so only a reply delivered during send counts; a later
            // reply prints after the no-reply line.
            var replied = false
            messenger.send("pelleviaNative", method, arguments) { reply ->
                replied = true
                println("call $method -> ${if (reply is ByteArray) "bytes \"" + String(reply) + "\"" else reply}")
            }
            if (!replied) println("call $method -> no reply")
            // nextStartedActivity takes the intent off the queue, so each start is reported once,
            // and only one start per call is looked at.
            shadowOf(main).nextStartedActivity?.let {
                println("  started ${it.component?.className} with ${it.extras?.keySet()?.sorted()?.associateWith { key -> it.extras?.get(key) }}")
                if (it.component?.className == CurlActivity::class.java.name) curlIntent = it
            }
        }

        // Skipped entirely when no call started CurlActivity.
        curlIntent?.let { intent ->
            val controller = Robolectric.buildActivity(CurlActivity::class.java, intent).setup()
            val curl = controller.get()
            // Twenty seconds of looper time, that is 200 rounds, for the first pages, images and
            // delayed posts.
            runLooper(curl, 20)
            show(curl, "opened")
            input.getAsJsonArray("taps")?.forEach { tap ->
                val id = curl.resources.getIdentifier(tap.asString, "id", curl.packageName)
                curl.findViewById<View>(id).performClick()
                runLooper(curl, 2)
                show(curl, "tap ${tap.asString}")
                shadowOf(curl).nextStartedActivity?.let {
                    // A share wrapped in a chooser carries the real intent under EXTRA_INTENT; a
                    // plain start is printed as it is.
                    val shared = it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: it
                    println("  started ${shared.action} ${shared.extras?.keySet()?.sorted()?.associateWith { key -> shared.extras?.get(key) }}")
                }
            }
            // Runs the rest of the lifecycle, so the activity's pause, stop and destroy code runs
            // too.
            controller.pause().stop().destroy()
        }

        // The key extra is the JSON text of sample.key, such as {"images":[]}, and albumId must be
        // a primitive.
        input.getAsJsonObject("sample")?.let { sample ->
            val intent = Intent(app, SampleActivity::class.java)
                .putExtra("key", sample.get("key").toString())
                .putExtra("albumId", sample.get("albumId").asString)
            val activity = Robolectric.buildActivity(SampleActivity::class.java, intent).setup().get()
            // Runs pending main-thread work before the layout is read.
            shadowOf(Looper.getMainLooper()).idle()
            // Throws if the curl view's parent is not a ConstraintLayout.
            val ratio = (activity.findViewById<View>(R.id.curl).layoutParams as ConstraintLayout.LayoutParams).dimensionRatio
            // Prints the newest log under the tag map, or null when there is none.
            println("SampleActivity: slots ${ShadowLog.getLogsForTag("map").lastOrNull()?.msg}, curl ratio $ratio")
            png(activity, "sample")
        }
    }

    // The standard codec's types: a list of numbers is a byte array, whole numbers are ints.
    private fun toDart(value: JsonElement): Any? = when {
        value.isJsonObject -> value.asJsonObject.entrySet().associate { (key, element) -> key to toDart(element) }
        value.isJsonArray -> ByteArray(value.asJsonArray.size()) { value.asJsonArray[it].asByte }
        // Gson keeps the number's text, so 3 becomes Int 3, while 3.0 and 3000000000, which is too
        // big for an Int, become Doubles.
        value.asJsonPrimitive.isNumber -> value.asNumber.toString().toIntOrNull() ?: value.asDouble
        value.asJsonPrimitive.isBoolean -> value.asBoolean
        else -> value.asString
    }

    // Lets the main looper (with its delayed posts) and the background tasks and downloads run.
    private fun runLooper(activity: Activity, seconds: Int) {
        // Each round moves the main looper's clock by 100 ms and sleeps 10 ms of real time for
        // other threads; 20 seconds gives 200 rounds, about 2 real seconds plus the work done.
        repeat(seconds * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    private fun show(activity: AppCompatActivity, what: String) {
        val curl = activity.findViewById<CurlView>(R.id.curl_view)
        // Every name must be an id in the current layout; a missing one gives a null view and
        // throws.
        val visible = listOf("fab_layout", "fabLayout1", "fabLayout2", "fabLayout3", "fabLayout4", "fabLayout5",
            "fabLayout6", "fabLayout7", "back_arrow_fabLayout", "progressBar_constraint").filter {
            activity.findViewById<View>(activity.resources.getIdentifier(it, "id", activity.packageName)).visibility == View.VISIBLE
        }
        val slider = activity.findViewById<RecyclerView>(R.id.imageview_slider_recyclerView)
        val logo = activity.findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView)
        // Prints one line per step: page index, progress text, visible containers, slider state,
        // logo, music preference and whether the activity is finishing.
        println("[$what] page ${curl.currentIndex}, progress ${activity.findViewById<TextView>(R.id.progress_textView).text}, " +
            "visible $visible, slider ${if (slider.visibility == View.VISIBLE) "shown (${slider.adapter?.itemCount} items)" else "hidden"}" +
            ", logo ${if (logo.visibility == View.VISIBLE) "shown" else "hidden"}${if (logo.drawable != null) " (image set)" else ""}" +
            ", music ${if (PrefsStore.get(activity, AppConstants.musicStoppedKey, false)) "stopped" else "on"}" +
            (if (activity.isFinishing) ", finishing" else ""))
        // Looks only at the latest dialog, and only while it still shows; its title is read from
        // the AppCompat alert layout.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.let {
            println("  dialog: ${it.text}")
        }
        // The zoom dialog is found by its fragment tag.
        if (activity.supportFragmentManager.findFragmentByTag("image") != null) println("  zoom dialog shown")
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // More than one child in the content frame means an overlay was added; its texts are
        // printed in child order.
        if (content.childCount > 1) println("  tour step: ${texts(content.getChildAt(content.childCount - 1)).joinToString(" / ")}")
        // Robolectric keeps the latest toast of the whole run, so the same toast can be printed
        // again at later steps.
        ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it") }
        png(activity, what)
    }

    /**
     * Collects texts depth first in child order; views that are neither text nor groups add
     * nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun png(activity: Activity, what: String) {
        val root = activity.window.decorView.rootView
        // A window not yet laid out has no size, so nothing is written and no step number is used.
        if (root.width == 0 || root.height == 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The third image for "tap fab1" is named 03-tap-fab1.png.
        val file = File(pngDir, "%02d-%s.png".format(++step, what.replace(' ', '-')))
        // PNG is lossless, so the quality value of 100 has no effect here.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
