/*
 * Shows a photo album as a book of curling pages, with a button menu, a thumbnail slider, guided
 * tours, sharing and looping music. Each onStart runs startContent and then checkImages. In
 * checkImages, loadAlbumData turns repository rows into albumImagesMap, loadModelList decrypts the
 * first pages and attaches CurlPageAdapter, ImageDecodeTask decrypts the rest in the background,
 * and downloads report back through setPercent. CurlPageAdapter.updatePage draws each sheet from
 * one map entry's right half and the next entry's left half, mirrored. Pages sit in imageCache
 * under keys like "p3-a.jpg". Shared preferences hold the sheet index, the names of the images on
 * screen, the tour step and the music choice.
 */
package `in`.pellevia.pellevia_flutter.view.activity

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.content.res.ColorStateList
import android.database.CursorIndexOutOfBoundsException
import android.database.DatabaseUtils
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.os.StrictMode
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson

import db.Showcase.ShowcaseDirection
import db.ShowcaseBuilder
import db.ShowcaseListener
import db.ShowcaseSequence

import `in`.pellevia.pellevia_flutter.R
import `in`.pellevia.pellevia_flutter.utils.EncryptAndDecryptFiles
import `in`.pellevia.pellevia_flutter.utils.curl.CurlPage
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView

import ab.ColorResolver
import cb.BitmapSlotSetter
import imageloader.ImageLoadTask
import imageloader.ImageLoader
import imageloader.ImageRequest
import jb.AlbumImage
import kotlinx.android.synthetic.main.activity_curl.*
import music.MusicController
import na.ImageSliderAdapter
import oa.AppConstants
import pa.AlbumResponseHandler
import qa.ImageCompressor
import ra.AlbumRepository
import ra.CacheKeys
import ra.ImageTypes
import sa.SettingsListener
import ta.ResponseData
import va.ImageList
import xa.AlbumListener
import xa.ImageSelectionListener
import xa.ImageSelector
import xa.ViewerListener
import ya.ImageLoadListener
import za.AppLogger
import za.ConnectivityMonitor
import za.FileDetailsRequest
import za.FileStorage
import za.NetworkChecker
import za.PrefsStore
import za.ShareHelper

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.SoftReference
import java.net.HttpURLConnection
import java.net.URL

/**
 * Activity that shows the album as curling pages, each index backed by one entry of
 * albumImagesMap. It receives settings, image-load and album callbacks.
 */
class CurlActivity : AppCompatActivity(), SettingsListener, ImageLoadListener,
    AlbumListener {

    /**
     * Action codes for ActionTask. onCreate passes 1 to open the disk cache, onPause passes 2 to
     * flush it and onDestroy passes 3 to close it. ActionTask tests lastUpdatedPageIndex before
     * these codes. For example, if sheet 2 was drawn last, onPause's code 2 clears the cache
     * instead of flushing it.
     */
    private val initCacheAction: Int = 1
    private val flushCacheAction: Int = 2
    private val closeCacheAction = 3
    /**
     * onBackPressed sets this, so the onPause that follows stores sheet 0 as "current_index"
     * instead of the last drawn sheet, and the next onResume opens at the first sheet.
     */
    private var isFirstPage: Boolean = false

    /**
     * loadModelList decodes and sets up the view only while this is true, and each such pass also
     * empties processedKeys.
     */
    private var firstLoad = true

    private var shouldAutoPlay = true

    /**
     * Total image count from the repository. setPercent refreshes it and uses it as the divisor of
     * the download percentage.
     */
    private var totalImageCount: Int? = 1

    /**
     * Album proportions as "<width>x<height>", e.g. "12x8". onCreate splits the value on "x" and
     * parses both parts as integers to set the curl view's aspect ratio.
     */
    public lateinit var albumSize: String
    lateinit var curl: CurlView
    private var currentIndex = 0
    /**
     * Index of the sheet that CurlPageAdapter.updatePage drew most recently. onPause saves it as
     * "current_index", and ActionTask compares each action code with it before anything else.
     */
    private var lastUpdatedPageIndex = 0

    /**
     * Kept so that onPause and onBackPressed can cancel the background decode. A cancelled
     * AsyncTask skips onPostExecute, so runDeferredStart does not run.
     */
    private var imageDecodeTask: ImageDecodeTask? = null

    /**
     * Launch mode from the "eventType" extra, 2 when absent. Value 2 picks the portrait offsets in
     * showFabLayouts, 2 or 6 makes the share button share the app instead of a page, and 1 changes
     * the order of the menu tour.
     */
    private var menuMode = 0

    private var firstPageMode: Int = 0
    private var defaultPage: Int = 1
    private var posterImage: String? = null
    private var activityContext: Context? = null
    private var isAlbumOpened = false

    private var musicTitle: String? = null
    private var musicFileName: String? = null
    /**
     * playMusic creates this on first use, with looping on. playDefaultMusic and playFromLocal
     * reach it only through ?., so they do nothing while it is null.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Read from preferences in onCreate and not assigned again. While it is true,
     * playDefaultMusic, playFromLocal and the local track's completion and prepared callbacks
     * leave the track unstarted.
     */
    private var isMusicStopped: Boolean = false
    private var musicDescriptor: AssetFileDescriptor? = null
    /**
     * onPause fills resumeMusic and musicPosition when music was playing, so onResume can seek
     * back to the same position and play. Once set, resumeMusic is not cleared, so every later
     * onResume goes through the restore branch.
     */
    private var resumeMusic: Boolean = false
    private var musicPosition: Int = 0
    private var musicFile: File? = null

    private var currentFileName: String? = null
    /**
     * False between onPause and onResume. setPercent updates the progress bar in either state, but
     * it closes the download screen only while this is true.
     */
    private var isResumed: Boolean = true
    private var imageSelectionListener: ImageSelectionListener? = null
    private var viewerListener: ViewerListener? = null
    /**
     * Bitmap cache built in onCreate; its size is set to twice the album's paper count when that
     * count is non-zero. Every page bitmap is stored here under "<base>-a<ext>" for a left half or
     * "<base>-b<ext>" for a right half.
     */
    private var imageCache: BitmapSlotSetter? = null
    private var bitmapCache = LinkedHashMap<String, Bitmap>()
    private var softBitmapCache = LinkedHashMap<String, SoftReference<Bitmap>>()
    private var lastFirstVisibleItem: Int = 0
    private var initialPageIndex: Int = 0
    private var lastPosition: Int? = 0
    /**
     * Page code from CurlPageAdapter.onPageChanged; it is "0" until the CurlView reports another
     * value. updatePage uses it to choose which entry's image names to save for sharing.
     */
    private var currentPage: String = "0"
    private var cachedPosition: Int? = null
    private var processedKeys: ArrayList<String> = ArrayList()
    /**
     * Size of one page half. The pre-draw listener in onCreate fills it, and the same listener
     * uses it to build the white cachedBitmap.
     */
    private var blankPageWidth: Int? = null
    private var blankPageHeight: Int? = null
    private var pendingFlag: Boolean? = null

    private var guideViewCompleted: Int = 0

    private var currentBitmap: Bitmap? = null
    private var previewBitmap: Bitmap? = null
    private var selectedImageName: String? = null
    private var albumPath: String? = null
    private var selectedPosition: Int? = null
    private var scrollPosition: Int? = null
    private var isLoading: Boolean = false
    private var isFirstResume: Boolean = true
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0

    /**
     * Decodes the first pages on the calling thread so the CurlView has real images when it first
     * draws, then attaches the page provider and starts ImageDecodeTask. It reads albumImageList,
     * so loadAlbumData must run first, as checkImages arranges. Each image file is found by base
     * name plus suffix and decrypted into a list of bitmaps that holds two entries for a double
     * page.
     */
    private fun loadModelList() {
        try {
            if (firstLoad) {
                processedKeys.clear()
                run {
                    AppLogger.log(
                        "CurlActivity:", "inside getModelList: [" + albumImageList.size + "]"
                    )
                    albumImageList.forEachIndexed { index, _ ->
                        AppLogger.log(
                            "CurlActivity:",
                            "inside getModelList: " + albumImageList[index].toString() + " [" + (index + 1) + "]"
                        )
                        val imageObj: AlbumImage = albumImageList[index]
                        // With one or two images, every image is decrypted now. A double page
                        // fills both its "-a" and "-b" keys, and a single page fills only its "-b"
                        // key.
                        if (albumImageList.size <= 2) {
                            var imgfile: File? = if (FileStorage.getFile(
                                    this, imageObj.getBaseName() + imageObj.getSuffix()
                                ).exists()
                            ) FileStorage.getFile(
                                this, imageObj.getBaseName() + imageObj.getSuffix()
                            ) else null

                            // A missing file skips the image, and the placeholder that
                            // loadAlbumData stored for it stays in the cache. Inside apply, this
                            // is the File handed to decryptBitmaps.
                            imgfile?.apply {
                                var bitmap = EncryptAndDecryptFiles.decryptBitmaps(
                                    this, context!!, imageObj.getType()
                                )
                                if (imageObj.getType() == ImageTypes.getDoublePageType()) {
                                    // Removing before adding replaces the placeholder that
                                    // loadAlbumData stored under the same key.
                                    imageCache?.removeBitmapFromCache(imageObj.getBaseName() + "-a" + imageObj.getSuffix())
                                    imageCache?.removeBitmapFromCache(imageObj.getBaseName() + "-b" + imageObj.getSuffix())
                                    imageCache?.addBitmapToCache(
                                        imageObj.getBaseName() + "-a" + imageObj.getSuffix(), bitmap[0]
                                    )
                                    imageCache?.addBitmapToCache(
                                        imageObj.getBaseName() + "-b" + imageObj.getSuffix(), bitmap[1]
                                    )
                                } else {
                                    imageCache?.removeBitmapFromCache(imageObj.getBaseName() + "-b" + imageObj.getSuffix())
                                    imageCache?.addBitmapToCache(
                                        imageObj.getBaseName() + "-b" + imageObj.getSuffix(), bitmap[0]
                                    )
                                }
                            }
                        } else {
                            // With three or more images, only the first two are decoded here; the
                            // rest wait for ImageDecodeTask.
                            when (index) {
                                0 -> {
                                    var imgfile: File? = if (FileStorage.getFile(
                                            this, imageObj.getBaseName() + imageObj.getSuffix()
                                        ).exists()
                                    ) FileStorage.getFile(
                                        this, imageObj.getBaseName() + imageObj.getSuffix()
                                    ) else null

                                    imgfile?.apply {
                                        var bitmap = EncryptAndDecryptFiles.decryptBitmaps(
                                            this, context!!, imageObj.getType()
                                        )
                                        AppLogger.log("CurlActivity", "getModelList() :: STEP 1 IF")
                                        if (imageObj.getType() == ImageTypes.getDoublePageType()) {
                                            imageCache?.removeBitmapFromCache(imageObj.getBaseName() + "-a" + imageObj.getSuffix())
                                            imageCache?.removeBitmapFromCache(imageObj.getBaseName() + "-b" + imageObj.getSuffix())
                                            imageCache?.addBitmapToCache(
                                                imageObj.getBaseName() + "-a" + imageObj.getSuffix(),
                                                bitmap[0]
                                            )
                                            imageCache?.addBitmapToCache(
                                                imageObj.getBaseName() + "-b" + imageObj.getSuffix(),
                                                bitmap[1]
                                            )
                                        } else {
                                            // A single-page first image is stored under both "-a"
                                            // and "-b", which matches loadAlbumData listing both
                                            // names for the first image. Base "c" with suffix
                                            // ".jpg" gives "c-a.jpg" and "c-b.jpg", both holding
                                            // the same bitmap.
                                            imageCache?.removeBitmapFromCache(imageObj.getBaseName() + "-a" + imageObj.getSuffix())
                                            imageCache?.removeBitmapFromCache(imageObj.getBaseName() + "-b" + imageObj.getSuffix())
                                            imageCache?.addBitmapToCache(
                                                imageObj.getBaseName() + "-a" + imageObj.getSuffix(),
                                                bitmap[0]
                                            )
                                            imageCache?.addBitmapToCache(
                                                imageObj.getBaseName() + "-b" + imageObj.getSuffix(),
                                                bitmap[0]
                                            )
                                        }
                                        AppLogger.log("CurlActivity", "getModelList() :: STEP 2 IF")
                                    } ?: run {
                                        AppLogger.log(
                                            "CurlActivity", "getModelList() :: STEP 3 IF ELSE"
                                        )
                                    }
                                }
                                1 -> {
                                    // A single second image has only a right-hand name in
                                    // albumImagesMap (["", "<base>-b<ext>", type]), so only its
                                    // "-b" key is filled. A double second image is left for
                                    // ImageDecodeTask.
                                    if (imageObj.getType() == ImageTypes.getSinglePageType()) {
                                        var imgfile: File? = if (FileStorage.getFile(
                                                this, imageObj.getBaseName() + imageObj.getSuffix()
                                            ).exists()
                                        ) FileStorage.getFile(
                                            this, imageObj.getBaseName() + imageObj.getSuffix()
                                        ) else null

                                        imgfile?.apply {
                                            var bitmap = EncryptAndDecryptFiles.decryptBitmaps(
                                                this, context!!, imageObj.getType()
                                            )
                                            AppLogger.log(
                                                "CurlActivity", "getModelList() :: STEP 1 IF"
                                            )
                                            imageCache?.removeBitmapFromCache(imageObj.getBaseName() + "-b" + imageObj.getSuffix())
                                            imageCache?.addBitmapToCache(
                                                imageObj.getBaseName() + "-b" + imageObj.getSuffix(),
                                                bitmap[0]
                                            )
                                        }
                                        AppLogger.log("CurlActivity", "getModelList() :: STEP 2 IF")
                                    } else {
                                        AppLogger.log(
                                            "CurlActivity", "getModelList() :: STEP 3 IF ELSE"
                                        )
                                    }
                                }
                                else -> {}
                            }
                        }
                    }
                    AppLogger.log("Step", "4")
                    // The provider is attached after the first pages are cached, so the first
                    // sheets drawn read decoded images instead of placeholders.
                    setupCurlView()
                    // Each pass creates a new task, which decodes every image again, first to
                    // last, off the main thread.
                    imageDecodeTask = ImageDecodeTask()
                    imageDecodeTask!!.execute("")
                    AppLogger.log("Step", "7")
                }
            }
        } catch (iex: OutOfMemoryError) {
            // An OutOfMemoryError ends the pass. If it came before setupCurlView, no page provider
            // is attached and no ImageDecodeTask starts.
            AppLogger.log("CurlActivity : ", "error : " + iex.message)
        } catch (ex: java.lang.NullPointerException) {
            // A NullPointerException restarts the
            // whole pass recursively; firstLoad is not cleared here, so the retry clears
            // processedKeys and decodes every file again.
            AppLogger.log("CurlActivity  : ", "error : 'int android.graphics.Bitmap.getWidth() : " + ex.message)
            loadModelList()
        }
    }

    /**
     * Tour step that points at the share button, fab7. Its colours come from MainActivity's hex
     * strings, which are stored without the leading "#".
     */
    private fun createShareTapTarget(): ShowcaseBuilder {
        return ShowcaseBuilder(this).setTitle(getString(R.string.share_event_title))
            .setDescription(getString(R.string.share_event_description))
            .setCircleColor(ColorResolver.resolve(this, "#" + MainActivity.iconBackgroundColor))
            .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_share_black_24dp)!!)
            .setFailureIcon(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .setTextColor(ColorResolver.resolve(this, "#" + MainActivity.iconColor))
            .setTarget(findViewById<FloatingActionButton>(R.id.fab7))
            .setListener(BubbleStepListenerP())
    }

    /**
     * Opens the menu for the portrait and square layouts. It hides both logos, shows all eight
     * button layouts and slides them out from the main button: fabLayout1 to fabLayout4 move on
     * the y axis and the others on the x axis.
     */
    private fun showFabLayouts() {
        findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).visibility = View.GONE
        findViewById<ImageView>(R.id.activity_curl_small_studioLogo_imageView).visibility =
            View.GONE
        findViewById<LinearLayout>(R.id.fabLayout1).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fabLayout2).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fabLayout3).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fabLayout4).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fabLayout5).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fabLayout6).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fabLayout7).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.back_arrow_fabLayout).visibility = View.VISIBLE

        findViewById<FloatingActionButton>(R.id.fab).animate().rotationBy(180F)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {}

                // rotationBy adds to the current angle, so a run that starts at 180 degrees would
                // end at 360. The end handler pins the main button back at exactly 180.
                override fun onAnimationEnd(animator: Animator) {
                    if (findViewById<FloatingActionButton>(R.id.fab).rotation != 180F) findViewById<FloatingActionButton>(
                        R.id.fab
                    ).rotation = 180F
                }

                override fun onAnimationCancel(animator: Animator) {}

                override fun onAnimationRepeat(animator: Animator) {}
            })
        // The offsets follow menuMode, not orientation. Only mode 2 uses the portrait dimensions,
        // and every other mode uses the square ones.
        when (menuMode) {
            2 -> {
                findViewById<LinearLayout>(R.id.fabLayout1).animate()
                    .translationY(resources.getDimension(R.dimen.portrait_image_icon_y_axis))
                findViewById<LinearLayout>(R.id.fabLayout2).animate()
                    .translationY(resources.getDimension(R.dimen.portrait_zoom_icon_y_axis))
                findViewById<LinearLayout>(R.id.fabLayout3).animate()
                    .translationY(resources.getDimension(R.dimen.portrait_right_icon_y_axis))
                findViewById<LinearLayout>(R.id.fabLayout4).animate()
                    .translationY(resources.getDimension(R.dimen.portrait_left_icon_y_axis))
                findViewById<LinearLayout>(R.id.fabLayout5).animate()
                    .translationX(resources.getDimension(R.dimen.portrait_music_icon_x_axis))
                findViewById<LinearLayout>(R.id.fabLayout7).animate()
                    .translationX(resources.getDimension(R.dimen.portrait_share_icon_x_axis))
                findViewById<LinearLayout>(R.id.fabLayout6).animate()
                    .translationX(resources.getDimension(R.dimen.portrait_help_icon_x_axis))
                findViewById<LinearLayout>(R.id.back_arrow_fabLayout).animate()
                    .translationX(resources.getDimension(R.dimen.portrait_back_arrow_icon_x_axis))
            }
            else -> {
                findViewById<LinearLayout>(R.id.fabLayout1).animate()
                    .translationY(resources.getDimension(R.dimen.square_image_icon_y_axis))
                findViewById<LinearLayout>(R.id.fabLayout2).animate()
                    .translationY(resources.getDimension(R.dimen.square_zoom_icon_y_axis))
                findViewById<LinearLayout>(R.id.fabLayout3).animate()
                    .translationY(resources.getDimension(R.dimen.square_right_icon_y_axis))
                findViewById<LinearLayout>(R.id.fabLayout4).animate()
                    .translationY(resources.getDimension(R.dimen.square_left_icon_y_axis))
                findViewById<LinearLayout>(R.id.fabLayout5).animate()
                    .translationX(resources.getDimension(R.dimen.square_music_icon_x_axis))
                findViewById<LinearLayout>(R.id.fabLayout7).animate()
                    .translationX(resources.getDimension(R.dimen.square_share_icon_x_axis))
                findViewById<LinearLayout>(R.id.fabLayout6).animate()
                    .translationX(resources.getDimension(R.dimen.square_help_icon_x_axis))
                findViewById<LinearLayout>(R.id.back_arrow_fabLayout).animate()
                    .translationX(resources.getDimension(R.dimen.square_back_arrow_icon_x_axis))
            }
        }
    }

    /**
     * Opens the menu as one row for the landscape layout: back arrow, 1, 2, 5, 7 and 6, each at a
     * larger x offset from standard_60 to standard_320. fabLayout3 and fabLayout4 keep the state
     * hideProgressBarIfLandscape gave them.
     */
    private fun showFabMenuIfLandscape() {
        AppLogger.log("showFABMenuIfLandscape", "showFAb")
        findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).visibility = View.GONE
        findViewById<ImageView>(R.id.activity_curl_small_studioLogo_imageView).visibility =
            View.GONE
        isAlbumOpened = true
        findViewById<LinearLayout>(R.id.fabLayout1).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fabLayout2).visibility = View.VISIBLE

        findViewById<LinearLayout>(R.id.fabLayout5).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fabLayout6).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fabLayout7).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.back_arrow_fabLayout).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fab).animate().rotationBy(180F)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {}

                override fun onAnimationEnd(animator: Animator) {
                    if (findViewById<FloatingActionButton>(R.id.fab).rotation != 180F) findViewById<FloatingActionButton>(
                        R.id.fab
                    ).rotation = 180F
                }

                override fun onAnimationCancel(animator: Animator) {}

                override fun onAnimationRepeat(animator: Animator) {}
            })
        findViewById<LinearLayout>(R.id.back_arrow_fabLayout).animate()
            .translationX(resources.getDimension(R.dimen.standard_60))
        findViewById<LinearLayout>(R.id.fabLayout1).animate()
            .translationX(resources.getDimension(R.dimen.standard_120))
        findViewById<LinearLayout>(R.id.fabLayout2).animate()
            .translationX(resources.getDimension(R.dimen.standard_170))

        findViewById<LinearLayout>(R.id.fabLayout5).animate()
            .translationX(resources.getDimension(R.dimen.standard_220))
        findViewById<LinearLayout>(R.id.fabLayout7).animate()
            .translationX(resources.getDimension(R.dimen.standard_270))
        findViewById<LinearLayout>(R.id.fabLayout6).animate()
            .translationX(resources.getDimension(R.dimen.standard_320))
    }

    /**
     * Menu tour run once from toggleAlbum. Mode 1 gets five steps with no anchor side. Every other
     * mode gets seven steps anchored LEFT, starting with the slider and zoom buttons.
     */
    private fun createTapTargetSequence(): ShowcaseSequence {
        AppLogger.log("Success", "Ok1")
        val sequence = ShowcaseSequence()
        if (menuMode == 1) {
            return sequence.addShowcases(
                listOf(
                    buildAlbumShowcase(),
                    buildImageSliderShowcase(),
                    buildZoomIntroShowcase(),
                    buildMusicShowcase(),
                    createShareTapTarget()
                )
            )
        } else {
            val direction = ShowcaseDirection.LEFT
            return sequence.addShowcases(
                listOf(
                    createShowImageTapTarget(direction),  // tap img slider
                    buildZoomShowcase(direction), // zoom in
                    buildMoveLeftShowcase(direction),
                    buildMoveRightShowcase(direction),
                    buildAlbumShowcase(),
                    buildMusicShowcase(),
                    createShareTapTarget()
                )
            )
        }
    }

    /**
     * Holds only the move-left and move-right steps, anchored RIGHT.
     */
    private fun createRightTapTargetSequence(): ShowcaseSequence {
        val sequence = ShowcaseSequence()
        val direction = ShowcaseDirection.RIGHT
        return sequence.addShowcases(
            listOf(
                buildMoveLeftShowcase(direction),
                buildMoveRightShowcase(direction)
            )
        )
    }

    /**
     * Same slider step as buildImageSliderShowcase, but anchored on the given side and with its
     * own step listener.
     */
    private fun createShowImageTapTarget(direction: ShowcaseDirection): ShowcaseBuilder {
        return ShowcaseBuilder(this).setTitle(getString(R.string.show_image_view_slider_title))
            .setDescription(getString(R.string.show_image_view_slider_description)).setDirection(direction)
            .setCircleColor(ColorResolver.resolve(this, "#" + MainActivity.iconBackgroundColor))
            .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_photo_library)!!)
            .setFailureIcon(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .setTextColor(ColorResolver.resolve(this, "#" + MainActivity.iconColor))
            .setTarget(findViewById<FloatingActionButton>(R.id.fab1))
            .setListener(BubbleStepListenerS())
    }


    /**
     * Becomes true once setupCurlView has run. It picks the dialog text in showDownloadErrorDialog
     * and decides whether Cancel also closes the activity: before the first setup it does,
     * afterwards Cancel only dismisses the dialog.
     */
    private var albumUpdateFailed = false
    private var albumId: String? = null
    /**
     * Created in onCreate. Most methods dereference it and albumId with !!, so they must not run
     * before onCreate.
     */
    private var albumRepository: AlbumRepository? = null
    private var context: Context? = null
    private var orientationMode = 0
    private var isSliderVisible = true
    /**
     * One entry per album image, keyed "1", "2" and so on, in order. Each value is [left name,
     * right name, image type as text], and an empty name marks a missing half. For example, a
     * single first image "c.jpg" gives ["c-a.jpg", "c-b.jpg", type], and a single second image
     * "p1.jpg" gives ["", "p1-b.jpg", type].
     */
    private var albumImagesMap = LinkedHashMap<String, ArrayList<String>>()

    /**
     * Help tour started by the help button. Mode 1 (landscape) anchors RIGHT and starts with the
     * page arrows; any other mode anchors LEFT and starts with the slider and zoom buttons. Both
     * orders end with the music and share steps.
     */
    private fun buildShowcaseSequence(mode: Int): ShowcaseSequence {
        AppLogger.log("Success", "Ok1")
        val sequence: ShowcaseSequence
        val showcases: List<ShowcaseBuilder>
        if (mode == 1) {
            sequence = ShowcaseSequence()
            val direction = ShowcaseDirection.RIGHT
            showcases = listOf(
                buildMoveLeftShowcase(direction),
                buildMoveRightShowcase(direction),
                buildAlbumShowcase(),
                buildImageSliderShowcase(),
                buildZoomIntroShowcase(),
                buildMusicShowcase(),
                createShareTapTarget()
            )
        } else {
            sequence = ShowcaseSequence()
            val direction = ShowcaseDirection.LEFT
            showcases = listOf(
                createShowImageTapTarget(direction),
                buildZoomShowcase(direction),
                buildMoveLeftShowcase(direction),
                buildMoveRightShowcase(direction),
                buildAlbumShowcase(),
                buildMusicShowcase(),
                createShareTapTarget()
            )
        }
        return sequence.addShowcases(showcases)
    }

    /**
     * Slider step with no anchor side. The empty ShowcaseListener object keeps the interface's
     * default callbacks.
     */
    private fun buildImageSliderShowcase(): ShowcaseBuilder {
        return ShowcaseBuilder(this)
            .setTitle(getString(R.string.show_image_view_slider_title))
            .setDescription(getString(R.string.show_image_view_slider_description))
            .setCircleColor(ColorResolver.resolve(this, "#" +  MainActivity.iconBackgroundColor))
            .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_photo_library)!!)
            .setFailureIcon(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .setTextColor(ColorResolver.resolve(this, "#" + MainActivity.iconColor ))
            .setTarget(findViewById<FloatingActionButton>(R.id.fab1))
            .setListener(object : ShowcaseListener {})

    }

    /**
     * The tour step for the album page itself: its target is the curl view, so it has no side.
     */
    private fun buildAlbumShowcase(): ShowcaseBuilder {
        return ShowcaseBuilder(this)
            .setTitle(getString(R.string.album_page_title))
            .setDescription(getString(R.string.album_page_description))
            .setCircleColor(ColorResolver.resolve(this, "#" + MainActivity.iconBackgroundColor))
            .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_photo_library)!!)
            .setFailureIcon(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .setTextColor(ColorResolver.resolve(this, "#" + MainActivity.iconColor))
            .setTarget(findViewById<CurlView>(R.id.curl_view))
            .setListener(object : ShowcaseListener {})
    }

    /**
     * Builds a fresh adapter over albumImagesMap on every call, so the slider always shows the map
     * as it is at that moment. The list runs horizontally for orientation 1 and vertically
     * otherwise, and the activity is set as the adapter's listener.
     */
    private fun showRecyclerView() {
        AppLogger.log("CurlActivity", "ImageDecodeImage :: onPostExecute() showRecyclerView()")
        val adapter = ImageSliderAdapter(this, albumImagesMap)
        if (orientation == 1) {
            findViewById<RecyclerView>(R.id.imageview_slider_recyclerView).layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        } else {
            findViewById<RecyclerView>(R.id.imageview_slider_recyclerView).layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        }

        adapter.setListener(this)
        findViewById<RecyclerView>(R.id.imageview_slider_recyclerView).adapter = adapter
    }


    /**
     * The dialog cannot be cancelled from outside its buttons. Retry restarts the whole content
     * flow through startContent, and albumUpdateFailed picks the message and what Cancel does.
     */
    private fun showDownloadErrorDialog() {
        if (albumUpdateFailed) {
            AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(getString(R.string.unable_to_download_album))
                .setMessage(getString(R.string.unable_to_download_updated_album_message))
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.retry)) { _, _ ->
                    startContent()
                }
                .setNegativeButton(resources.getString(R.string.cancel)) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
        } else {
            AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(getString(R.string.unable_to_download_album))
                .setMessage(getString(R.string.unable_to_download_album_message))
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.retry)) { _, _ ->
                    startContent()
                }
                .setNegativeButton(resources.getString(R.string.cancel)) { dialog, _ ->
                    dialog.dismiss()
                    closeActivity()
                }
                .show()

        }
    }


    /**
     * Background gradient for the main layout. albumViewBackgroundColor must hold at least two
     * comma-separated hex colours without "#". For example, "FFFFFF,000000" gives white at the
     * bottom fading to black at the top. Fewer parts, or a colour Color.parseColor cannot read,
     * throws.
     */
    private fun createGradientDrawable(): GradientDrawable {
        AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: studioId = ${MainActivity.studioId}")
        AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: publicPath = ${MainActivity.publicPath}")
        AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: screenDisplay = ${MainActivity.screenDisplay}")

        AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: albumViewBackgroundColor = ${MainActivity.albumViewBackgroundColor}")
        AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: iconColor = ${MainActivity.iconColor}")
        AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: iconBackgroundColor = ${MainActivity.iconBackgroundColor}")
        AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: studioLogoBackgroundColor = ${MainActivity.studioLogoBackgroundColor}")
        val color = MainActivity.albumViewBackgroundColor.split(",")
        val colors = IntArray(2)
        colors[0] = Color.parseColor("#" + color[0])
        colors[1] = Color.parseColor("#" + color[1])
        val linearGradientDrawable = GradientDrawable().apply {
            setColors(colors)
            gradientType = GradientDrawable.LINEAR_GRADIENT
            shape = GradientDrawable.RECTANGLE
            orientation =  GradientDrawable.Orientation.BOTTOM_TOP
        }
        return linearGradientDrawable
    }


    /**
     * Tour step for the music button, fab5.
     */
    private fun buildMusicShowcase(): ShowcaseBuilder {
        return ShowcaseBuilder(this)
            .setTitle(getString(R.string.listen_music_title))
            .setDescription(getString(R.string.listen_music_description))
            .setCircleColor(ColorResolver.resolve(this, "#" + MainActivity.iconBackgroundColor))
            .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_music_note_black_24dp)!!)
            .setFailureIcon(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .setTextColor(ColorResolver.resolve(this, "#" + MainActivity.iconColor))
            .setTarget(findViewById<FloatingActionButton>(R.id.fab5))
            .setListener(object : ShowcaseListener {})
    }


    /**
     * startContent calls this when it finds neither a logo nor a network, and each call registers
     * a new monitor. When the connection comes back, the content flow starts again.
     */
    private fun registerNetworkListener() {
        ConnectivityMonitor(applicationContext).register(this) { result ->
            if (result.isConnected) {
                AppLogger.logWithContext(this, "Back to online")
                startContent()
            }
        }
    }

    // Starts a simulated drag on the curl view from its left edge.
    private fun simulateTouchLeft() {
        val fab4 = findViewById<FloatingActionButton>(R.id.fab4)
        fab4.isClickable = false
        var startX = curl.left
        var y = curl.bottom
        val endX = curl.right
        val downTime = SystemClock.uptimeMillis()
        var eventTime = SystemClock.uptimeMillis()
        AppLogger.log("FAB4 current index", "$startX $y $endX")
        // The down event is sent at the curl view's bottom-left corner and recycled at once. That
        // is allowed because dispatchTouchEvent handles the event before returning. The rest of
        // the drag is left to SwipeForwardRunnable, posted 1 ms later with the start and end x.
        val event1 = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, startX.toFloat(), y.toFloat(), 0)
        curl.dispatchTouchEvent(event1)
        event1.recycle()
        val handler = Handler()
        handler.postDelayed(SwipeForwardRunnable(downTime, eventTime, intArrayOf(startX), y, this, endX, handler), 1)
    }
    /**
     * INVISIBLE keeps the slider's space in the layout. isSliderVisible is the flag that
     * onSliderToggleClicked reads to decide the next toggle.
     */
    private fun hideSlider(slider: RecyclerView) {
        slider.visibility = View.INVISIBLE
        isSliderVisible = false
    }
    // Starts a simulated drag on the curl view from its right edge.
    private fun simulateTouchRight() {
        val fab3 = findViewById<FloatingActionButton>(R.id.fab3)
        fab3.isClickable = false
        var startX = curl.right
        val y = curl.top
        val endX = curl.left
        val downTime = SystemClock.uptimeMillis()
        val eventTime = SystemClock.uptimeMillis()
        // Mirror of simulateTouchLeft: the drag starts at the top-right corner, and
        // SwipeBackwardRunnable carries it toward the left edge.
        val event1 = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, startX.toFloat(), y.toFloat(), 0)
        AppLogger.log("FAB3 current index", "$startX $y $endX")
        curl.dispatchTouchEvent(event1)
        event1.recycle()
        val handler = Handler()
        handler.postDelayed(SwipeBackwardRunnable(downTime, eventTime, intArrayOf(startX), y, this, endX, handler), 1)
    }
    /**
     * Rebuilds the adapter before showing the slider, so the thumbnails reflect any pages decoded
     * since it was last shown.
     */
    private fun showSlider(slider: RecyclerView) {
        AppLogger.log("slideUp", "slideUp  if")
        isSliderVisible = true
        showRecyclerView()
        slider.visibility = View.VISIBLE

    }
    private fun buildMoveLeftShowcase(direction: ShowcaseDirection): ShowcaseBuilder {
        return ShowcaseBuilder(this)
            .setTitle(getString(R.string.move_left_album_view_page_title))
            .setDescription(getString(R.string.move_left_album_view_page_description))
            .setDirection(direction)
            .setCircleColor(ColorResolver.resolve(this, "#" + MainActivity.iconBackgroundColor))
            .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_chevron_left_arrow)!!)
            .setFailureIcon(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .setTextColor(ColorResolver.resolve(this, "#" + MainActivity.iconColor))
            .setTarget(findViewById<FloatingActionButton>(R.id.fab4))
            .setListener(object : ShowcaseListener {})
    }

    private fun buildZoomShowcase(direction: ShowcaseDirection): ShowcaseBuilder {
    return ShowcaseBuilder(this)
        .setTitle(getString(R.string.zoom_image_view_title))
        .setDescription(getString(R.string.zoom_image_view_description))
        .setDirection(direction)
        .setCircleColor(ColorResolver.resolve(this, "#" + MainActivity.iconBackgroundColor))
        .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_zoom)!!)
        .setFailureIcon(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
        .setTextColor(ColorResolver.resolve(this, "#" + MainActivity.iconColor))
        .setTarget(findViewById<FloatingActionButton>(R.id.fab2))
        .setListener(object : ShowcaseListener {})
    }

    private fun buildMoveRightShowcase(direction: ShowcaseDirection): ShowcaseBuilder {
        return ShowcaseBuilder(this)
            .setTitle(getString(R.string.move_right_album_view_page_title))
            .setDescription(getString(R.string.move_right_album_view_page_description))
            .setDirection(direction)
            .setCircleColor(ColorResolver.resolve(this, "#" + MainActivity.iconBackgroundColor))
            .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_launcher_right_arrow)!!)
            .setFailureIcon(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .setTextColor(ColorResolver.resolve(this, "#" + MainActivity.iconColor))
            .setTarget(findViewById<FloatingActionButton>(R.id.fab3))
            .setListener(object : ShowcaseListener {}) }

    private fun buildZoomIntroShowcase(): ShowcaseBuilder {
        return ShowcaseBuilder(this)
            .setTitle(getString(R.string.zoom_image_view_title))
            .setDescription(getString(R.string.zoom_image_view_description))
            .setCircleColor(ColorResolver.resolve(this, "#" + MainActivity.iconBackgroundColor))
            .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_zoom)!!)
            .setFailureIcon(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .setTextColor(ColorResolver.resolve(this, "#" + MainActivity.iconColor))
            .setTarget(findViewById<FloatingActionButton>(R.id.fab2))
            .setListener(object : ShowcaseListener {})
    }
    /**
     * Shown only when no copy of the album is stored locally. Retry reloads the image list only if
     * a connection is back, and Cancel just closes the dialog.
     */
    private fun showOfflineDialog() {

        if (!albumRepository!!.hasLocalAlbum(albumId!!)) {
            val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .create()

            builder.apply {
                setTitle(resources.getString(R.string.you_are_offline))
                setMessage(resources.getString(R.string.check_connection))
                setCanceledOnTouchOutside(false)

                setButton(AlertDialog.BUTTON_POSITIVE, "Retry") { _, _ ->
                    if (NetworkChecker.isConnected(this@CurlActivity)) {
                        builder.dismiss()
                        loadImageList()
                    }
                }

                setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel") { _, _ ->
                    builder.dismiss()
                }

                show()
            }
        }
    }

    private fun onCurlViewClicked(view: View) {
        AppLogger.log("Curl", "Curl")
    }

    private fun onAlbumClicked(view: View) {
        toggleAlbum()
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    private fun onSliderToggleClicked(view: View) {
        AppLogger.log("isUpzzz", isSliderVisible.toString())
        if (isSliderVisible) {
            AppLogger.log("isUp", "onPause  if")
            val slider = findViewById<RecyclerView>(R.id.imageview_slider_recyclerView)
            hideSlider(slider)
        } else {
            AppLogger.log("isDown", "onPause  else")
            val slider = findViewById<RecyclerView>(R.id.imageview_slider_recyclerView)
            showSlider(slider)
        }
    }

    /**
     * Each press of fab2 adds one more CurlViewPreDrawListener to the curl view's tree observer.
     */
    private fun onCurlPreDrawClicked(view: View) {
        findViewById<CurlView>(R.id.curl_view).viewTreeObserver.addOnPreDrawListener(CurlViewPreDrawListener(this))
    }

    private fun onMoveRightClicked(view: View) {
        simulateTouchRight()
    }

    private fun onMoveLeftClicked(view: View) {
        simulateTouchLeft()
    }

    // Toggles between playing (0) and stopped (2) music and stores the choice.
    private fun onMusicClicked(view: View) {
        try {
            AppLogger.log("setOnClickListener", musicState.toString())
            if (musicState == 0) {
                findViewById<FloatingActionButton>(R.id.fab5)
                    .setImageResource(R.drawable.ic_music_stop_note_black_24dp)
                AppLogger.log("CurlActivitySetOnClickListener", "MusicStopped")
                // Only musicState and the saved flag change here. isMusicStopped keeps the value
                // read in onCreate until the activity is created again.
                mediaPlayer?.pause()
                musicState = 2
                PrefsStore.save(context!!, AppConstants.musicStoppedKey, true)
            } else if (musicState == 2) {
                findViewById<FloatingActionButton>(R.id.fab5).setImageResource(R.drawable.ic_music_note_black_24dp)
                AppLogger.log("CurlActivitySetOnClickListener", "MusicOn")
                mediaPlayer?.start()
                musicState = 0
                PrefsStore.save(context!!, AppConstants.musicStoppedKey, false)
            }
        } catch (e: Exception) {
        }
    }

    private fun onHelpClicked(view: View) {
        AppLogger.log("ShowHelpInCur", orientation.toString() + "")

        // orientation 1 gets tutorial 1. Every other mode gets tutorial 2.
        if (orientation == 1) {
            val tutorialInLandscape = buildShowcaseSequence(1)
            tutorialInLandscape.show()
        } else {
            val tutorialInPortrait = buildShowcaseSequence(2)
            tutorialInPortrait.show()
        }
    }

    private fun onShareClicked(view: View) {
        if (menuMode == 6 || menuMode == 2) {
            ShareHelper.shareApp(this, this)
        } else {
            // currentFileName is the current page's image, as updatePage and the slider save it
            // (the first name, or the second where the first slot is empty); the repository must
            // return a path for it.
            currentFileName = PrefsStore.getString(this, "image_name_first").takeUnless { it.isNullOrEmpty() }
                ?: PrefsStore.getString(this, "image_name_second")
            val albumPath = albumRepository?.getAlbumPath(currentFileName!!)
            ShareHelper.shareFile(this, this, currentFileName!!, albumPath!!)
        }
    }

    private fun loadPlaceholderBitmap(slot: String, imageId: String) {
        // orientation 1 picks landscape placeholders and 2 picks portrait. Any other value
        // picks square. Slot "a" is the left page and any other slot is the right.
        val placeholder = when (orientation) {
            1 -> {
                if (slot == "a") {
                    R.drawable.image_load_landscape_left
                } else {
                    R.drawable.image_load_landscape_right
                }
            }

            2 -> {
                if (slot == "a") {
                    R.drawable.image_load_portrait_left
                } else {
                    R.drawable.image_load_portrait_right
                }
            }

            else -> {
                if (slot == "a")
                    R.drawable.image_load_square_left
                else
                    R.drawable.image_load_square_right
            }
        }
        // Returns without caching when imageCache does not exist yet. For example, a landscape
        // slot "b" for "p3-b.jpg" caches image_load_landscape_right under that key until the real
        // page replaces it.
        val finalImageCache = imageCache ?: return
        finalImageCache.addBitmapToCache(imageId, BitmapFactory.decodeResource(resources, placeholder))
    }

    /**
     * Entry point of the content flow, reached from onStart, the retry buttons, reconnection and a
     * saved album response. With a stored logo, it checks that the album has images. Without one,
     * it goes straight to checkImages, and when offline it also waits for the network and shows a
     * toast.
     */
    private fun startContent() {
        AppLogger.log("CurlActivity: ", "onStartContent() step 1")
        // verifyImagesAvailable either goes on to checkImages or finishes the activity with a
        // toast.
        if (albumRepository!!.hasLogo(albumId!!)) {
            AppLogger.log("CurlActivity: ", "onStartContent() step 2")
            findViewById<View>(R.id.activity_curl_studioLogo_imageView).visibility = View.VISIBLE
            if (NetworkChecker.isConnected(this)) {
                AppLogger.log("CurlActivity: ", "onStartContent() step 21")
            }
            verifyImagesAvailable(10)
            AppLogger.log("CurlActivity: ", "onStartContent() step 3")
        } else {
            AppLogger.log("CurlActivity: ", "onStartContent() step 4")
            if (NetworkChecker.isConnected(this)) {
                AppLogger.log("CurlActivity: ", "onStartContent() step 5")
                checkImages()
                AppLogger.log("CurlActivity: ", "onStartContent() step 6")
            } else {
                AppLogger.log("CurlActivity: ", "onStartContent() step 7")
                checkImages()
                registerNetworkListener()
                AppLogger.showToast(this, getString(R.string.try_to_connect))
                AppLogger.log("CurlActivity: ", "onStartContent() step 8")
            }
            AppLogger.log("CurlActivity: ", "onStartContent() step 9")
        }
        AppLogger.log("CurlActivity: ", "onStartContent() step 10")
    }

    /**
     * Opens or closes the floating menu. When the preference "guideView_completed_album_bottom" is
     * 1 (set by hideProgressBarIfLandscape), opening runs the menu tour and sets the value to 2,
     * so that tour does not run again. Closing also hides the slider.
     */
    private fun toggleAlbum() {
        if (!isAlbumOpened) {
            AppLogger.log("is album opened", "opened")
            isAlbumOpened = true
            if (orientation == 1) {
                showFabMenuIfLandscape()
            } else {
                showFabLayouts()
            }
            if (PrefsStore.getInt(this,
                "guideView_completed_album_bottom") == 1) {
                val sequence = createTapTargetSequence()
                sequence.show()
                PrefsStore.putInt(this,
                    "guideView_completed_album_bottom", 2)
            }
            findViewById<FloatingActionButton>(R.id.fab).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_close_menu_24dp))
        } else {
            AppLogger.log("is album opened", "closed")
            val recyclerView = findViewById<RecyclerView>(R.id.imageview_slider_recyclerView)
            hideSlider(recyclerView)
            isAlbumOpened = false
            if (orientation == 1) {
                animateFabMenuHorizontal()
            } else {
                animateFabMenuVertical()
            }
            findViewById<FloatingActionButton>(R.id.fab).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_menu))
        }
    }

    /**
     * Sets the curl view's ConstraintLayout ratio from the album size and swaps it when the screen
     * is taller than wide. Album 12x8 gives "12:8" on a 1920x1080 screen and "8:12" on a 1080x1920
     * screen.
     */
    private fun setCurlAspectRatio(width: Int, height: Int) {
        val displayMetrics = resources.displayMetrics

        val curlViewConstraintLayoutParams = findViewById<CurlView>(R.id.curl_view).layoutParams as ConstraintLayout.LayoutParams
        var dimensionRatio = ""
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            dimensionRatio += "$width:$height"
        } else {
            dimensionRatio += "$height:$width"
        }
        curlViewConstraintLayoutParams.dimensionRatio = dimensionRatio
    }

    private fun verifyImagesAvailable(num: Int) {
        if (albumRepository!!.hasImages(albumId!!)) {
            checkImages()
        } else {
            finish()
            Toast.makeText(this, resources.getString(R.string.no_images_available_in_album), Toast.LENGTH_LONG)
                .show()
        }
    }

    /**
     * Completion callback for a local track: it starts the track again unless music was stopped
     * when the activity was created.
     */
    private fun resumeMusicOnCompletion(activity: CurlActivity, mediaPlayer: MediaPlayer) {
        if (!activity.isMusicStopped) {
            activity.mediaPlayer?.start()
        }
    }

    /**
     * Runs one album load. While the originals are missing and the device is online, it takes a
     * dim screen wake lock with no timeout, which setPercent releases at 100%, and it keeps the
     * slider hidden. It then builds albumImagesMap. If AppLogger.isWithinLimit accepts the image
     * count, it decodes the first pages; otherwise it shows the download error. Finally it queues
     * the downloads.
     */
    @SuppressLint("InvalidWakeLockTag")
    private fun checkImages() {
        val imageCount = albumRepository!!.getImageCount(albumId!!)
        AppLogger.log("checkImages", imageCount.toString())
        if (!albumRepository!!.isOriginalsDownloaded(albumId!!)) {
            AppLogger.log("CurlActivityLandscape: ", "inside isOriginalsDownloadInSingleAlbum if 1")
            if (NetworkChecker.isConnected(this)) {
                /*Set Screen ON on start download image process*/
                val powerManager = getSystemService(POWER_SERVICE) as PowerManager
                wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MyTag")
                wakeLock?.acquire()
            }
            hideSlider(findViewById(R.id.imageview_slider_recyclerView))
        } else {
            showSlider(findViewById(R.id.imageview_slider_recyclerView))
        }
        AppLogger.log("CurlActivity: ", "checkImages inside if else  --" + albumRepository?.getImageCount(albumId!!))

        loadAlbumData()
        val loadedImageCount = albumRepository!!.getImageCount(albumId!!)
        if (AppLogger.isWithinLimit(this, loadedImageCount)) {
            loadModelList()
        } else {
            showDownloadErrorDialog()
        }
        loadImageList()
        AppLogger.log("Step", "3ii")
        AppLogger.log("Step", "8")
    }

    private fun onMusicCompletionNoop(mediaPlayer: MediaPlayer) {}

    private fun closeActivity() {
        finish()
    }

    /**
     * Closes the portrait/square menu. It shows the large logo, hides the slider, slides every
     * layout back to 0 and turns the main button back by 180 degrees. The end listener sits on
     * fabLayout6's animation and hides all the layouts only if the menu has not been reopened in
     * the meantime.
     */
    private fun animateFabMenuVertical() {
        findViewById<View>(R.id.activity_curl_studioLogo_imageView).visibility = View.VISIBLE
        findViewById<View>(R.id.activity_curl_small_studioLogo_imageView).visibility = View.GONE
        hideSlider(findViewById(R.id.imageview_slider_recyclerView))
        findViewById<View>(R.id.fab)
            .animate()
            .rotationBy(-180f)
        findViewById<View>(R.id.back_arrow_fabLayout).animate().translationX(0f)
        findViewById<View>(R.id.fabLayout1).animate().translationY(0f)
        findViewById<View>(R.id.fabLayout2).animate().translationY(0f)
        findViewById<View>(R.id.fabLayout3).animate().translationY(0f)
        findViewById<View>(R.id.fabLayout4).animate().translationY(0f)

        findViewById<View>(R.id.fabLayout5).animate().translationX(0f)
        findViewById<View>(R.id.fabLayout7).animate().translationX(0f)
        findViewById<View>(R.id.fabLayout6).animate().translationX(0f)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    if (!isAlbumOpenedState) {
                        findViewById<View>(R.id.fabLayout1).visibility = View.GONE
                        findViewById<View>(R.id.fabLayout2).visibility = View.GONE
                        findViewById<View>(R.id.fabLayout3).visibility = View.GONE
                        findViewById<View>(R.id.fabLayout4).visibility = View.GONE
                        findViewById<View>(R.id.fabLayout5).visibility = View.GONE
                        findViewById<View>(R.id.fabLayout7).visibility = View.GONE
                        findViewById<View>(R.id.fabLayout6).visibility = View.GONE
                        findViewById<View>(R.id.back_arrow_fabLayout).visibility = View.GONE
                    }

                    val fab = findViewById<FloatingActionButton>(R.id.fab)
                    // Pins the main button at exactly -180 degrees whenever the reverse turn ends
                    // at another angle.
                    if (fab.rotation != -180f) {
                        fab.rotation = -180f
                    }
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
    }

    private fun onMusicPreparedNoop(mediaPlayer: MediaPlayer) {}

    /**
     * Landscape counterpart of animateFabMenuVertical. All moves are on the x axis, fabLayout3 and
     * fabLayout4 are left as they are, and the end handler pins the button at 180 degrees instead
     * of -180.
     */
    private fun animateFabMenuHorizontal() {
        findViewById<View>(R.id.activity_curl_studioLogo_imageView).visibility = View.VISIBLE
        findViewById<View>(R.id.activity_curl_small_studioLogo_imageView).visibility = View.GONE

        findViewById<FloatingActionButton>(R.id.fab).animate().rotationBy(-180f)
        findViewById<View>(R.id.back_arrow_fabLayout).animate().translationX(0f)
        findViewById<View>(R.id.fabLayout1).animate().translationX(0f)
        findViewById<View>(R.id.fabLayout2).animate().translationX(0f)
        findViewById<View>(R.id.fabLayout5).animate().translationX(0f)
        findViewById<View>(R.id.fabLayout7).animate().translationX(0f)
        findViewById<View>(R.id.fabLayout6).animate().translationX(0f).setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(arg0: Animator) {
                if (!isAlbumOpenedState) {
                    findViewById<View>(R.id.fabLayout1).visibility = View.GONE
                    findViewById<View>(R.id.fabLayout2).visibility = View.GONE
                    findViewById<View>(R.id.fabLayout5).visibility = View.GONE
                    findViewById<View>(R.id.fabLayout7).visibility = View.GONE
                    findViewById<View>(R.id.fabLayout6).visibility = View.GONE
                    findViewById<View>(R.id.back_arrow_fabLayout).visibility = View.GONE
                }

                val fab = findViewById<FloatingActionButton>(R.id.fab)
                if (fab.rotation != 180f) {
                    findViewById<FloatingActionButton>(R.id.fab).rotation = 180f
                }
            }

            override fun onAnimationCancel(arg0: Animator) {}
            override fun onAnimationRepeat(arg0: Animator) {}
        })
    }

    /**
     * Prepared callback for a local track: it starts the track unless music was stopped when the
     * activity was created.
     */
    private fun resumeMusicOnPrepared(activity: CurlActivity, mediaPlayer: MediaPlayer) {
        if (!activity.isMusicStopped) {
            activity.mediaPlayer?.start()
        }
    }

    /**
     * When the repository's image list is empty, the progress screen is hidden at once and music
     * starts. Otherwise the progress screen shows, and the loads are queued one second later on
     * the main thread.
     */
    @SuppressLint("Range")
    private fun loadImageList() {
        val imageFileNameList = albumRepository!!.getImageList(albumId!!)
        if (imageFileNameList.isEmpty()) {
            if (orientation == 1) {
                hideProgressBarIfLandscape()
            } else {
                hideProgressBar()
            }
        } else {
            findViewById<View>(R.id.progressBar_constraint).visibility = View.VISIBLE
            findViewById<View>(R.id.activity_curl_studioLogo_imageView).visibility = View.INVISIBLE

            Handler().postDelayed({ queueImageLoads(this, imageFileNameList) }, 1000)
        }
    }

    /**
     * Sets up the player on first use and plays the album track. An empty musicFileName plays
     * nothing. When "<name>.mp3" is missing, it is downloaded if online and played by the download
     * task on success; if offline, nothing plays. Any exception here is swallowed.
     */
    @SuppressLint("Range")
    private fun playMusic() {
        AppLogger.log("CurlActivity: ", "playMusic() step 1 $musicTitle :: $musicFileName ")
        try {
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer()
                mediaPlayer!!.isLooping = true
            }
            // Audio attributes exist from API 21; older releases use the legacy stream type
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val audioAttributes = AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                mediaPlayer?.setAudioAttributes(audioAttributes)
            } else {
                mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
            }
            AppLogger.log("isMusicStopped",  isMusicStopped.toString())
            if (musicFileName != "") {
                AppLogger.log("CurlActivity: ", "playMusic() step 0 :: $musicFileName")
                AppLogger.log("CurlActivity: ", "playMusic() step 1")
                if (!FileStorage.getFile(this, musicFileName!! + ".mp3").exists()) {
                    AppLogger.log("CurlActivity: ", "playMusic() step 2")
                    if (NetworkChecker.isConnected(this)) {
                        AlbumMusicDownloadTask(this, 0, musicFileName!!, "").execute()
                    }

                    AppLogger.log("CurlActivity: ", "playMusic() step 6")
                } else {
                    AppLogger.log("CurlActivity: ", "playMusic() step 8")
                    val musicFilePath = FileStorage.getFile(this, musicFileName!! + ".mp3").absolutePath
                    if (File(musicFilePath).exists()) {
                        playFromLocal(musicFilePath)
                    }
                }
            }
        } catch (e: Exception) {
            // Playback problems are ignored
        }
    }

    /**
     * Gives every image name to the shared ImageLoader with a new ImageLoadTask. The type comes
     * from imageTypeMap and is 3 for a name the map lacks. When offline, nothing is queued and the
     * offline dialog opens instead.
     */
    private fun queueImageLoads(activity: CurlActivity, imageFileNameList: List<String>) {
        if (NetworkChecker.isConnected(activity)) {
            activity.findViewById<TextView>(R.id.progress_textView).text = "0%"
            for (imageFileName in imageFileNameList) {
                AppLogger.log("CurlActivity: inside do while", imageFileName)
                val imageLoadTask = ImageLoadTask(activity)

                val type = (imageTypeMap[imageFileName]
                    ?: 3)
                val imageRequest = ImageRequest(imageFileName,
                    2, type, activity, imageLoadTask)
                ImageLoader.getInstance()?.load(imageRequest)
            }
        } else {
            activity.showOfflineDialog()
        }
    }

    private fun clearMusicState() {}

    /**
     * Attaches the page provider and the size listener, then picks the starting sheet from
     * initialPageIndex, counted in pages. 1 gives sheet 0 and 2 gives sheet 1; larger values put
     * two pages on a sheet, so 4 gives 2 and 5 gives (5-1)/2+1 = 3. It also sets albumUpdateFailed
     * to true.
     */
    private fun setupCurlView() {
        albumUpdateFailed = true
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
        curl.setPageProvider(CurlPageAdapter())
        curl.setSizeChangedObserver(SizeChangeListener())
        when (initialPageIndex) {
            1 -> curl.setCurrentIndex(0)
            2 -> curl.setCurrentIndex(1)
            else ->
                if (initialPageIndex % 2 == 0) {
                    curl.setCurrentIndex(initialPageIndex / 2)
                } else {
                    curl.setCurrentIndex((initialPageIndex - 1) / 2 + 1)
                }
        }
        if (MainActivity.albumViewBackgroundColor.length > 0) {
            if (MainActivity.albumViewBackgroundColor.split(",").isNotEmpty()) {
                // Uses only the first comma-separated colour, the same one that sits at the bottom
                // of the layout's gradient.
                curl.setBackgroundColor(Color.parseColor("#" + MainActivity.albumViewBackgroundColor.split(",")[0]))
            }
        }
    }


    private var albumImageCount = 0

    private val NO_OF_PERMISSION_REQUESTS: Int = 0

    //tap target guide view completed
    private var intGuideViewCompleted: Int = 0
    private var strOrientationMode: Int = 0

    var albumImageList: ArrayList<AlbumImage> = arrayListOf()          //reset in loadAlbumData()


    /**
     * Sends the file id and type as request parameters. onResponse passes type "5" for images
     * whose status is 2.
     */
    private fun requestFileDetails(fileId: Int, type: String) {
        val parameters = HashMap<String, String>()
        parameters["type"] = type
        parameters["file_id"] = fileId.toString()

        FileDetailsRequest(this, parameters).execute()
    }



    private var downloadedCount: Int? = null


    /**
     * Applies the MainActivity theme: the gradient background, icon and background tints for all
     * nine floating buttons, and the progress colour for the bar and both texts. It reads the
     * synthetic view properties, so it must run after setContentView, as onCreate arranges.
     */
    private fun applyThemeColors() {
        findViewById<ConstraintLayout>(R.id.main_layout).setBackgroundDrawable(createGradientDrawable())

        //loop to set background tint for all FABs
        for (fab in listOf(
            fab,
            fab1,
            fab2,
            fab3,
            fab4,
            fab5,
            fab6 ,
            fab7,
            back_arrow_fab
        )) {
            fab.setBackgroundTintList(ColorStateList.valueOf(ColorResolver.resolve(this, "#" + MainActivity.iconBackgroundColor)))
            fab.setColorFilter(ColorResolver.resolve(this, "#" + MainActivity.iconColor))
        }

        //set the progress bar and progress text colours
        download_textView.setTextColor( Color.parseColor("#" + MainActivity.progressBarColor))
        progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#" + MainActivity.progressBarColor), PorterDuff.Mode.SRC_IN)
        progress_textView.setTextColor( Color.parseColor("#" + MainActivity.progressBarColor))
    }


    /**
     * Fallback loader for when the cache cannot serve a key. The file name is the key with
     * everything from the first "-" up to the first "." cut out. For example, "p3-b.jpg" gives
     * base "p3", extension ".jpg" and file "p3.jpg". A key without "-" throws
     * StringIndexOutOfBoundsException.
     */
    private fun loadBitmapFromFile( book:String, imageType: String): Bitmap {

        var dashIndex = book.indexOf("-")
        var baseName = book.substring(0,dashIndex)

        var dotIndex = book.indexOf(".")
        var extension = book.substring(dotIndex, book.length)
        val fileName = baseName +extension

        AppLogger.log("CurlActivity",  "getCacheImageBitmap() :: " + book + " :: " + fileName)
        var bmp: List<Bitmap>
        var img = FileStorage.getFile(this, fileName)
        // imageType must be a numeric string because it is parsed as the image type. For the
        // double-page type the list holds two bitmaps: index 0 goes to -a and index 1 goes to -b.
        bmp = EncryptAndDecryptFiles.decryptBitmaps(img, this, imageType.toInt())


        // bitmapCache records a white bitmap under the requested key; this is the only place that
        // writes to it.
        bitmapCache[book] = createBlankBitmap()
        imageCache?.removeBitmapFromCache(book)
        // imageType arrives as text. A double page caches both halves, so a request for "p3-b.jpg"
        // also fills "p3-a.jpg". A single page is cached under the requested key alone.
        if(imageType == ImageTypes.getDoublePageType().toString()) {
            imageCache?.addBitmapToCache(baseName + "-a" + extension, bmp.get(0))
            imageCache?.addBitmapToCache(baseName + "-b" + extension, bmp.get(1))
        }
        else{
            imageCache?.addBitmapToCache(book, bmp.get(0))
        }

        try{
            // The result is read back from the cache. If the cache throws IllegalStateException, a
            // white 320x426 bitmap is returned.
            return imageCache!!.getBitmapFromDiskCache(book)
        }catch (e: IllegalStateException){
            return createBlankBitmap()
        }


    }

    /**
     * Returns the white page-half bitmap built by the pre-draw listener in onCreate. It is null
     * until the curl view has been laid out once.
     */
    fun getLastBitmap(): Bitmap? {
        return cachedBitmap
    }

    /**
     * Rebuilds albumImageList and albumImagesMap from the repository and stores a placeholder for
     * every half named in the map. A null result returns early and leaves both collections as they
     * were. A null type, name or extension throws NullPointerException out of the method, since
     * only CursorIndexOutOfBoundsException is caught.
     */
    @SuppressLint("Range")
    private fun loadAlbumData(){
        //get album cover image
        setStudioCoverImage()
        //get data from DB
        var allMetaInfos = albumRepository?.getAlbumImages(albumId!!)
        if(allMetaInfos == null){
            return
        }

        albumImageList.clear()
        albumImagesMap.clear()
        var albumImageListTemp = ArrayList<AlbumImage>()

        try {
            var cntAlbumImages  = 0
            if (allMetaInfos.isNotEmpty()) {



                for (imageInfo in allMetaInfos) {
                    val imageType = imageInfo.getImageType()
                    // Only the first file of each image row supplies the name and extension.
                    val imageName = imageInfo.getFiles()?.firstOrNull()?.getFileInfo()?.getName()
                    val imageExt = imageInfo.getFiles()?.firstOrNull()?.getFileInfo()?.getExtension()

                    albumImageList.add(AlbumImage(imageType!!,imageName!!,imageExt!!))
                    cntAlbumImages++

                    var bookNamesTemp: ArrayList<String> = ArrayList<String>()
                    // A double page always has both halves. Single pages are placed by position:
                    // the first fills both sides, the second only the right and every later one
                    // only the left. For rows single "c", single "p1", double "p2" and single
                    // "p3", the halves are [c-a, c-b], ["", p1-b], [p2-a, p2-b] and [p3-a, ""].
                    if (imageType == ImageTypes.getDoublePageType()) {
                        bookNamesTemp.add(imageName + "-a" + imageExt)
                        bookNamesTemp.add(imageName + "-b" + imageExt)

                        loadPlaceholderBitmap("a",imageName + "-a" + imageExt)
                        loadPlaceholderBitmap("b",imageName + "-b" + imageExt)

                        bookNamesTemp.add(imageType!!.toString())
                    }
                    else {
                        // cntAlbumImages has already been incremented, so the first row counts as
                        // 1, not 0.
                        when (cntAlbumImages) {
                            1 -> {
                                bookNamesTemp.add(imageName + "-a" + imageExt)
                                bookNamesTemp.add(imageName + "-b" + imageExt)
                                loadPlaceholderBitmap("a",imageName + "-a" + imageExt)
                                loadPlaceholderBitmap("b",imageName + "-b" + imageExt)

                                bookNamesTemp.add(imageType!!.toString())
                            }
                            2 -> {

                                bookNamesTemp.add("")
                                bookNamesTemp.add(imageName + "-b" + imageExt)
                                loadPlaceholderBitmap("b",imageName + "-b" + imageExt)

                                bookNamesTemp.add(imageType!!.toString())
                            }
                            else -> {

                                bookNamesTemp.add(imageName + "-a" + imageExt)
                                bookNamesTemp.add("")
                                loadPlaceholderBitmap("a",imageName + "-a" + imageExt)
                                bookNamesTemp.add(imageType!!.toString())

                            }
                        }

                    }

                    // The LinkedHashMap keeps insertion order, so index i of CurlPageAdapter's key
                    // array holds key i+1. Because the counter grows, every key is new and no
                    // entry is replaced.
                    albumImagesMap.put(cntAlbumImages.toString(), bookNamesTemp)
                    AppLogger.log("CurlActivity: ", "albumImagesMap8 : " + Gson().toJson(albumImagesMap))

                }
            }

        }
        catch (e: CursorIndexOutOfBoundsException){
        }
        AppLogger.log("CurlActivity: ", "albumImagesMap : " + Gson().toJson(albumImagesMap))

        albumImageCount = albumImageList.count()

        // The paper count comes from the repository on its own. The curl view's page count is
        // albumImagesMap.size instead.
        albumPaperCount = albumRepository!!.getAlbumPaperCount(albumId!!)

        AppLogger.log("totalAlbumPaperSizecurl:" , albumPaperCount.toString())


    }

    /**
     * Closes the progress screen for the portrait and square layouts and starts the music.
     */
    private fun hideProgressBar() {
        AppLogger.log("CurlActivity ::", "setInvisibleProgressBar :: " + musicFileName)
        progressBar_constraint.setVisibility(View.GONE)
        activity_curl_studioLogo_imageView.setVisibility(View.VISIBLE)
        fab_layout.setVisibility(View.VISIBLE)
        playMusic()
    }

    /**
     * Landscape version: it also shows fabLayout3 to fabLayout7. When the tour preference is 0, it
     * runs the short page-arrow tour and sets the preference to 1, so toggleAlbum shows the full
     * menu tour next.
     */
    private fun hideProgressBarIfLandscape() {
        progressBar_constraint.setVisibility(View.GONE)
        activity_curl_studioLogo_imageView.setVisibility(View.VISIBLE)
        fab_layout.setVisibility(View.VISIBLE)
        fabLayout4.setVisibility(View.VISIBLE)
        fabLayout3.setVisibility(View.VISIBLE)
        fabLayout5.setVisibility(View.VISIBLE)
        fabLayout6.setVisibility(View.VISIBLE)
        fabLayout7.setVisibility(View.VISIBLE)
        AppLogger.log("CurlActivity", "setInvisibleProgressBarIfLandscape IF")
        playMusic()

        //show the guide only once
        intGuideViewCompleted = PrefsStore.getInt(this, "guideView_completed_album_bottom")
        if (intGuideViewCompleted == 0) {
            if (orientation == 1) {
                createRightTapTargetSequence().show()
            }
            PrefsStore.putInt(this, "guideView_completed_album_bottom", 1)
        }
    }


    private var cachedBitmap: Bitmap? = null

    private var defaultBitmap: Bitmap? = null

    /**
     * Shows the studio logo using the "name" and "extension" columns of the logo cursor's first
     * row. A stored file is decrypted into the cache and shown from there, with a black 320x426
     * image if the cache cannot return it. A missing file starts LogoDownloadTask. The cursor is
     * closed after either branch and also when it has no rows.
     */
    @SuppressLint("Range")
    fun setStudioCoverImage(){
        val cursor = albumRepository?.getStudioLogoCursor()

        AppLogger.log( "CurlActivityLandscape : ", "inside setStudioCoverImage "+ DatabaseUtils.dumpCursorToString(cursor))


        if(cursor != null &&  cursor.count > 0 && cursor.moveToFirst()) {

            val logoName:String =  cursor.getString(cursor.getColumnIndex("name"))
            val logoExt: String = cursor.getString(cursor.getColumnIndex("extension"))

            //check if the file exists in the catalog folder
            val file = FileStorage.getFile(this, logoName+ logoExt)

            //if file exists in catalog folder
            if (file.exists()) {
                //set studio Logo
                findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).setBackgroundColor(Color.parseColor("#"+MainActivity.studioLogoBackgroundColor))
                // The logo is decrypted like the page images and stored under the logo cache key,
                // then read back from the cache instead of being shown directly.
                imageCache?.addBitmapToCache(CacheKeys.getStudioLogoKey(), EncryptAndDecryptFiles.decryptBitmap(file, this))
                try {
                    findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).setImageBitmap(imageCache!!.getBitmapFromDiskCache(
                        CacheKeys.getStudioLogoKey()))
                } catch (e: IllegalStateException) {
                    //create blank image
                    var b = Bitmap.createBitmap(320, 426, Bitmap.Config.ARGB_8888)    /* Yes, solid color,*/
                    val canvas = Canvas(b)
                    val paint = Paint()
                    paint.setColor(Color.BLACK)
                    canvas.drawRect(0F, 0F, 320F, 426F, paint)
                    findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).setImageBitmap(b)
                }
                catch (e: Exception) {
                    //create blank image
                    var b = Bitmap.createBitmap(320, 426, Bitmap.Config.ARGB_8888)    /* Yes, solid color,*/
                    val canvas = Canvas(b)
                    val paint = Paint()
                    paint.setColor(Color.BLACK)
                    canvas.drawRect(0F, 0F, 320F, 426F, paint)
                    findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).setImageBitmap(b)
                }


            } else {
                //create a new background thread instance to download the image
                LogoDownloadTask(this, logoName, logoExt).execute()
            }
        }
        cursor?.close()

    }


    /**
     * White 320x426 bitmap, returned in place of a page when decoding runs out of memory or the
     * cache cannot serve a key.
     */
    fun createBlankBitmap(): Bitmap {
        //--create blank image---
        var b = Bitmap.createBitmap(320, 426, Bitmap.Config.ARGB_8888)    /* Yes, solid colour,*/
        val canvas = Canvas(b)
        val paint = Paint()
        paint.color = Color.WHITE
        canvas.drawRect(0F, 0F, 320F, 426F, paint)

        return b
    }


    /**
     * Download progress callback for one finished image file. If the file exists on disk, it is
     * decoded with BitmapFactory and cached: a double page as two halves, a single page on one
     * side. The repository's counts then set the percentage. At 100%, and only while resumed, the
     * progress screen closes, the wake lock is released and the slider appears 100 ms later.
     */
    override fun setPercent(book: String, imageBitmap:Bitmap, imageType: Int) {

        var bitmap1 = imageBitmap
        var img = FileStorage.getFile(this, book)

        var bitmap2: Bitmap? = null
        //check file exists in catalog directory
        AppLogger.log("CurlActivity ::", "setPercent STEP 1")
        if (img.exists()) {
            AppLogger.log("CurlActivity ::", "setPercent STEP 2")
            try {
                // The key parts come from the first ".": "p3.jpg" gives "p3" and ".jpg", so the
                // cache keys are "p3-a.jpg" and "p3-b.jpg".
                var dotIndex = book.indexOf(".")
                var baseName = book.substring(0,dotIndex)
                var extension = book.substring(dotIndex, book.length)

                if (imageType == ImageTypes.getDoublePageType()) {
                    AppLogger.log("CurlActivity ::", "setPercent STEP 21 $baseName :: $extension")
                    val spread: Bitmap = BitmapFactory.decodeFile(img.absolutePath)

                    // The spread is cut down the middle with integer division. A 2001x1000 image
                    // gives two halves 1000 pixels wide, and its last column is dropped.
                    var leftPage = Bitmap.createBitmap(spread, 0, 0, spread.width/2, spread.height)


                    //getting right page bitmap
                    var rightPage = Bitmap.createBitmap(
                        spread,
                        spread.width/2,
                        0,
                        spread.width/2,
                        spread.height
                    )
                    bitmap1 = rightPage

                    imageCache?.removeBitmapFromCache(baseName + "-a" + extension)
                    imageCache?.removeBitmapFromCache(baseName + "-b" + extension)

                    // Old entries, including placeholders, are removed above before the two halves
                    // are added.
                    imageCache?.addBitmapToCache(baseName + "-a" + extension, leftPage)
                    imageCache?.addBitmapToCache(baseName + "-b" + extension, rightPage)


                }
                else {
                    AppLogger.log("CurlActivity ::", "setPercent STEP 3")
                    // Get a set of entries
                    val set: Set<Map.Entry<String, Boolean>> = booleanCache.entries
                    // Compares against the second entry of booleanCache: a match stores the page in
                    // the right-hand (-b) slot, any other name in the left-hand (-a) slot. At
                    // least two entries must exist here.
                    if (set.toList()[1].key == book) {
                        imageCache?.removeBitmapFromCache(baseName + "-b" + extension)
                        imageCache?.addBitmapToCache(baseName + "-b" + extension, bitmap1)
                    } else {
                        imageCache?.removeBitmapFromCache(baseName + "-a" + extension)
                        imageCache?.addBitmapToCache(baseName + "-a" + extension, bitmap1)
                    }
                }
                AppLogger.log("CurlActivity ::", "setPercent STEP 4")
            } catch (e: IllegalStateException) {
                AppLogger.log("CurlActivityLandscape ERROR :", e.message.toString())
            }
        }
         else{

             AppLogger.log("CurlActivity ::", "setPercent STEP 5")
             val bitmapFile = FileStorage.getFile(this, book)

             if (ImageCompressor.getFileSize(bitmapFile) > ImageCompressor.getMaxFileSize())
             {
                 ImageCompressor.compress(32, bitmapFile)
             }
             else
                 BitmapFactory.decodeFile(bitmapFile.absolutePath)


             bitmap2 = BitmapFactory.decodeFile(bitmapFile.absolutePath)
         }



        AppLogger.log("CurlActivity ::", "setPercent STEP 6")



        if(bitmap2 != null)
        {
            AppLogger.log("CurlActivity ::" , "setPercent STEP 1")
            imageCache?.removeBitmapFromCache(book)
            imageCache?.addBitmapToCache(book, defaultBitmap)
        }




        AppLogger.log("CurlActivity ::" , "setPercent STEP 7")



        //get downloaded/total image count
        val downloadedImages: Int = albumRepository!!.getDownloadedImageCount(albumId!!)      //get count of downloaded images
        totalImageCount = albumRepository!!.getImageCount(albumId!!)   //get total images in album
        downloadedCount = downloadedImages
        // Zero downloads count as one, so 0 of 8 shows 12%. The percentage uses integer division:
        // 3 of 8 gives 37. A total of 0 throws ArithmeticException, which is caught and leaves the
        // value at 1.
        if(downloadedCount == 0){
            downloadedCount = 1
        }

        var progressValue = 1
        try{
            progressValue  = ((downloadedCount!! * 100) / totalImageCount!!)
            AppLogger.log("CurlActivity ::" , "setPercent STEP 71 "+progressValue.toString())
        }
        catch (e: ArithmeticException){
            AppLogger.log("DownloadImagesFragment :" , e.message.toString())
        }



        //display the percentage of items completed in the progress bar
        findViewById<TextView>(R.id.download_textView).setTextColor( Color.parseColor("#" + MainActivity.progressBarColor))
        // The large logo stays hidden while the download screen is up; it comes back at 100%.
        findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).setVisibility(View.INVISIBLE)
        progressBar.setProgress(progressValue)
        progress_textView.setText(progressValue.toString() + "%")



        // The bar keeps updating while the activity is paused, but closing the download screen
        // waits for a resumed activity.
        if(isResumed){

            if(progressValue < 100)
            {
                AppLogger.log("CurlActivity ::", "setPercent STEP 9")

            }
            else
            {
                AppLogger.log("CurlActivity ::", "setPercent STEP 8")
                findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).setVisibility(View.VISIBLE)
                if(orientation == 1)
                {
                    hideProgressBarIfLandscape()
                }
                else
                {
                    hideProgressBar()
                }
                //If the wake lock is still held, release it
                if(wakeLock!!.isHeld)
                {
                    AppLogger.log( "CurlActivityLandscape: ", "inside isOriginalsDownloadInSingleAlbum if 2")
                    wakeLock!!.release()
                }

                //show the realtime navigator slider after 100 milliseconds
                Handler().postDelayed({
                    showSlider(imageview_slider_recyclerView)
                }, 100)
            }

        }





    }


    // 1 = landscape, 2 = portrait, 3 = square
    private var orientation: Int = 0
    /**
     * Descriptor for the bundled track, which playDefaultMusic opens from the app's assets.
     */
    private var assetFileDescriptor: AssetFileDescriptor? = null
    /**
     * When a player exists, onPause and onResume each flip this between its two values. So a pause
     * while playing sets 2 and records the position, and the next resume plays again and sets 0.
     */
    private var musicState: Int = 0

    private var orientationString: String? = null
    /**
     * albumType, updatedAt and eventCode are read from the launch extras and passed on unchanged
     * when onActivityResult starts a new instance.
     */
    private var albumType: Int? = null
    private var updatedAt: Int? = null
    private var storageDir: File? = null
    private var imageSelector: ImageSelector? = null
    private var bitmapSlotSetter: BitmapSlotSetter? = null
    private var eventCode: String? = null
    private var needToRefresh: Boolean? = null

    private var eventsPasscode: Int = 0
    private var eventsUrl: String? = null

    // Image cache
    private var thumbnailImageCache: LinkedHashMap<String, SoftReference<Bitmap>> = LinkedHashMap()
    private var bitmapList: ArrayList<Bitmap> = ArrayList()

    /**
     * Sheet count from the repository, reloaded by each loadAlbumData call. Other classes can read
     * it, but only this class writes it.
     */
    var albumPaperCount: Int = 0
        private set

    // Values handed to ActionTask on back press, create and destroy
    private var backTaskAction: Int = 0
    /**
     * onCreate runs while lastUpdatedPageIndex is still 0, so code 1 here calls initDiskCache.
     * backTaskAction 0 matches only when sheet 0 was drawn last, and in that case it clears the
     * cache.
     */
    private val createTaskAction: Int = initCacheAction
    private val destroyTaskAction: Int = closeCacheAction

    /**
     * Shows two pages in landscape and one page with margins in portrait.
     */
    private inner class SizeChangeListener : CurlView.CurlSizeListener {

        override fun onSizeChanged(width: Int, height: Int) {
            if (width > height) {
                // A view wider than tall (e.g. 1920x1080) gets view mode 2 with no margins.
                // Otherwise (e.g. 1080x1920) it gets mode 1 with all four margins set to 0.1.
                curl.setViewMode(2)

                curl.setMargins(0.0f, 0.0f, 0.0f, 0.0f)
            } else {
                curl.setViewMode(1)

                curl.setMargins(0.1f, 0.1f, 0.1f, 0.1f)
            }
        }
    }

    /**
     * Slider thumbnails go through the same cache lookup and fallbacks as the curl pages.
     */
    override fun loadImageBitmap(imageUrl: String, imageType: String): Bitmap? {

        return loadCachedBitmap(imageUrl, imageType)
    }

    /**
     * Jumps the book to the sheet picked in the slider and saves that entry's first two names for
     * sharing. It skips saving at position 0 and at the position equal to bitmapList's last index.
     */
    override fun onImageListChanged(position: Int, imageList: ArrayList<String>) {
        curl.setCurrentIndex(position)

        if (position != 0 && position != bitmapList.size - 1) {

            PrefsStore.setString(
                context!!,
                "image_name_first",
                imageList[0]
            )
            PrefsStore.setString(
                context!!,
                "image_name_second",
                imageList[1]
            )

        }

    }

    /**
     * The menu-closing animations read this, so a menu reopened before its closing animation ends
     * is not hidden.
     */
    val isAlbumOpenedState: Boolean
        get() {
            return isAlbumOpened
        }

    override fun onResponse(code: Int, response: Any) {
        when (code) {
            // Code 1 carries the album description. A valid one is saved to the repository and the
            // storage folder, and the content flow restarts. An invalid one shows the download
            // error dialog.
            1 -> {
                if (AppLogger.isValidResponse(
                        this,
                        AlbumResponseHandler.parse(Gson().toJson(response))
                    )
                ) {
                    AlbumResponseHandler.save(
                        Gson().toJson(response),
                        albumRepository!!,
                        storageDir!!
                    )
                    onAlbumDataSaved()
                } else {
                    showDownloadErrorDialog()
                }
            }

            2 -> {

                val responseData: ResponseData = response as ResponseData
                AppLogger.log(
                    "DownloadImagesActivity :",
                    "inside onSuccess 1"
                )
                responseData.album_url

                throw NullPointerException()

            }

            // Code 3 lists image statuses: status 2 requests file details with type "5", and
            // status 3 deletes the image from the repository.
            3 -> {
                val downloadedImages = response as ImageList
                downloadedImages.images.forEach { imageInfo ->
                    when (imageInfo.status) {
                        1 -> {
                            if (albumRepository != null) {
                                imageInfo.id
                                imageInfo.name
                                throw NullPointerException()
                            }
                            imageInfo.id
                            albumPath!!
                            imageInfo.name
                            throw NullPointerException()
                        }
                        2 -> {
                            requestFileDetails(
                                imageInfo.id,
                                "5"
                            )
                        }
                        3 -> {
                            albumRepository?.deleteImage(imageInfo.id)
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * A saved album response changes what the database holds, so the content starts again.
     */
    private fun onAlbumDataSaved() {
        startContent()
    }

    /**
     * Records the status of the download at index ("4": the server refused it with 403). Only the
     * album music is downloaded this way, so the bundled track plays in its place.
     */
    fun updatePage(index: Int, status: String) {
        AppLogger.log("CurlActivity: ", "updatePage() $index :: $status")
        // The caller is AlbumMusicDownloadTask.doInBackground on a worker thread, so playback is
        // posted to the main thread.
        runOnUiThread { playDefaultMusic() }
    }

    override fun onStateChanged(newState: Int) {

    }

    /**
     * Returns the curl view's current sheet index, boxed as Any.
     */
    override fun getCurrentPageIndex(): Any {
        return curl.currentIndex
    }

    /**
     * Tour step pointing at the back arrow button.
     */
    fun buildBackDialog(): ShowcaseBuilder {
        return ShowcaseBuilder(this)
            .setTitle(getString(R.string.back_press_title))
            .setCircleColor(
                ColorResolver.resolve(
                    this,
                    "#${MainActivity.iconBackgroundColor}"
                )
            )
            .setIcon(
                androidx.core.content.ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_back_arrow
                )!!
            )
            .setFailureIcon(
                androidx.core.content.ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_failure
                )!!
            )
            .setTextColor(
                ColorResolver.resolve(
                    this,
                    "#${MainActivity.iconColor}"
                )
            )
            .setTarget(findViewById<FloatingActionButton>(R.id.back_arrow_fab))
            .setListener(BubbleStepListenerF())
    }

    /*
*
* method to initially play music from default Music
* */
    @Throws(IOException::class)
    fun playDefaultMusic() {
        // Load the MP3 file from the assets folder
        assetFileDescriptor = assets.openFd("default_music.mp3")

        // Set the data source of the MediaPlayer
        mediaPlayer?.setDataSource(
            assetFileDescriptor!!.fileDescriptor,
            assetFileDescriptor!!.startOffset,
            assetFileDescriptor!!.length
        )

        // Prepare and start the MediaPlayer
        mediaPlayer?.prepare()
        // The track is prepared synchronously and started at once unless music was stopped at
        // creation. The listeners set after that do nothing.
        if (!isMusicStopped) {
            mediaPlayer?.start()
        }

        mediaPlayer?.setOnPreparedListener { mp -> onMusicPreparedNoop(mp) }

        mediaPlayer?.setOnCompletionListener { onMusicCompletionNoop(it) }
    }

    /*
*
* method to initially play music from local
* */
    @Throws(IOException::class)
    fun playFromLocal(musicFilePath: String) {
// Plays a downloaded track from its path. An IOException, such as a file that cannot be opened or
// read, falls back to the bundled default_music.mp3. An IllegalStateException from the player is
// only logged.
try {

    // Load the MP3 file
    AppLogger.log("CurlActivity: ", "playFromLocale step 1")
    val fis = FileInputStream(File(musicFilePath))

    // Set the data source of the MediaPlayer
    mediaPlayer?.setDataSource(fis.fd)

    // Prepare and start the MediaPlayer
    mediaPlayer?.prepare()
    if (!isMusicStopped) {
        mediaPlayer?.start()
    }

    // Handle playback completion
    mediaPlayer?.setOnCompletionListener { resumeMusicOnCompletion(this, it) }
    mediaPlayer?.setOnPreparedListener { mp -> resumeMusicOnPrepared(this, mp) }
}catch (e:IllegalStateException){
    AppLogger.log("CurlActivity: ", "playFromLocale step 5 IllegalStateException")
}catch (e:IOException){
    AppLogger.log("CurlActivity: ", "playFromLocale step 5 IOException")
    playDefaultMusic()
}
    }

    /**
     * Returns the live map, not a copy, so changes made through it are seen by the slider and the
     * page provider.
     */
    fun getAlbumImagesMap(): LinkedHashMap<String, ArrayList<String>> {
        return albumImagesMap
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 with RESULT_OK relaunches this activity with the same album extras, or
        // finishes with a toast when the album has no images. The extra keys match the ones
        // onCreate reads. "isNeedToRefresh" is not passed, so the new instance sees false.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            AppLogger.log("CurlActivity : ", "inside onActivityResult 1")
            if (!albumRepository!!.hasImages(albumId!!)) {
                // No images available, finish the current activity and show a toast
                finish()
                Toast.makeText(
                    this,
                    this.getResources().getString(R.string.no_images_available_in_album),
                    Toast.LENGTH_LONG
                ).show()
                return

            } else {
                val intent = Intent(context, CurlActivity::class.java)
                intent.putExtra("albumCode", albumId!!)
                intent.putExtra("musicFileName", musicFileName)
                intent.putExtra("albumSize", albumSize)
                intent.putExtra("albumType", albumType)
                intent.putExtra("updatedAt", updatedAt)
                intent.putExtra("orientation", orientationString)
                intent.putExtra("eventsPasscode", eventsPasscode)
                intent.putExtra("eventsUrl", eventsUrl)
                intent.putExtra("eventType", menuMode)
                intent.putExtra("eventCode", eventCode)
                startActivity(intent)
            }
        } else {
            AppLogger.log("CurlActivity : ", "inside onActivityResult 2")
        }
        // This instance finishes after the relaunch and after any other result code.
        finish()
    }

    override fun onBackPressed() {
        // super.onBackPressed runs first, and the rest still runs while the activity finishes.
        // isFirstPage makes the following onPause save sheet 0. The player is released, and an
        // IllegalStateException from release is ignored.
        super.onBackPressed()
        imageDecodeTask?.cancel(true)
        AppLogger.log("CurlActivity: ", "onBackPressed()")
        isResumed = false
        isFirstPage = true
        if (mediaPlayer != null) {
            try {
                mediaPlayer!!.release()
            } catch (e: IllegalStateException) {

            }
        }
        ActionTask().execute(backTaskAction)
    }

    @SuppressLint("ClickableViewAccessibility", "InvalidWakeLockTag")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        // Each extra has a default when absent: eventCode, albumId, musicFileName and albumSize
        // default to "", albumType and updatedAt to 1, menuMode to 2, and needToRefresh to false.
        eventCode = if (intent.hasExtra("eventCode")) intent.extras!!.getString("eventCode") else ""

        albumId = if (intent.hasExtra("albumCode")) intent.extras!!.getString("albumCode") else ""

        albumType = if (intent.hasExtra("albumType")) intent.extras!!.getInt("albumType") else 1

        updatedAt = if (intent.hasExtra("updatedAt")) intent.extras!!.getInt("updatedAt") else 1

        musicFileName = if (intent.hasExtra("musicFileName")) intent.extras!!.getString("musicFileName") else ""

        albumSize = if (intent.hasExtra("albumSize")) intent?.extras?.getString("albumSize")!! else ""

        menuMode = if (intent.hasExtra("eventType")) intent.extras!!.getInt("eventType") else 2

        needToRefresh = if (intent.hasExtra("isNeedToRefresh")) intent.extras!!.getBoolean("isNeedToRefresh") else false

        // "Landscape" gives 1, "Portrait" gives 2, and any other text, or no extra at all, gives 3
        // (square). orientationString keeps the text so onActivityResult can pass it on. An
        // "orientation" extra that is present but null throws at !!.
        orientation = if (intent.hasExtra("orientation")) {
            when {
                intent?.extras?.getString("orientation")!! == "Landscape" -> {
                    orientationString = "Landscape"
                    1
                }
                intent?.extras?.getString("orientation")!! == "Portrait" -> {
                    orientationString = "Portrait"
                    2
                }
                else -> {
                    orientationString = "Square"
                    3
                }
            }
        } else 3

        if (orientation == 1) {
            setContentView(R.layout.activity_curl_landscape)
        } else if (orientation == 2) {
            setContentView(R.layout.activity_curl_portrait)
        } else {
            setContentView(R.layout.activity_curl_square)
        }

        context = this
        albumRepository = AlbumRepository(context!!)
        imageSelector = ImageSelector(this)
        imageSelectionListener = ImageSelectionListener(this)
        // applyThemeColors needs the views of the layout set just above.
        applyThemeColors()
        val setterBuilder = BitmapSlotSetter.Builder(
            this,
            ".images/ai"
        )

        // With a non-zero paper count, the cache size is set to twice that count, e.g. 12 sheets
        // give 24. A count of 0 keeps the builder's default.
        if (albumRepository?.getAlbumPaperCount(albumId!!)!! != 0) {
            setterBuilder.setCacheSize(
                albumRepository?.getAlbumPaperCount(
                    albumId!!
                )!! * 2
            )
        }
        imageCache = BitmapSlotSetter(setterBuilder)
        // ActionTask with code 1 calls initDiskCache off the main thread.
        ActionTask().execute(createTaskAction)

        clearMusicState()


        curl = findViewById(`in`.pellevia.app.momentaphotography.R.id.curl_view)
        // The choice stored by the music button. It sets the initial music icon and musicState
        // below.
        isMusicStopped = PrefsStore.get(
            context!!,
            AppConstants.musicStoppedKey, false
        )
        storageDir = FileStorage.getStorageDir(this)

        // albumSize must be two integers joined by "x", so "12x8" gives 12 and 8. An empty value
        // fails when parsed, and a value with one part fails when the second part is read.
        val new_ratio: Array<String> =
            albumSize.split("x").toTypedArray()
        AppLogger.log("ratio", new_ratio.size.toString() + " " + new_ratio[0] + " ")

        val albumRatio_width = new_ratio[0].toInt()
        val albumRatio_height = new_ratio[1].toInt()
        setCurlAspectRatio(albumRatio_width, albumRatio_height)
        AppLogger.log("ratio", "$albumRatio_width,$albumRatio_height")
        // initialPageIndex 1 makes setupCurlView open at sheet 0 as well.
        initialPageIndex = 1
        curl.setCurrentIndex(0)

        curl.setOnClickListener { view -> onCurlViewClicked(view) }
        isSliderVisible = true
        AppLogger.log(
            "imageView_slider_recyclerView :",
            albumRepository!!.getAlbumImages(albumId!!).toString()
        )

        findViewById<FloatingActionButton>(R.id.fab)
            .setOnClickListener { view -> onAlbumClicked(view) }

        /**
         * Back Arrow FAB
         */
        findViewById<FloatingActionButton>(R.id.back_arrow_fab)
            .setOnClickListener { view -> onBackClicked(view) }

        findViewById<FloatingActionButton>(R.id.fab1)
            .setOnClickListener { view -> onSliderToggleClicked(view) }

        // Runs only once: the listener removes itself first, because measured sizes are known only
        // after layout. It then builds a white placeholder bitmap half the view's width and the
        // full height, e.g. a 1080x720 view gives 540x720. Returning true lets this first frame
        // draw.
        findViewById<CurlView>(R.id.curl_view).getViewTreeObserver()
            .addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    findViewById<CurlView>(R.id.curl_view).getViewTreeObserver()
                        .removeOnPreDrawListener(this)

                    blankPageHeight = findViewById<CurlView>(R.id.curl_view).getMeasuredHeight()
                    blankPageWidth = findViewById<CurlView>(R.id.curl_view).getMeasuredWidth() / 2
                    AppLogger.log(
                        "CurlActivity :",
                        "addOnPreDrawListener() CURL: W : " + blankPageWidth!! / 2 + " : " + blankPageHeight
                    )
                    cachedBitmap =
                        Bitmap.createBitmap(blankPageWidth!!, blankPageHeight!!, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(cachedBitmap!!)
                    val defaultPaint = Paint()
                    defaultPaint.setColor(Color.WHITE)
                    canvas.drawRect(0f, 0f, blankPageWidth!!.toFloat(), blankPageHeight!!.toFloat(), defaultPaint)
                    return true
                }
            })

        findViewById<FloatingActionButton>(R.id.fab2)
            .setOnClickListener { view -> onCurlPreDrawClicked(view) }

        findViewById<FloatingActionButton>(R.id.fab3)
            .setOnClickListener { view -> onMoveRightClicked(view) }

        findViewById<FloatingActionButton>(R.id.fab4)
            .setOnClickListener { view -> onMoveLeftClicked(view) }

        // The icon and musicState follow the saved choice: a stopped choice shows the stop icon
        // and sets state 2.
        if (isMusicStopped) {
            findViewById<FloatingActionButton>(R.id.fab5)
                .setImageResource(R.drawable.ic_music_stop_note_black_24dp)

            musicState = 2
        } else {
            findViewById<FloatingActionButton>(R.id.fab5)
                .setImageResource(R.drawable.ic_music_note_black_24dp)

            musicState = 0
        }

       // MUSIC FAB
        findViewById<FloatingActionButton>(R.id.fab5)
            .setOnClickListener { view -> onMusicClicked(view) }

        findViewById<FloatingActionButton>(R.id.fab6)
            .setOnClickListener { view -> onHelpClicked(view) }
        findViewById<FloatingActionButton>(R.id.fab7)
            .setOnClickListener { view -> onShareClicked(view) }

        AppLogger.log("CurlActivity : ", "end of the onCreate()")
        AppLogger.log("CurlActivity",
            if (View.VISIBLE == findViewById<RecyclerView>(R.id.imageview_slider_recyclerView).visibility) {
                "onCreate() :: imageView_slider_recyclerView opened"
            } else {
                "onCreate() :: imageView_slider_recyclerView closed"
            })
    }

    /**
     * Releases the selectors and the player, then closes the disk cache off the main thread with
     * code 3.
     */
    override fun onDestroy() {
        super.onDestroy()
        imageSelector?.release()
        imageSelectionListener?.release()
        if (mediaPlayer != null) {
            mediaPlayer?.release()
        }
        ActionTask().execute(destroyTaskAction)
    }


    /**
     * Cancels background decoding, saves the sheet to reopen (0 after a back press), flips the
     * music state, pauses the curl view, and after super.onPause flushes the cache with code 2.
     */
    override fun onPause() {
        isResumed = false
        if (imageDecodeTask != null) {
            imageDecodeTask!!.cancel(true)
        }

        MusicController.setPaused(true)
        AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 1")
        AppLogger.log("CurlActivity: ", MusicController.isPaused().toString())
        AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 2")
        if (isFirstPage) {
            PrefsStore.putInt(context!!, "current_index", 0)
        }else {
            PrefsStore.putInt(context!!, "current_index", lastUpdatedPageIndex)
        }
        AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 3")
        AppLogger.log("On pause", "on pause " + mediaPlayer)
        AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 4")

        try {
            if (mediaPlayer != null) {
                AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 5")
                // Playing music is paused and its position kept for onResume. A stopped state is
                // flipped to 0, which onResume turns back into stopped.
                if (musicState == 0) {
                    AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 6")
                    findViewById<FloatingActionButton>(R.id.fab5).setImageResource(R.drawable.ic_music_stop_note_black_24dp)
                    musicState = 2
                    mediaPlayer!!.pause()
                    AppLogger.log("CurlActivity: ", "AlbumMusic onPause() step 7")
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
        ActionTask().execute(flushCacheAction)
    }

    override fun onResume() {
        isResumed = true
        AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 1")
        // Reopens at the sheet onPause saved.
        curl.setCurrentIndex(PrefsStore.getInt(context!!, "current_index"))
        AppLogger.log("CurlActivity: ", "isFABOpen: $isAlbumOpened")
        // The large logo is hidden while the menu is open; otherwise it shows only when the album
        // has a logo.
        if (isAlbumOpened) {
            AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 2")
            findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView).visibility = View.INVISIBLE
        } else {
            AppLogger.log("CurlActivity: ", "AlbumMusic onResume() step 3")
            if (albumRepository?.hasLogo(albumId!!)!!) {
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
            // Reverses onPause's flip. State 2 means music was playing, so it seeks back and
            // plays. State 0 means the user had stopped it, so it pauses and returns to 2. For
            // example: playing, then a pause sets 2, then the resume plays and sets 0.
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
        // startContent runs on every start, including a return from the background, so the album
        // is loaded again each time.
        startContent()
    }

        // An out-of-memory decode yields a blank bitmap instead of crashing. A
        // NullPointerException (including a null imageCache) or an IllegalStateException falls
        // back to loadBitmapFromFile, which is the only place imageType is used.
        fun loadCachedBitmap(imageUrl: String, imageType: String): Bitmap {
        try {
            return imageCache!!.getBitmapFromDiskCache(imageUrl)
        } catch (error: OutOfMemoryError) {
            return createBlankBitmap()
        } catch (e: NullPointerException) {
            AppLogger.log("CurlActivity :", "inside getBitmapFromIndex1 ERROR: NullPointerException :: $e")
            return loadBitmapFromFile(imageUrl, imageType)
        } catch (e: IllegalStateException) {
            AppLogger.log("CurlActivity :", "inside getBitmapFromIndex1 ERROR: IllegalStateException :: $e")
            return loadBitmapFromFile(imageUrl, imageType)
        }
    }

    /**
     * Decodes every image in order on a background thread, using the same key rules as
     * loadModelList. Cancellation is checked after each image, and an OutOfMemoryError or
     * NullPointerException ends the loop. When the task was not cancelled, onPostExecute rebuilds
     * the slider and the visible sheets on the main thread.
     */
    inner class ImageDecodeTask : AsyncTask<String, Int, String>() {
        protected override fun doInBackground(vararg params: String): String? {
            try {
                AppLogger.log("CurlActivity:", "inside ImageDecodeImage: " + albumImageList.size)
                processedKeys.clear()

                var index = 0

                for (image in albumImageList) {
                    AppLogger.log("CurlActivity:", "inside ImageDecodeImage: " + albumImageList[index].toString())
                    val albumImageItem = albumImageList[index]
                    // Same file lookup as loadModelList; a missing file leaves its placeholder in
                    // the cache.
                    val decryptedImageFile: File? = if (FileStorage.getFile(this@CurlActivity, "${albumImageItem.getBaseName()}${albumImageItem.getSuffix()}").exists())
                        FileStorage.getFile(this@CurlActivity, "${albumImageItem.getBaseName()}${albumImageItem.getSuffix()}")
                    else
                        null

                    if (decryptedImageFile != null) {
                        val decodedImageList: List<Bitmap> = EncryptAndDecryptFiles.decryptBitmaps(decryptedImageFile, context!!, albumImageItem.getType());
                        // A double page decrypts into two bitmaps, stored as halves "-a" and "-b".
                        // With base name "p3" and suffix ".jpg" the keys are "p3-a.jpg" and
                        // "p3-b.jpg".
                        if (albumImageItem.getType() == ImageTypes.getDoublePageType()) {
                            imageCache?.removeBitmapFromCache("${albumImageItem.getBaseName()}-a${albumImageItem.getSuffix()}");
                            imageCache?.removeBitmapFromCache("${albumImageItem.getBaseName()}-b${albumImageItem.getSuffix()}");
                            imageCache?.addBitmapToCache("${albumImageItem.getBaseName()}-a${albumImageItem.getSuffix()}", decodedImageList[0]);
                            imageCache?.addBitmapToCache("${albumImageItem.getBaseName()}-b${albumImageItem.getSuffix()}", decodedImageList[1]);
                        } else {
                            // Unlike loadModelList, the side of a single page is chosen here by
                            // comparing its file name with booleanCache's second key, as
                            // setPercent does.
                            if (booleanCache.entries.toList()[1].key == "${albumImageItem.getBaseName()}${albumImageItem.getSuffix()}") {
                                imageCache?.removeBitmapFromCache("${albumImageItem.getBaseName()}-b${albumImageItem.getSuffix()}");
                                imageCache?.addBitmapToCache("${albumImageItem.getBaseName()}-b${albumImageItem.getSuffix()}", decodedImageList[0]);
                            } else {
                                imageCache?.removeBitmapFromCache("${albumImageItem.getBaseName()}-a${albumImageItem.getSuffix()}");
                                imageCache?.addBitmapToCache("${albumImageItem.getBaseName()}-a${albumImageItem.getSuffix()}", decodedImageList[0]);
                            }
                        }
                    }

                    // Checked after the current image is cached, so a cancel stops the loop before
                    // the next image.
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

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            AppLogger.log("CurlActivity", "ImageDecodeImage :: onPostExecute()")
            runDeferredStart()
        }
    }

    /**
     * Runs once ImageDecodeTask has cached the album's pages: the thumbnails and the sheets in
     * view are built again from the cache.
     */
    private fun runDeferredStart() {
        showRecyclerView()
        curl.setCurrentIndex(curl.currentIndex)
    }

    /**
     * Page provider for the CurlView: sheet index i reads the i-th entry of albumImagesMap.
     */
    private inner class CurlPageAdapter : CurlView.CurlPageProvider {

        /**
         * Gives the CurlView its page count from totalPaperSize().
         */
        override fun getPageCount(): Int {
            return totalPaperSize()
        }


        /**
         * Draws one sheet. Side 1 shows the entry's right half and side 2 the next entry's left
         * half, flipped. Grey rgb 180 fills a missing half, and a white 320x426 bitmap replaces
         * any half that runs out of memory. Before drawing, the names on screen are saved for
         * sharing. With halves [c-a, c-b], ["", p1-b], [p2-a, p2-b], [p3-a, ""]: sheet 0 shows c-b
         * over grey, sheet 1 p1-b over p2-a, sheet 2 p2-b over p3-a, sheet 3 grey over c-a.
         */
        override fun updatePage(page: CurlPage, width: Int, height: Int, index: Int) {
            lastUpdatedPageIndex = index
            val albumImageKeyArray = albumImagesMap.keys.toTypedArray()
            AppLogger.log("CurlActivity :", "updatePage Key Array : " + albumImageKeyArray.contentToString())
            // index must be below the map size, or the key array lookup throws before the try
            // below.
            val imageList = albumImagesMap[albumImageKeyArray[index]]
            AppLogger.log("CurlActivity :", "K Value: $index  -- $currentPage")

            // Save the names of the two images belonging to the current page
            try {
                // When currentPage is "0", sheets 0 and 1 take their names from the second entry,
                // and an empty half is filled from the first entry's right name. The next-to-last
                // sheet takes them from the last entry. Every other sheet takes them from the
                // entry after index.
                if (currentPage == "0") {
                    if (index == 0 || index == 1) {
                        val list = try {
                            albumImagesMap[albumImageKeyArray[1]]!!
                        } catch (e: IndexOutOfBoundsException) {
                            albumImagesMap[albumImageKeyArray[0]]!!
                        }
                        if (list[0].isNotEmpty() && list[1].isNotEmpty()) {
                            PrefsStore.setString(context!!, "image_name_first", list[0])
                            PrefsStore.setString(context!!, "image_name_second", list[1])
                        } else if (list[0].isNotEmpty() && list[1].isEmpty()) {
                            PrefsStore.setString(context!!, "image_name_first", albumImagesMap[albumImageKeyArray[0]]!![1])
                            PrefsStore.setString(context!!, "image_name_second", list[0])
                        } else if (list[0].isEmpty() && list[1].isNotEmpty()) {
                            PrefsStore.setString(context!!, "image_name_first", albumImagesMap[albumImageKeyArray[0]]!![1])
                            PrefsStore.setString(context!!, "image_name_second", list[1])
                        }
                    } else if (index == totalPaperSize() - 2) {
                        val list = albumImagesMap[albumImageKeyArray[totalPaperSize() - 1]]
                        PrefsStore.setString(context!!, "image_name_first", list!![0])
                        PrefsStore.setString(context!!, "image_name_second", list[1])
                        if (list[0].isNotEmpty() && list[1].isNotEmpty()) {
                            PrefsStore.setString(context!!, "image_name_first", list[0])
                            PrefsStore.setString(context!!, "image_name_second", list[1])
                        } else if (list[0].isNotEmpty() && list[1].isEmpty()) {
                            PrefsStore.setString(context!!, "image_name_first", list[0])
                            PrefsStore.setString(context!!, "image_name_second", albumImagesMap[albumImageKeyArray[0]]!![0])
                        } else if (list[0].isEmpty() && list[1].isNotEmpty()) {
                            PrefsStore.setString(context!!, "image_name_first", list[1])
                            PrefsStore.setString(context!!, "image_name_second", albumImagesMap[albumImageKeyArray[0]]!![0])
                        } else {
                            PrefsStore.setString(context!!, "image_name_first", list[0])
                            PrefsStore.setString(context!!, "image_name_second", list[1])
                        }
                    } else {
                        // At the last sheet, index+1 is past the key array, so the catch below
                        // saves the current entry instead.
                        val previousImageList = albumImagesMap[albumImageKeyArray[index + 1]]
                        PrefsStore.setString(context!!, "image_name_first", previousImageList!![0])
                        PrefsStore.setString(context!!, "image_name_second", previousImageList[1])
                    }
                } else if (currentPage == "1") {
                    if (index == 0) {
                        val list = albumImagesMap[albumImageKeyArray[0]]
                        PrefsStore.setString(context!!, "image_name_first", list!![0])
                        PrefsStore.setString(context!!, "image_name_second", list[1])
                    } else if (index == totalPaperSize() - 1) {
                        val list = albumImagesMap[albumImageKeyArray[totalPaperSize() - 1]]
                        PrefsStore.setString(context!!, "image_name_first", list!![0])
                        PrefsStore.setString(context!!, "image_name_second", list[1])
                        if (list[0].isNotEmpty() && list[1].isNotEmpty()) {
                            PrefsStore.setString(context!!, "image_name_first", list[0])
                            PrefsStore.setString(context!!, "image_name_second", list[1])
                        } else if (list[0].isNotEmpty() && list[1].isEmpty()) {
                            PrefsStore.setString(context!!, "image_name_first", list[0])
                            PrefsStore.setString(context!!, "image_name_second", albumImagesMap[albumImageKeyArray[0]]!![0])
                        } else if (list[0].isEmpty() && list[1].isNotEmpty()) {
                            PrefsStore.setString(context!!, "image_name_first", list[1])
                            PrefsStore.setString(context!!, "image_name_second", albumImagesMap[albumImageKeyArray[0]]!![0])
                        } else {
                            PrefsStore.setString(context!!, "image_name_first", list[0])
                            PrefsStore.setString(context!!, "image_name_second", list[1])
                        }
                    } else {
                        PrefsStore.setString(context!!, "image_name_first", imageList!![0])
                        PrefsStore.setString(context!!, "image_name_second", imageList[1])
                    }
                }
            } catch (e: ArrayIndexOutOfBoundsException) {
                PrefsStore.setString(context!!, "image_name_first", imageList!![0])
                PrefsStore.setString(context!!, "image_name_second", imageList[1])
            }

            AppLogger.log("CurlActivity :", "totalAlbumPaperSize : ${totalPaperSize()} , k : $index")

            // The last sheet draws its front only when both halves are named, and then shows the
            // right one. Its back wraps round to the first entry's left half. With a one-entry
            // map, sheet 0 takes this branch.
            if (totalPaperSize() - 1 == index) {
                try {
                    if (albumImagesMap[albumImageKeyArray[index]]!![0] != "" && albumImagesMap[albumImageKeyArray[index]]!![1] != "") {
                        AppLogger.log(
                            "CurlActivity : ",
                            "updatePage : if step 2 K::$index"
                        )
                        page.setTexture(
                            drawPlainPage(
                                width, height,
                                index,
                                loadCachedBitmap(imageList!![1], imageList[2])
                            ), 1
                        )
                    } else {
                        AppLogger.log(
                            "CurlActivity : ",
                            "updatePage : if step 1 K::$index"
                        )
                        page.setColor(Color.rgb(180, 180, 180), 1)
                    }
                } catch (e: OutOfMemoryError) {
                    page.setTexture(
                        drawPlainPage(
                            width, height,
                            index,
                            createBlankBitmap()
                        ), 1
                    )
                }

                try {
                    val firstImageList = albumImagesMap[albumImageKeyArray[0]]
                    page.setTexture(
                        drawMirroredPage(
                            width, height,
                            index,
                            loadCachedBitmap(firstImageList!![0], firstImageList[2])
                        ), 2
                    )
                } catch (e: OutOfMemoryError) {
                    page.setTexture(
                        drawMirroredPage(
                            width, height,
                            index,
                            createBlankBitmap()
                        ), 2
                    )
                }

            } else if (index == 0) {
                try {
                    if (albumImagesMap[albumImageKeyArray[index]]!![1] == "") {
                        AppLogger.log(
                            "CurlActivity : ",
                            "updatePage : if else step 1"
                        )
                        page.setColor(Color.rgb(180, 180, 180), 1)
                    } else {
                        AppLogger.log(
                            "CurlActivity : ",
                            "updatePage : if else step 2 K::" + index + " : " + imageList!![1]
                        )
                        page.setTexture(
                            drawPlainPage(
                                width, height,
                                index,
                                loadCachedBitmap(imageList[1], imageList[2])
                            ), 1
                        )
                    }
                } catch (e: OutOfMemoryError) {
                    page.setTexture(
                        drawPlainPage(
                            width, height,
                            index,
                            createBlankBitmap()
                        ), 1
                    )
                }

                try {
                    if (albumImagesMap[albumImageKeyArray[index + 1]]!![0] == "") {
                        page.setColor(Color.rgb(180, 180, 180), 2)
                        return
                    }
                    if (albumImagesMap[albumImageKeyArray[index + 1]]!![1] == "") {
                        page.setColor(Color.rgb(180, 180, 180), 2)
                        return
                    }
                    AppLogger.log(
                        "CurlActivity : ",
                        "updatePage : if else step 3 K::$index"
                    )
                    val nextImageList = albumImagesMap[albumImageKeyArray[index + 1]]
                    page.setTexture(
                        drawMirroredPage(
                            width, height,
                            index,
                            loadCachedBitmap(nextImageList!![0], nextImageList[2])
                        ), 2
                    )
                } catch (e: OutOfMemoryError) {
                    page.setTexture(
                        drawMirroredPage(
                            width, height,
                            index,
                            createBlankBitmap()
                        ), 2
                    )
                }

            } else if (index == 1) {
                try {
                    if (albumImagesMap[albumImageKeyArray[index]]!![1] == "") {
                        AppLogger.log(
                            "CurlActivity : ",
                            "updatePage : if else step 1"
                        )
                        page.setColor(Color.rgb(180, 180, 180), 1)
                    } else {
                        AppLogger.log(
                            "CurlActivity : ",
                            "updatePage : if else step 2 K::" + index + " : " + imageList!![0]
                        )
                        page.setTexture(
                            drawPlainPage(
                                width, height,
                                index,
                                loadCachedBitmap(imageList[1], imageList[2])
                            ), 1
                        )
                    }
                } catch (e: OutOfMemoryError) {
                    page.setTexture(
                        drawPlainPage(
                            width, height,
                            index,
                            createBlankBitmap()
                        ), 1
                    )
                }

                try {
                    val bitmap = if (albumImagesMap[albumImageKeyArray[index + 1]]!![0] == "") {
                        if (albumImagesMap[albumImageKeyArray[index + 1]]!![1] == "") {
                            return
                        }
                        val nextImageList = albumImagesMap[albumImageKeyArray[index + 1]]
                        AppLogger.log(
                            "CurlActivity : ",
                            "updatePage : if else step 4 K::" + index + " : " + nextImageList!![1]
                        )
                        loadCachedBitmap(nextImageList[1], nextImageList[2])
                    } else {
                        val nextImageList = albumImagesMap[albumImageKeyArray[index + 1]]
                        AppLogger.log(
                            "CurlActivity : ",
                            "updatePage : if else step 4 K::" + index + " : " + nextImageList!![0]
                        )
                        loadCachedBitmap(nextImageList[0], nextImageList[2])
                    }
                    page.setTexture(
                        drawMirroredPage(
                            width, height,
                            index,
                            bitmap
                        ), 2
                    )
                } catch (e: OutOfMemoryError) {
                    page.setTexture(
                        drawMirroredPage(
                            width, height,
                            index,
                            createBlankBitmap()
                        ), 2
                    )
                }
            } else {
                try {
                    if (albumImagesMap[albumImageKeyArray[index]]!![0] != "" && albumImagesMap[albumImageKeyArray[index]]!![1] != "") {
                        AppLogger.log(
                            "CurlActivity : ",
                            "updatePage : if else step 2 K::" + index + " : " + imageList!![0]
                        )
                        page.setTexture(
                            drawPlainPage(
                                width, height,
                                index,
                                loadCachedBitmap(imageList[1], imageList[2])
                            ), 1
                        )
                    } else {
                        AppLogger.log(
                            "CurlActivity : ",
                            "updatePage : if else step 1"
                        )
                        page.setColor(Color.rgb(180, 180, 180), 1)
                    }
                } catch (e: OutOfMemoryError) {
                    page.setTexture(
                        drawPlainPage(
                            width, height,
                            index,
                            createBlankBitmap()
                        ), 1
                    )
                }

                try {
                    val bitmap = if (albumImagesMap[albumImageKeyArray[index + 1]]!![0] == "") {
                        if (albumImagesMap[albumImageKeyArray[index + 1]]!![1] == "") {
                            return
                        }
                        val nextImageList = albumImagesMap[albumImageKeyArray[index + 1]]
                        AppLogger.log(
                            "CurlActivity : ",
                            "updatePage : if else step 4 K::" + index + " : " + nextImageList!![1]
                        )
                        loadCachedBitmap(nextImageList[1], nextImageList[2])
                    } else {
                        val nextImageList = albumImagesMap[albumImageKeyArray[index + 1]]
                        AppLogger.log(
                            "CurlActivity : ",
                            "updatePage : if else step 4 K::" + index + " : " + nextImageList!![0]
                        )
                        loadCachedBitmap(nextImageList[0], nextImageList[2])
                    }
                    page.setTexture(
                        drawMirroredPage(
                            width, height,
                            index,
                            bitmap
                        ), 2
                    )
                } catch (e: OutOfMemoryError) {
                    page.setTexture(
                        drawMirroredPage(
                            width, height,
                            index,
                            createBlankBitmap()
                        ), 2
                    )
                }
            }
        }

        /**
         * Returns a new outWidth x outHeight bitmap with the page stretched over all of it, so a
         * 320x426 bitmap fills a 1000x800 page without keeping its proportions. With margin and
         * border at 0, the brown fill lies under the image and shows only through transparent
         * pixels.
         */
        private fun drawPlainPage(outWidth: Int, outHeight: Int, index: Int, bitmap: Bitmap): Bitmap {
            AppLogger.log("CurlActivity: ", "inside PageProvider loadBitmap")
            val b = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888)
            b.eraseColor(Color.WHITE)
            val canvas = Canvas(b)

            val d = BitmapDrawable(resources, bitmap)

            val margin = 0
            val border = 0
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
            // preScale(-1, 1) flips left and right. createBitmap with filtering makes a new
            // mirrored copy, which is then stretched over the page as in drawPlainPage.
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

        /**
         * A null page code counts as "0".
         */
        override fun onPageChanged(page: String?) {
            currentPage = page ?: "0"
        }
    }

    /**
     * The number of curl sheets: one per key of albumImagesMap, so keys [A, B, C] give 3 and the
     * last index is 2.
     */
    private fun totalPaperSize(): Int {
        return albumImagesMap.size
    }

    /**
     * Runs the image cache action that matches the given code.
     */
    inner class ActionTask : AsyncTask<Any?, Void?, Void?>() {
        /**
         * params[0] must be an Int, or the cast throws ClassCastException. The checks run in order
         * and only the first match is handled, so if lastUpdatedPageIndex equals initCacheAction
         * only clearCache() runs. A code that matches none of them does nothing.
         */
        override fun doInBackground(vararg params: Any?): Void? {
            val action = params[0] as Int

            if (action == lastUpdatedPageIndex) {
                imageCache?.clearCache()
            } else if (action == initCacheAction) {
                imageCache?.initDiskCache()
            } else if (action == flushCacheAction) {
                imageCache?.flush()
            } else if (action == closeCacheAction) {
                imageCache?.close()
            }
            return null
        }
    }

    companion object {
        @JvmField
        var booleanCache = LinkedHashMap<String, Boolean>()
        @JvmField
        var integerCache = HashMap<String, Int>()

        /**
         * Maps an image name to its type for queueImageLoads.
         */
        private var imageTypeMap = HashMap<String, Int>()

        /**
         * Returns the same LinkedHashMap, typed as its HashMap superclass.
         */
        fun getBooleanCache(): HashMap<String, Boolean> {
            return booleanCache
        }

        fun getIntegerCache(): HashMap<String, Int> {
            return integerCache
        }

        /**
         * Downloads "<public path><musicName>" into the storage folder as "<musicName>.mp3". If that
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
                val folder = FileStorage.getStorageDir(curlActivity)
                if (!folder.exists()) {
                    folder.mkdir() //If there is no folder it will be created.
                }
                val musicFolder = File(folder, "/")
                if (!musicFolder.exists()) {
                    musicFolder.mkdir()
                }
                // The URL is the public path followed by the bare music name; the saved file adds
                // ".mp3".
                val musicUrl = MainActivity.publicPath + musicName
                AppLogger.log(
                    "CurlActivity : ", "DownloadAlbumMusic()  " + musicName + " :: " +
                            musicUrl + " "
                )
                val musicFile = File(musicFolder, "$musicName.mp3")
                try {
                    // This policy applies to the worker thread running the task.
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
                        // Reading the response code sends one request. A 403 reports status "4"
                        // for index and stops; any other code opens a second connection for the
                        // download itself.
                        val responseCode = urlc.responseCode
                        if (responseCode == 403) {
                            curlActivity.updatePage(index, "4")
                            return false
                        } else {
                            val http = url.openConnection() as HttpURLConnection
                            http.requestMethod = "GET"
                            http.doInput = true
                            http.connect()
                            AppLogger.log("CurlActivity: ", "AUDIO: " + http.inputStream)
                            val stream = http.inputStream
                            // use closes both streams even when copying fails, and the data moves
                            // in 1024-byte chunks.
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
             * name through FileStorage.getFile, not through musicFile.
             */
            override fun onPostExecute(result: Boolean?) {
                // Play the downloaded track
                super.onPostExecute(result)
                try {
                    // A null result throws at !!, and the surrounding catch swallows it.
                    if (result!!) {
                        val file: File =
                            FileStorage.getFile(curlActivity, "$musicName.mp3")
                        val mp3Path = file.absolutePath
                        curlActivity.playFromLocal(mp3Path)
                    }
                } catch (e: Exception) {
                }
            }

        }

        /**
         * Same download pattern as AlbumMusicDownloadTask, for the studio logo. It fetches
         * "<public path><logoName>" and saves it as logoName plus extension. An existing file
         * counts as success, and a 403 gives false without reporting anything.
         */
        class LogoDownloadTask(
            private val curlActivity: CurlActivity,
            private val logoName: String,
            private val extension: String
        ) :
            AsyncTask<String, Int, Boolean>() {
            override fun doInBackground(vararg params: String?): Boolean? {
                val folder = FileStorage.getStorageDir(curlActivity)
                if (!folder.exists()) {
                    folder.mkdir() //If there is no folder it will be created.
                }
                val musicFolder = File(folder, "/")
                if (!musicFolder.exists()) {
                    musicFolder.mkdir()
                }
                val logoUrl = MainActivity.publicPath + logoName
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
                        val responseCode = urlc.responseCode
                        if (responseCode == 403) {
                            return false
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

            /**
             * On success, shows the logo on its background colour, read back from the cache. When
             * the cache throws, a black 320x426 image is shown instead, and any other failure is
             * ignored.
             */
            override fun onPostExecute(result: Boolean?) {
                // Update the UI (e.g., set the downloaded image in an ImageView)
                super.onPostExecute(result)
                try {
                    if (result!!) {
                        val iv: ImageView =
                            curlActivity.activity_curl_studioLogo_imageView
                        iv.setBackgroundColor(Color.parseColor("#" + MainActivity.studioLogoBackgroundColor))
                        // decodeFile returns null when the file cannot be decoded, and that null
                        // is what gets cached under getStudioLogoKey().
                        curlActivity.imageCache?.addBitmapToCache(
                            CacheKeys.getStudioLogoKey(),
                            BitmapFactory.decodeFile(
                                FileStorage.getFile(
                                    curlActivity,
                                    logoName + extension
                                ).absolutePath
                            )
                        )

                        try {
                            val iv1: ImageView =
                                curlActivity.activity_curl_studioLogo_imageView
                            iv1.setImageBitmap(
                                curlActivity.imageCache!!
                                    .getBitmapFromDiskCache(CacheKeys.getStudioLogoKey())
                            )
                        } catch (e: java.lang.IllegalStateException) {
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
