package `in`.pellevia.pellevia_flutter.view.activity

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.os.AsyncTask
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import cache.BitmapSlotSetter
import `in`.pellevia.pellevia_flutter.R
import `in`.pellevia.pellevia_flutter.utils.EncryptAndDecryptFiles
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView
import model.AlbumImage
import music.MusicController
import data.AlbumRepository
import data.ImageTypes
import settings.SettingsListener
import album.AlbumListener
import imageload.ImageLoadListener
import helper.AppLogger
import helper.FileStorage
import helper.PrefsStore
import java.io.File

// This file shows part of the CurlActivity class: the page curl adapter and size observer,
// the background image decoding task, the cached bitmap loading, and the activity lifecycle
// that pauses and resumes the album music and the curl view.
// Used here, declared in other parts:
//   private fun runDeferredStart()
//   private fun startContent()
//   private fun loadCachedBitmap2(imageUrl: String, imageType: String): Bitmap
//   fun createBlankBitmap(): Bitmap
//   inner class ActionTask : AsyncTask<Any, Void, Void>
//   companion object (booleanCache)
class CurlActivity : AppCompatActivity(),
        SettingsListener, ImageLoadListener,
        AlbumListener
        {

    var context: Context? = null
    lateinit var curl: CurlView

    var currentIndex2: Int = 0
    private var isFirstPage: Boolean = false
            var isAlbumOpened: Boolean = false
    private var mediaPlayer: MediaPlayer? = null
    private var musicState: Int = 0
    lateinit var albumSize: String
    private var resumeMusic = false
    private var musicPosition: Int = 0
    private var albumId: String? = null

    private var albumRepository: AlbumRepository? = null
    var imageCache: BitmapSlotSetter? = null

    private var imageDecodeTask: ImageDecodeTask? = null
    var pendingIndex: Int? = null

    var savedIndex: Int? = null
    var cachedBitmap: Bitmap? = null
    private var isResumed = true
    var albumImageList: ArrayList<AlbumImage> = arrayListOf()
    var processedKeys = arrayListOf<String>()
    var currentPage = "0"
    private val maxPage: Int
    private val pageCount: Int

    // Switches the curl view mode and margins when the view size changes.
    private inner class CurlSizeObserver : CurlView.SizeChangedObserver {
        override fun onSizeChanged(width: Int, height: Int) {
            // Wider than tall selects view mode 2 with no margins. Otherwise view mode 1 is used
            // with a 0.1 margin on every side.
            if (width > height) {
                curl.setViewMode(2)
                curl.setMargins(0f, 0f, 0f, 0f)
            } else {
                curl.setViewMode(1)
                curl.setMargins(.1f, .1f, .1f, .1f)
            }
        }
    }

    override fun onPause() {
        isResumed = false
        if (imageDecodeTask != null) {
            imageDecodeTask!!.cancel(true)
        }

        MusicController.setPaused(true)
        AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 1")
        AppLogger.log("CurlActivity: ", MusicController.isPaused().toString())
        AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 2")
        // On the first page the saved index is forced to 0. onResume feeds this stored value back
        // into the curl view.
        if (isFirstPage) {
            PrefsStore.putInt(context!!, "current_index", 0)
        }else {
            PrefsStore.putInt(context!!, "current_index", currentIndex2)
        }
        AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 3")
        AppLogger.log("On pause", "on pause " + mediaPlayer)
        AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 4")

        // Any player error is swallowed, so curl.onPause and super.onPause always run.
        try {
            if (mediaPlayer != null) {
                AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 5")
                // State 0 is pausable and becomes 2, with its position saved for onResume. A
                // player already at 2 is flipped to 0 here, so that onResume's state-0 branch
                // pauses it and restores 2. Together the two steps leave a stopped player stopped.
                if (musicState == 0) {
                    AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 6")
                    findViewById<FloatingActionButton>(R.id.fab5).setImageResource(R.drawable.ic_music_stop_note_black_24dp)
                    musicState = 2
                    mediaPlayer!!.pause()
                    AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 7")
                    // Read after pause() so the saved position matches the point where playback
                    // stopped. onResume seeks back to it.
                    musicPosition = mediaPlayer!!.currentPosition
                    resumeMusic = true
                    AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 8")
                } else if (musicState == 2) {
                    AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 9")
                    musicState = 0
                }
            }
        } catch (e: Exception) {
        }
        curl.onPause()
        AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 10")

        super.onPause()
        ActionTask().execute(maxPage)
    }

    override fun onResume() {
        isResumed = true
        AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 1")
        curl.setCurrentIndex(PrefsStore.getInt(context!!, "current_index"))
        AppLogger.log("CurlActivity: ", "isFABOpen: $isAlbumOpened")
        if (isAlbumOpened) {
            AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 2")
            findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).visibility = View.INVISIBLE
        } else {
            AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 3")
            // albumId and albumRepository must both be non-null here, or the !! throws.
            if (albumRepository?.hasStudioLogo(albumId!!)!!) {
                findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).visibility = View.INVISIBLE
            }
        }
        findViewById<ImageView>(R.id.activity_curl_small_studioLogo_imageView).visibility = View.GONE//GONE

        AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 4")
        if (mediaPlayer != null) {
            AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 5")
            AppLogger.log("Onresume", "onresume")
            // resumeMusic is never reset to false here, so once music has been paused, every later
            // resume goes through this branch.
            if (resumeMusic) {
                AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 6")
                AppLogger.log("musicPlay", "true")
                if (musicState == 2) {
                    AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 7")
                    findViewById<FloatingActionButton>(R.id.fab5).setImageResource(R.drawable.ic_music_note_black_24dp)
                    mediaPlayer!!.seekTo(musicPosition)
                    mediaPlayer!!.start()
                    musicState = 0
                } else if (musicState == 0) {
                    AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 8")
                    findViewById<FloatingActionButton>(R.id.fab5).setImageResource(R.drawable.ic_music_stop_note_black_24dp)
                    mediaPlayer?.pause()
                    musicState = 2
                }
                AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 9")
            }
            AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 10")
        }
        AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 11")
        super.onResume()
        curl.onResume()

    }

    override fun onStart() {
        super.onStart()
        AppLogger.log("On Start", "On start")
        startContent()
    }

        // An out-of-memory decode yields a blank bitmap instead of crashing. A
        // NullPointerException (including a null imageCache) or an IllegalStateException falls
        // back to loadCachedBitmap2, which is the only place imageType is used.
        fun loadCachedBitmap(imageUrl: String, imageType: String): Bitmap {
        try {
            return imageCache!!.getBitmapFromDiskCache(imageUrl)
        } catch (error: OutOfMemoryError) {
            return createBlankBitmap()
        } catch (e: NullPointerException) {
            AppLogger.log("CurlActivity :", "inside getBitmapFromIndex1 ERROR: NullPointerException :: $e")
            return loadCachedBitmap2(imageUrl, imageType)
        } catch (e: IllegalStateException) {
            AppLogger.log("CurlActivity :", "inside getBitmapFromIndex1 ERROR: IllegalStateException :: $e")
            return loadCachedBitmap2(imageUrl, imageType)
        }
    }

    inner class ImageDecodeTask : AsyncTask<String, Int, String>() {
        protected override fun doInBackground(vararg params: String): String? {
            try {
                AppLogger.log("CurlActivity:", "inside ImageDecodeImage: " + albumImageList.size)
                // Cleared at the start of every run, so keys never accumulate across decodes.
                processedKeys.clear()

                var index = 0

                for (image in albumImageList) {
                    AppLogger.log("CurlActivity:", "inside ImageDecodeImage: " + albumImageList[index].toString())
                    val albumImageItem = albumImageList[index]
                    // Images whose file is missing are skipped, and their cache entries are left
                    // unchanged.
                    val decryptedImageFile: File? = if (FileStorage.getFile(this@CurlActivity, "${albumImageItem.keyPrefix}${albumImageItem.keySuffix}").exists())
                        FileStorage.getFile(this@CurlActivity, "${albumImageItem.keyPrefix}${albumImageItem.keySuffix}")
                    else
                        null

                    if (decryptedImageFile != null) {
                        val decodedImageList: List<Bitmap> = EncryptAndDecryptFiles.decryptFile(decryptedImageFile, context!!, albumImageItem.type);
                        // A double page decrypts into two bitmaps, stored as halves "-a" and "-b".
                        // With keyPrefix "p3" and keySuffix ".jpg" the keys are "p3-a.jpg" and
                        // "p3-b.jpg".
                        if (albumImageItem.type == ImageTypes.doublePageType()) {
                            // Each old entry is removed before the new bitmap is added, so the
                            // cache ends up holding the freshly decoded bitmap under the key.
                            imageCache?.removeBitmap("${albumImageItem.keyPrefix}-a${albumImageItem.keySuffix}");
                            imageCache?.removeBitmap("${albumImageItem.keyPrefix}-b${albumImageItem.keySuffix}");
                            imageCache?.addBitmapToCache("${albumImageItem.keyPrefix}-a${albumImageItem.keySuffix}", decodedImageList[0]);
                            imageCache?.addBitmapToCache("${albumImageItem.keyPrefix}-b${albumImageItem.keySuffix}", decodedImageList[1]);
                        } else {
                            // A single page goes to the "-b" slot only when its key equals the
                            // second entry of booleanCache, and to "-a" otherwise. booleanCache
                            // must hold at least two entries here, and its iteration order decides
                            // which entry counts as second.
                            if (booleanCache.entries.toList()[1].key == "${albumImageItem.keyPrefix}${albumImageItem.keySuffix}") {
                                imageCache?.removeBitmap("${albumImageItem.keyPrefix}-b${albumImageItem.keySuffix}");
                                imageCache?.addBitmapToCache("${albumImageItem.keyPrefix}-b${albumImageItem.keySuffix}", decodedImageList[0]);
                            } else {
                                imageCache?.removeBitmap("${albumImageItem.keyPrefix}-a${albumImageItem.keySuffix}");
                                imageCache?.addBitmapToCache("${albumImageItem.keyPrefix}-a${albumImageItem.keySuffix}", decodedImageList[0]);
                            }
                        }
                    }

                    // Cancellation is only checked after an image has been fully cached. A cancel
                    // from onPause therefore stops the loop between images, never partway through
                    // the removal and add for one key.
                    if (isCancelled) break

                    index++
                }
                AppLogger.log("Step", "4")
                AppLogger.log("Step", "7")
                return null
            } catch (error: OutOfMemoryError) {
                AppLogger.log("CurlActivity : ", "error : ${error.message}")
                return null
            } catch (e: NullPointerException) {
                AppLogger.log("CurlActivity  : ", "error : 'int android.graphics.Bitmap.getWidth() : ${e.message}")
                return null
            }
        }

        /**
         * AsyncTask skips this after a cancel, so runDeferredStart runs only when the loop was not
         * cancelled. It still runs after a caught OutOfMemoryError or NullPointerException,
         * because those paths return null normally.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            AppLogger.log("CurlActivity", "ImageDecodeImage :: onPostExecute()")
            runDeferredStart()
        }
    }

    private inner class CurlPageAdapter : CurlView.PageProvider {
        private fun drawPlainPage(outWidth: Int, outHeight: Int, index: Int, bitmap: Bitmap): Bitmap {
            AppLogger.log("CurlActivity: ", "inside PageProvider loadBitmap")
            val b = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888)
            b.eraseColor(Color.WHITE)
            val canvas = Canvas(b)

            val d = BitmapDrawable(resources, bitmap)

            val margin = 0
            val border = 0
            // With margin and border both 0, the rect is (0, 0, outWidth, outHeight). The source
            // bitmap is stretched over the whole page, and the brown fill shows only through its
            // transparent pixels.
            val r = Rect(margin, margin, outWidth - margin, outHeight - margin)

            val p = Paint()
            p.setColor(Color.rgb(151, 124, 83))
            canvas.drawRect(r, p)
            r.left += border
            r.right -= border
            r.top += border
            r.bottom -= border
            d.setBounds(r)
            d.draw(canvas)
            return b
        }

        private fun drawMirroredPage(outWidth: Int, outHeight: Int, index: Int, bitmap: Bitmap): Bitmap {
            AppLogger.log("CurlActivity: ", "inside PageProvider loadBitmap 1")
            val b = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888)
            b.eraseColor(Color.WHITE)
            val canvas = Canvas(b)

            var d: Drawable
            val matrix = Matrix()
            // A scale of -1 on x flips the image horizontally. createBitmap with this matrix
            // returns a new bitmap of the same width and height, filtered.
            matrix.preScale(-1.0f, 1.0f)
            val mirroredBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            d = BitmapDrawable(resources, mirroredBitmap)

            val margin = 0
            val border = 0
            val r = Rect(margin, margin, outWidth - margin, outHeight - margin)

            val p = Paint()
            p.color = Color.rgb(151, 124, 83)
            canvas.drawRect(r, p)
            r.left += border
            r.right -= border
            r.top += border
            r.bottom -= border
            d.bounds = r
            d.draw(canvas)
            return b
        }

        override fun onPageChanged(page: String?) {
            // A null page is stored as "0", so currentPage is never null.
            currentPage = page ?: "0"
        }
    }
}
