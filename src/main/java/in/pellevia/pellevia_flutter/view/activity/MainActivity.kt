/*
 * Hosts the Flutter UI and answers Dart calls on one method channel, mostly by delegating to
 * FileStorage, AlbumRepository and Build/Settings checks. For "showCurlAlbum", display settings
 * are first stored in the companion fields and then showAlbum reads them. showAlbum reads album,
 * music, event and page data from repository cursors, refills CurlActivity's two static caches and
 * starts CurlActivity with the collected values as extras. The caches must be filled before
 * startActivity, because CurlActivity reads them as shared static state.
 */
package `in`.pellevia.pellevia_flutter.view.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.WindowManager

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.TransparencyMode
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import ra.AlbumRepository
import za.AppLogger
import za.FileStorage

/**
 * Flutter Activity that hosts the photo album UI.
 */
class MainActivity : FlutterActivity() {

    /**
     * Must equal the channel name used on the Dart side, or calls from Flutter never reach
     * handleMethodCall.
     */
    private val channelName = "pelleviaNative"

    /**
     * Process-wide state that only this class can write, replaced on every "showCurlAlbum" call;
     * readers elsewhere see the latest album's settings, or these defaults before the first call.
     */
    companion object {
        var studioId: String = ""
            private set
        var publicPath: String = "https://cdn.albumhost.example/albums/"
            private set
        var screenDisplay: Int = 2
            private set
        var albumViewBackgroundColor: String = ""
            private set
        var iconColor: String = ""
            private set
        var iconBackgroundColor: String = ""
            private set
        var studioLogoBackgroundColor: String = ""
            private set
        var progressBarColor: String = ""
            private set
    }

    /**
     * The "FlutterSharedPreferences" file and "flutter." key prefix are where Flutter's
     * shared_preferences plugin stores values, so Dart controls this flag. A missing or false
     * value sets FLAG_SECURE, which blocks screenshots and screen recording of this window.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val sharedPref = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val allowScreenShot = sharedPref.getBoolean("flutter.screen_shot", false)
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        if (!allowScreenShot) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }

        // Every Dart call on this channel is routed to handleMethodCall, on the platform thread.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger, channelName
        ).setMethodCallHandler { call, result ->
            handleMethodCall(call, result)
        }
    }
    /**
     * The Flutter surface is drawn with a transparent background, so areas Flutter leaves
     * unpainted show what lies beneath the activity.
     */
    override fun getTransparencyMode(): TransparencyMode = TransparencyMode.transparent

    /**
     * Dispatches on the method name. A null name, or a name matched by no branch, returns without
     * calling result, so the Dart side gets no reply.
     */
    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method ?: return) {
            "showCurlAlbum" -> {
                // Each !! throws if Dart omits the argument. Fields assigned before the missing
                // one have already been overwritten, so the companion may hold a mix of old and
                // new settings.
                val albumCode = call.argument<String>("albumCode")!!
                studioId = call.argument<String>("studioId")!!
                publicPath = call.argument<String>("public_path")!!
                // Read as Number because the codec decodes Dart ints as Integer or Long depending
                // on their size; toInt keeps only the low 32 bits of a Long.
                screenDisplay = call.argument<Number>("screen_display")!!.toInt()
                albumViewBackgroundColor = call.argument<String>("album_view_background_color")!!
                iconColor = call.argument<String>("icon_color")!!
                iconBackgroundColor = call.argument<String>("icon_background_color")!!
                studioLogoBackgroundColor = call.argument<String>("studio_logo_background_color")!!
                progressBarColor = call.argument<String>("progress_bar_color")!!
                showAlbum(albumCode)
                result.success(null)
            }

            "saveFile" -> {
                val fileName = call.argument<String>("fileName")!!
                val fileData = call.argument<ByteArray>("fileData")!!
                // Replies true once saveFile returns; an exception from it propagates out of the
                // handler instead of producing a reply.
                FileStorage.saveFile(this, fileName, fileData)
                result.success(true)
            }

            "getFile" -> {
                val fileName = call.argument<String>("fileName")!!
                // The reply is exactly what readFile returns, passed through to Dart unchanged.
                result.success(FileStorage.readFile(this, fileName))
            }

            "sample" -> {
                // Only obtains the repository instance, so it gets created if it doesn't exist
                // yet; the reply carries no data.
                AlbumRepository.getInstance(this)
                result.success(null)
            }

            "isRunningOnEmulator" -> {
                // If detection throws, Dart receives false and the second reply below is skipped.
                val isEmulator = try {
                    isRunningOnEmulator()
                } catch (e: Exception) {
                    result.success(false)
                    return
                }
                try {
                    result.success(isEmulator)
                } catch (e: Exception) {
                    result.success(false)
                }
            }

            "isDeveloperModeEnabled" -> {
                // Reads the developer-options switch with a default of 0, so a missing setting
                // counts as disabled; only the value 1 counts as enabled.
                val isDevMode = try {
                    val enabled = Settings.Secure.getInt(
                        contentResolver,
                        Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0
                    )
                    AppLogger.log("MainActivity", "isDeveloperModeEnabled $enabled")
                    enabled == 1
                } catch (e: Exception) {
                    result.success(false)
                    return
                }
                try {
                    result.success(isDevMode)
                } catch (e: Exception) {
                    result.success(false)
                }
            }


        }
    }

    /**
     * Suppresses the lint warning that getColumnIndex may return -1, so every column name read
     * below must exist in its cursor.
     */
    @SuppressLint("Range")
    private fun showAlbum(selectedAlbum: String) {
        AppLogger.log("MainActivity :: ", "showAlbum :: studioId = $studioId")
        AppLogger.log("MainActivity :: ", "showAlbum :: publicPath = $publicPath")
        AppLogger.log("MainActivity :: ", "showAlbum :: screenDisplay = $screenDisplay")
        AppLogger.log("MainActivity :: ", "showAlbum :: albumViewBackgroundColor = $albumViewBackgroundColor")
        AppLogger.log("MainActivity :: ", "showAlbum :: iconColor = $iconColor")
        AppLogger.log("MainActivity :: ", "showAlbum :: iconBackgroundColor = $iconBackgroundColor")
        AppLogger.log("MainActivity :: ", "showAlbum :: studioLogoBackgroundColor = $studioLogoBackgroundColor")

        // Only the first row of each cursor is used. The album must have a row, because eventCode
        // stays null otherwise and getEvent(eventCode!!) throws.
        val dbHelper = AlbumRepository.getInstance(this)
        var eventCode: String? = null
        var albumSize: String? = null
        var albumType: Int? = null
        var orientation: String? = null
        var eventType: Int? = null
        val album = dbHelper.getAlbum(selectedAlbum)
        var updatedAt: Int? = null
        if (album.count > 0) {
            if (album.moveToFirst()) {
                eventCode = album.getString(album.getColumnIndex("event_code")) ?: ""
                albumType = album.getInt(album.getColumnIndex("type"))
                updatedAt = 10
                albumSize = album.getString(album.getColumnIndex("size")) ?: ""
                // Size is "WIDTHxHEIGHT". For example, "1200x800" gives Landscape, "800x1200"
                // gives Portrait and "1000x1000" gives Square. Any other format makes toInt or the
                // index access throw.
                orientation = albumSize!!.split("x").let {
                    // Determine Album Orientation
                    when {
                        it[0].toInt() > it[1].toInt() -> "Landscape"
                        it[0].toInt() < it[1].toInt() -> "Portrait"
                        else -> {
                            "Square"
                        }
                    }
                }
            }
        }
        // Each cursor is closed once its row has been read, before the next query opens another.
        album.close()
        //retrieve music file name from album DB
        val musicCursor = dbHelper.getAlbumMusic(selectedAlbum)
        // Stays empty when the album has no music row.
        var musicFileName = ""
        if (musicCursor.count > 0) {
            if (musicCursor.moveToFirst()) {
                musicFileName = musicCursor.getString(musicCursor.getColumnIndex("music")) ?: ""
            }
        }
        musicCursor.close()
        // eventType stays null when no event row matches, and the null is passed on as the extra.
        val eventCursor = dbHelper.getEvent(eventCode!!)
        if (eventCursor.count > 0) {
            if (eventCursor.moveToFirst()) {
                eventType = eventCursor.getInt(eventCursor.getColumnIndex("type"))
            }
        }
        eventCursor.close()

        // Cleared first so entries from a previously shown album can't leak into this one.
        CurlActivity.booleanCache.clear()
        CurlActivity.integerCache.clear()
        for (page in dbHelper.getAlbumPages(selectedAlbum)) {
            // only the first image of each page is registered
            var image = page.images?.firstOrNull()?.image
            // The key is albumCode followed directly by imageName, so "A12" and "p1.jpg" give
            // "A12p1.jpg". A page with no image produces the key "nullnull", where the last such
            // page overwrites earlier ones. A null pageNumber throws.
            CurlActivity.integerCache["${image?.albumCode}${image?.imageName}"] = page.pageNumber!!
            // Records whether the page's image file already exists locally under the same key.
            CurlActivity.booleanCache["${image?.albumCode}${image?.imageName}"] = FileStorage.getFile(
                this,
                "${image?.albumCode}${image?.imageName}"
            ).exists()
            AppLogger.log(
                "MainActivity :: ",
                "CurlActivity.imageDownloadStatusMap :: Hasmap-> " + image?.albumCode + " :: " + image?.imageName
            )
            AppLogger.log(
                "MainActivity :: ",
                "CurlActivity.imageDownloadStatusMap :: Hasmap-> " + FileStorage.getFile(
                    this,
                    "${image?.albumCode}${image?.imageName}"
                ).path
            )
            AppLogger.log(
                "MainActivity :: ",
                "CurlActivity.imageDownloadStatusMap :: Hasmap-> " + FileStorage.getFile(
                    this,
                    "${image?.albumCode}${image?.imageName}"
                ).absolutePath
            )
        }
        // Carries the values read above. isNeedToRefresh is always true from this path.
        val intent = Intent(applicationContext, CurlActivity::class.java)
        intent.putExtra("eventCode", eventCode)
        intent.putExtra("albumCode", selectedAlbum)
        intent.putExtra("albumType", albumType)
        intent.putExtra("updatedAt", updatedAt)
        intent.putExtra("musicFileName", musicFileName)
        intent.putExtra("albumSize", albumSize)
        intent.putExtra("eventType", eventType)
        intent.putExtra("orientation", orientation)
        intent.putExtra("isNeedToRefresh", true)
        startActivity(intent)
    }

    /**
     * Returns true if any heuristic matches. The first block matches SDK phone images, whose
     * fingerprint, manufacturer, product, brand and model are all consistent with an SDK build.
     * The second block checks common emulator markers, where && binds tighter than ||. For
     * example, the QC_Reference_Phone board counts only when the manufacturer test also passes,
     * and a generic brand counts only together with a generic device.
     */
    fun isRunningOnEmulator(): Boolean {
        val fingerprint = Build.FINGERPRINT
        if (fingerprint.startsWith("google/sdk_gphone_")) {
            if (fingerprint.endsWith(":user/release-keys") && Build.MANUFACTURER == "Google" && Build.PRODUCT.startsWith(
                    "sdk_gphone_"
                ) && Build.BRAND == "google" && Build.MODEL.startsWith("sdk_gphone_")
            ) {
                return true
            }
        }
        if (fingerprint.contains("generic") ||
            fingerprint.contains("unknown") ||
            Build.MODEL.contains("google_sdk") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for x86") ||
            "QC_Reference_Phone" == Build.BOARD && !"Xiaomi".equals(Build.MANUFACTURER, ignoreCase = true) ||
            Build.MANUFACTURER.contains("Genymotion") ||
            Build.HOST.startsWith("Build") || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith(
                "generic"
            )) || "google_sdk" == Build.PRODUCT
        ) {
            return true
        }
        return false
    }


}
