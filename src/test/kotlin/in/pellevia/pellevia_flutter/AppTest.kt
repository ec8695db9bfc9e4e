/*
 * Base for the Robolectric tests of the viewer. setUpHost clears shared state before each test,
 * and stopServer shuts any local server after it. A test seeds rows with album and may start serve
 * with file bytes. It then opens MainActivity and CurlActivity through showAlbum and openViewer,
 * and lets posted and background work finish with runLooper. requests logs every path the server
 * was asked for.
 */
package `in`.pellevia.pellevia_flutter

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import `in`.pellevia.pellevia_flutter.view.activity.CurlActivity
import `in`.pellevia.pellevia_flutter.view.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import ra.AlbumRepository
import za.FileStorage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration

/**
 * What the tests share: the Dart side (album rows and channel calls), the album server (the JDK's
 * HttpServer on 127.0.0.1) and the main looper with the background tasks.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * A getter, so each access returns the application of the running test.
     */
    protected val app get() = RuntimeEnvironment.getApplication()
    private var server: HttpServer? = null

    /** Paths (with query) that the album server was asked for. */
    protected val requests = mutableListOf<String>()

    /** A port that refuses connections: an album server that is not there. */
    protected val noServer = "http://127.0.0.1:1/"

    @Before
    fun setUpHost() {
        // The repository is one per process; each test has a new application and database file.
        AlbumRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Every MediaPlayer source reports a 600,000 ms duration and no preparation delay, so any
        // stored or downloaded bytes can be played.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        dalvik.system.CloseGuard.setEnabled(false)
    }

    @After
    fun stopServer() {
        // stop(0) closes at once; tests that never called serve have nothing to stop.
        server?.stop(0)
    }

    /** Serves files by name (a missing name answers 404); returns the base URL. */
    protected fun serve(files: Map<String, ByteArray>): String {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            synchronized(requests) { requests.add(exchange.requestURI.toString()) }
            // The path leaves out the query and its leading slash is cut, so
            // "/file_details?type=5" looks up "file_details" while requests keeps the full URI.
            val body = files[exchange.requestURI.path.trimStart('/')]
            // A length of -1 sends the 404 with no body; a 200 declares the exact byte count.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        this.server = server
        return "http://127.0.0.1:${server.address.port}/"
    }

    /** A JPEG photo of one colour. */
    protected fun photo(color: Int, width: Int = 600, height: Int = 400): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    }

    /**
     * Writes an album as the Dart side does: album "A1" of event "E1", one image per entry of
     * types (pages "p1", "p2", … in order); with stored, the image files are in the app's storage
     * and marked downloaded.
     */
    protected fun album(
        types: List<Int> = listOf(1, 1, 1),
        size: String = "1200x800",
        eventType: Int = 1,
        music: String = "",
        logo: Boolean = false,
        stored: Map<String, ByteArray> = emptyMap()
    ) {
        val db = AlbumRepository.getInstance(app).writableDatabase
        db.insert("albums", null, ContentValues().apply {
            put("album_code", "A1"); put("event_code", "E1"); put("type", 1); put("size", size)
            // Half the image count rounded up: 3 images give (3 + 1) / 2 = 2.
            put("music", music); put("paper_count", (types.size + 1) / 2)
        })
        db.insert("events", null, ContentValues().apply { put("event_code", "E1"); put("type", eventType) })
        types.forEachIndexed { i, type ->
            val name = "A1p${i + 1}.jpg"
            // Only names in stored are written and flagged downloaded; the others stay 0 and count
            // as still to download.
            stored[name]?.let { FileStorage.saveFile(app, name, it) }
            db.insert("images", null, ContentValues().apply {
                put("id", i + 1); put("album_code", "A1"); put("image_name", "p${i + 1}"); put("extension", ".jpg")
                put("type", type); put("page_number", i + 1); put("downloaded", if (name in stored) 1 else 0)
            })
        }
        if (logo) db.insert("studio_logo", null, ContentValues().apply { put("name", "logo"); put("extension", ".png") })
    }

    protected fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Sends a channel call as the Dart side does; the reply, or NO_REPLY when none came. */
    protected fun call(main: MainActivity, method: String, arguments: Map<String, Any?>? = null): Any? {
        var reply: Any? = NO_REPLY
        // The callback can only set reply if it runs before send returns; a reply that comes later
        // is not seen, and NO_REPLY is returned.
        main.flutterEngine!!.dartExecutor.binaryMessenger.send("pelleviaNative", method, arguments) { reply = it }
        return reply
    }

    /** showCurlAlbum with the theme colours, which replies null; the CurlActivity intent that it starts. */
    protected fun showAlbum(main: MainActivity, publicPath: String = noServer): Intent {
        // assertNull also fails on NO_REPLY, so it checks that an answer came and that it was
        // null.
        assertNull(call(main, "showCurlAlbum", mapOf(
            "albumCode" to "A1", "studioId" to "S1", "public_path" to publicPath, "screen_display" to 2,
            "album_view_background_color" to "FFFFFF,000000", "icon_color" to "FFEB3B",
            "icon_background_color" to "3949AB", "studio_logo_background_color" to "FFFFFF",
            "progress_bar_color" to "E91E63"
        )))
        return shadowOf(main).nextStartedActivity
    }

    /** The album viewer as MainActivity starts it, after the looper and tasks have run. */
    protected fun openViewer(publicPath: String = noServer, seconds: Int = 3): ActivityController<CurlActivity> {
        // The started intent goes straight to buildActivity, so CurlActivity gets exactly the
        // extras MainActivity set.
        val controller = Robolectric.buildActivity(CurlActivity::class.java, showAlbum(launchMain(), publicPath)).setup()
        runLooper(seconds)
        return controller
    }

    /** Runs the main looper (delayed posts included) while background tasks finish, until done. */
    protected fun runLooper(seconds: Int = 3, done: () -> Boolean = { false }) {
        // Each round moves the paused main looper's clock 100 ms and sleeps 20 ms of real time, so
        // 3 seconds is 30 rounds. done is tested before each round, so a condition that is already
        // true runs none.
        repeat(seconds * 10) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The real sleep gives background threads, such as the HTTP server's handler, time to
            // post their work.
            Thread.sleep(20)
        }
    }

    companion object {
        val NO_REPLY = Any()
    }
}
