package `in`.pellevia.pellevia_flutter.view.activity

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.AsyncTask
import android.os.StrictMode
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.android.synthetic.main.activity_curl.*
import settings.SettingsListener
import images.ImageLoadListener
import album.AlbumListener
import utils.AppLogger
import utils.StorageUtils
import keys.BitmapKeys

/**
 * Activity that shows pages through a CurlView and receives settings, image-load and album
 * callbacks.
 */
class CurlActivity : AppCompatActivity(), SettingsListener, ImageLoadListener,
    AlbumListener {
    private val pageCount: Int

    private lateinit var context: Context
    private var cachedPosition: Int? = null

    /**
     * Gives the CurlView its page count from countPages().
     */
    private inner class CurlPageAdapter : CurlView.CurlPageProvider {
        override fun getPageCount(): Int {
            return countPages()
        }


    }

    /**
     * Runs the image cache action that matches the given code.
     */
    inner class ActionTask : AsyncTask<Any?, Void?, Void?>() {
        /**
         * params[0] must be an Int, or the cast throws ClassCastException. The checks run in order
         * and only the first match is handled, so if currentIndex2 equals minPage only
         * handleCurrentIndex() runs. An index that matches none of them does nothing.
         */
        override fun doInBackground(vararg params: Any?): Void? {
            val userIndex = params[0] as Int
            val correctionOfUserIndex = userIndex

            if (correctionOfUserIndex == currentIndex2) {
                getImageCache()?.handleCurrentIndex()
            } else if (correctionOfUserIndex == minPage) {
                getImageCache()?.handleMinPage()
            } else if (correctionOfUserIndex == maxPage) {
                getImageCache()?.handleMaxPage()
            } else if (correctionOfUserIndex == pageLimit) {
                getImageCache()?.handlePageLimit()
            }
            return null
        }
    }


    /**
     * CurlView size changed observer.
     */
    private inner class SizeChangeListener : CurlView.CurlSizeListener {
        /**
         * A view wider than tall, such as 1920x1080, gets view mode 2 with no margins. Otherwise
         * it gets mode 1 with 10% margins on each side. A square view takes the second branch.
         */
        override fun onSizeChanged(width: Int, height: Int) {
            if (width > height) {
                getCurl().setViewMode(2)
                getCurl().setMargins(0f, 0f, 0f, 0f)
            } else {
                getCurl().setViewMode(1)
                getCurl().setMargins(.1f, .1f, .1f, .1f)
            }
        }
    }


    companion object {
        /**
         * These maps belong to the companion, so every CurlActivity instance shares them for the
         * life of the process.
         */
        private var booleanCache = HashMap<String, Boolean>()
        private var integerCache = HashMap<String, Int>()

        /**
         * Returns the map itself, so a caller's changes are seen by every other caller.
         */
        fun getBooleanCache(): HashMap<String, Boolean> {
            return booleanCache
        }

        fun getIntegerCache(): HashMap<String, Int> {
            return integerCache
        }

        /**
         * Downloads "<base URL>/<musicName>" into the storage folder as "<musicName>.mp3". If that
         * file already exists, this counts as success and no request is made. A 403 response marks
         * page index with "4" and gives false.
         */
        class AlbumMusicDownloadTask(
            private val curlActivity: CurlActivity,
            private val index: Int,
            private val musicName: String,
            private val audioUrl: String
        ) :
            AsyncTask<String, Int, Boolean>() {
            override fun doInBackground(vararg params: String?): Boolean? {
                val folder = StorageUtils.getStorageDir(curlActivity)
                if (!folder.exists()) {
                    folder.mkdir() //If there is no folder it will be created.
                }
                val musicFolder = File(folder, "/")
                if (!musicFolder.exists()) {
                    musicFolder.mkdir()
                }
                val musicUrl = MainActivity.getBaseUrl() + "/" + musicName
                AppLogger.log(
                    "CurlActivity : ", "DownloadAlbumMusic()  " + musicName + " :: " +
                            musicUrl + " "
                )
                val musicFile = File(musicFolder, "$musicName.mp3")
                try {
                    val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
                    StrictMode.setThreadPolicy(policy)
                    if (!musicFile.exists()) {
                        val url = URL(musicUrl)
                        AppLogger.log(
                            "CurlActivity : ", "DownloadAlbumMusic() inside if() " +
                                    audioUrl + " "
                        )

                        // open a URL connection
                        val urlc = url.openConnection() as HttpURLConnection
                        // Reading responseCode sends the request. Any code other than 403 goes on
                        // to the download. For codes of 400 and above, HttpURLConnection throws
                        // when inputStream is read, so the catch below returns false.
                        var responseCode = urlc.responseCode
                        if (responseCode == 403) {
                            if (responseCode == 403) {
                                curlActivity.updatePage(index, "4")
                                return false
                            }
                        } else {
                            val http = url.openConnection() as HttpURLConnection
                            http.requestMethod = "GET"
                            http.doInput = true
                            http.connect()
                            AppLogger.log("CurlActivity: ", "AUDIO: " + http.inputStream)
                            val stream = http.inputStream
                            // Copies in 1024-byte chunks. use closes both streams even when the
                            // copy throws.
                            stream.use { `is` ->
                                FileOutputStream(musicFile).use { os ->
                                    `is`.copyTo(os, 1024)
                                }
                            }
                            return true
                        }
                    } else {
                        return true
                    }
                } catch (e: Exception) {
                    AppLogger.log("Exception 1: ", e.message + "  " + musicFile)
                }
                return false
            }

            /**
             * Runs on the main thread and plays only on a true result. The file is found again by
             * name through StorageUtils.getFile, not through musicFile.
             */
            override fun onPostExecute(result: Boolean?) {
                // Play the downloaded track
                super.onPostExecute(result)
                try {
                    if (result!!) {
                        val file: File =
                            StorageUtils.getFile(curlActivity, "$musicName.mp3")
                        val mp3Path = file.absolutePath
                        curlActivity.playAudio(mp3Path)
                    }
                } catch (e: Exception) {
                }
            }

        }

        /**
         * Same flow as AlbumMusicDownloadTask, saved as logoName + extension. A 403 gives false
         * without touching any page.
         */
        class LogoDownloadTask(
            private val curlActivity: CurlActivity,
            private val logoName: String,
            private val extension: String
        ) :
            AsyncTask<String, Int, Boolean>() {
            override fun doInBackground(vararg params: String?): Boolean? {
                val folder = StorageUtils.getStorageDir(curlActivity)
                if (!folder.exists()) {
                    folder.mkdir() //If there is no folder it will be created.
                }
                val musicFolder = File(folder, "/")
                if (!musicFolder.exists()) {
                    musicFolder.mkdir()
                }
                val logoUrl = MainActivity.getBaseUrl() + "/" + logoName
                AppLogger.log(
                    "CurlActivity : ", "DownloadAlbumMusic()  " + logoName + " :: " +
                            logoUrl + " "
                )
                val musicFile = File(musicFolder, logoName + extension)
                try {
                    val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
                    StrictMode.setThreadPolicy(policy)
                    if (!musicFile.exists()) {
                        val url = URL(logoUrl)
                        AppLogger.log("CurlActivity : ", "DownloadAlbumMusic() inside if()  ")

                        // open a URL connection
                        val urlc = url.openConnection() as HttpURLConnection
                        var responseCode = urlc.responseCode
                        if (responseCode == 403) {
                            if (responseCode == 403) {
                                return false
                            }
                        } else {
                            val http = url.openConnection() as HttpURLConnection
                            http.requestMethod = "GET"
                            http.doInput = true
                            http.connect()
                            AppLogger.log("CurlActivity: ", "AUDIO: " + http.inputStream)
                            val stream = http.inputStream
                            stream.use { `is` ->
                                FileOutputStream(musicFile).use { os ->
                                    `is`.copyTo(os, 1024)
                                }
                            }
                            return true
                        }
                    } else {
                        return true
                    }
                } catch (e: Exception) {
                    AppLogger.log("Exception 1: ", e.message + "  " + musicFile)
                }
                return false
            }

            override fun onPostExecute(result: Boolean?) {
                // Update the UI (e.g., set the downloaded image in an ImageView)
                super.onPostExecute(result)
                try {
                    if (result!!) {
                        val iv: ImageView =
                            curlActivity.activity_curl_studioLogo_imageView
                        // The "#" is prefixed here, so the stored value must hold only the hex
                        // digits. If parseColor throws, the outer catch stops the logo from being
                        // set.
                        iv.setBackgroundColor(Color.parseColor("#" + MainActivity.getLogoBackgroundColor()))
                        // decodeFile returns null when the file cannot be decoded, and that null
                        // is what gets cached under logoKey().
                        curlActivity.getImageCache()?.putBitmap(
                            BitmapKeys.logoKey(),
                            BitmapFactory.decodeFile(
                                StorageUtils.getFile(
                                    curlActivity,
                                    logoName + extension
                                ).absolutePath
                            )
                        )

                        // If the cache is null, !! throws NullPointerException, which lands in the
                        // second catch. Both catches show the same black placeholder.
                        try {
                            val iv1: ImageView =
                                curlActivity.activity_curl_studioLogo_imageView
                            iv1.setImageBitmap(
                                curlActivity.getImageCache()!!
                                    .getBitmap(BitmapKeys.logoKey())
                            )
                        } catch (e: java.lang.IllegalStateException) {
                            // Placeholder of 320x426 at 4 bytes per pixel, which is 136,320 pixels
                            // or 545,280 bytes.
                            val defaultBitmap: Bitmap =
                                Bitmap.createBitmap(320, 426, Bitmap.Config.ARGB_8888)
                            val canvas = Canvas(defaultBitmap)
                            val paint = Paint()
                            paint.color = Color.BLACK
                            canvas.drawRect(
                                0f,
                                0f,
                                320f,
                                426f,
                                paint
                            )
                            val iv1: ImageView =
                                curlActivity.activity_curl_studioLogo_imageView
                            iv1.setImageBitmap(defaultBitmap)
                        } catch (e1: java.lang.Exception) {
                            val defaultBitmap: Bitmap =
                                Bitmap.createBitmap(320, 426, Bitmap.Config.ARGB_8888)
                            val canvas = Canvas(defaultBitmap)
                            val paint = Paint()
                            paint.color = Color.BLACK
                            canvas.drawRect(
                                0f,
                                0f,
                                320f,
                                426f,
                                paint
                            )
                            val iv1: ImageView =
                                curlActivity.activity_curl_studioLogo_imageView
                            iv1.setImageBitmap(defaultBitmap)
                        }
                    }
                } catch (e: java.lang.Exception) {
                }
            }

        }
    }
}
