/*
 * Launches MainActivity and calls its Flutter method channel the way the Dart side does, then
 * checks the replies and side effects. Side effects include the window's secure flag, files under
 * app_flutter, the album database, emulator and developer mode answers, and the intent and static
 * caches that showCurlAlbum prepares for CurlActivity. Settings and Build values are changed
 * through Robolectric between calls, and some tests launch a fresh activity to see state read at
 * start.
 */
package `in`.pellevia.pellevia_flutter

import android.provider.Settings
import android.view.WindowManager
import `in`.pellevia.pellevia_flutter.view.activity.CurlActivity
import `in`.pellevia.pellevia_flutter.view.activity.MainActivity
import io.flutter.embedding.android.TransparencyMode
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowBuild
import ra.AlbumRepository
import za.FileStorage
import java.io.File

/** MainActivity over the method channel, as the Dart side calls it. */
class MainActivityTest : AppTest() {

    /**
     * True when FLAG_SECURE is set, which blocks screenshots of the window.
     */
    private fun secure(main: MainActivity) =
        main.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    @Test
    fun startRegistersPluginsAndSecuresWindowUnlessScreenShotsAreAllowed() {
        val main = launchMain()
        assertEquals(listOf("shared_preferences"), main.flutterEngine!!.plugins)
        // "sample" replies with null, unlike an unknown method, which gets no reply at all.
        assertNull(call(main, "sample"))
        // The window is secure by default.
        assertTrue(secure(main))
        assertSame(TransparencyMode.transparent, main.getTransparencyMode())

        // The Dart side allows screenshots through the shared_preferences plugin.
        main.flutterEngine!!.dartExecutor.binaryMessenger.send("plugins.flutter.io/shared_preferences", "setBool",
            mapOf("key" to "flutter.screen_shot", "value" to true)) {}
        // The flag is read when an activity starts, so a newly launched one shows the changed
        // setting.
        assertFalse(secure(launchMain()))
    }

    @Test
    fun saveFileStoresBytesAndGetFileReadsThemBack() {
        val main = launchMain()
        assertEquals(true, call(main, "saveFile", mapOf("fileName" to "note.txt", "fileData" to "hi".toByteArray())))
        // saveFile writes under the app's app_flutter data folder, and getFile reads from the same
        // place.
        assertEquals("hi", File(app.applicationInfo.dataDir, "app_flutter/note.txt").readText())
        assertArrayEquals("hi".toByteArray(), call(main, "getFile", mapOf("fileName" to "note.txt")) as ByteArray)
        // A missing file gives null rather than an error.
        assertNull(call(main, "getFile", mapOf("fileName" to "missing.txt")))
    }

    @Test
    fun sampleOpensTheAlbumDatabaseWithItsSchema() {
        assertNull(call(launchMain(), "sample"))
        // Lists every table in the album database that "sample" creates.
        val tables = AlbumRepository.getInstance(app).readableDatabase
            .rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet() }
        assertTrue(tables.containsAll(listOf("albums", "events", "images", "studio_logo")))
        assertTrue(app.getDatabasePath("album.db").exists())
    }

    @Test
    fun unknownMethodGetsNoReply() {
        // NO_REPLY marks a call that got no reply, as distinct from a reply of null.
        assertSame(NO_REPLY, call(launchMain(), "unknown"))
    }

    @Test
    fun emulatorRules() {
        val main = launchMain()
        // Under Robolectric's default Build values the device is not an emulator.
        assertEquals(false, call(main, "isRunningOnEmulator"))

        // Changing only the fingerprint, to one containing "generic", is enough to make the answer
        // true.
        ShadowBuild.setFingerprint("acme/generic_x86/device:14/release-keys")
        assertEquals(true, call(main, "isRunningOnEmulator"))

        ShadowBuild.setFingerprint("google/sdk_gphone_x86/x:14/B1/7:user/release-keys")
        ShadowBuild.setManufacturer("Google"); ShadowBuild.setBrand("google")
        ShadowBuild.setProduct("sdk_gphone_x86"); ShadowBuild.setModel("sdk_gphone_x86")
        assertTrue(main.isRunningOnEmulator())
        // Every marker must match: another brand is not a Google emulator image.
        ShadowBuild.setBrand("acme")
        assertFalse(main.isRunningOnEmulator())

        // The remaining cases use a plain fingerprint with a reference board. With that board, a
        // xiaomi manufacturer gives false and any other gives true.
        ShadowBuild.setFingerprint("acme/phone/device:14/user/release-keys")
        ShadowBuild.setModel("Phone"); ShadowBuild.setProduct("phone")
        ShadowBuild.setBoard("QC_Reference_Phone")
        ShadowBuild.setManufacturer("xiaomi")
        assertFalse(main.isRunningOnEmulator())
        ShadowBuild.setManufacturer("Acme")
        assertTrue(main.isRunningOnEmulator())
    }

    @Test
    fun developerModeOnlyWhenTheGlobalSettingIsOne() {
        val main = launchMain()
        assertEquals(false, call(main, "isDeveloperModeEnabled"))
        // Android keeps this key in the global table and reads it there through Settings.Secure;
        // Robolectric keeps the secure table apart, so the test writes where the code reads.
        Settings.Secure.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        assertEquals(true, call(main, "isDeveloperModeEnabled"))
        Settings.Secure.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 2)
        // Any value other than 1, such as 2, counts as disabled.
        assertEquals(false, call(main, "isDeveloperModeEnabled"))
    }

    @Test
    fun showCurlAlbumKeepsThemeFillsPageCachesAndStartsTheViewer() {
        // Only the second photo is stored, so the caches show which pages still need downloading.
        album(music = "song", stored = mapOf("A1p2.jpg" to photo(0)))
        val intent = showAlbum(launchMain(), "http://127.0.0.1:9/")
        assertEquals(CurlActivity::class.java.name, intent.component!!.className)
        assertEquals("A1", intent.getStringExtra("albumCode"))
        assertEquals("E1", intent.getStringExtra("eventCode"))
        assertEquals(1, intent.getIntExtra("eventType", 0))
        assertEquals("song", intent.getStringExtra("musicFileName"))
        // The album size is passed on as WIDTHxHEIGHT, and its orientation is derived from it.
        assertEquals("1200x800", intent.getStringExtra("albumSize"))
        assertEquals("Landscape", intent.getStringExtra("orientation"))
        // publicPath keeps the server URL that CurlActivity downloads from.
        assertEquals("http://127.0.0.1:9/", MainActivity.publicPath)
        assertEquals("3949AB", MainActivity.iconBackgroundColor)
        // integerCache maps each photo file to its page number. booleanCache maps it to whether
        // the file is already stored.
        assertEquals(mapOf("A1p1.jpg" to 1, "A1p2.jpg" to 2, "A1p3.jpg" to 3), CurlActivity.integerCache.toMap())
        assertEquals(mapOf("A1p1.jpg" to false, "A1p2.jpg" to true, "A1p3.jpg" to false), CurlActivity.booleanCache.toMap())
        assertTrue(FileStorage.getFile(app, "A1p2.jpg").exists())
    }

    @Test
    fun albumOrientationFollowsItsSize() {
        // Wider than tall gives Landscape, taller gives Portrait, and equal sides give Square.
        for ((size, orientation) in listOf("1200x800" to "Landscape", "800x1200" to "Portrait", "800x800" to "Square")) {
            album(size = size)
            assertEquals(orientation, showAlbum(launchMain()).getStringExtra("orientation"))
            // Clears the albums table so the next pass finds only its own album A1.
            AlbumRepository.getInstance(app).writableDatabase.execSQL("DELETE FROM albums")
        }
    }
}
