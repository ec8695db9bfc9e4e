package `in`.pellevia.pellevia_flutter.view.activity

import android.animation.Animator
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.PowerManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.floatingactionbutton.FloatingActionButton

import db.h_2
import db.j_2
import db.l_2

import `in`.pellevia.pellevia_flutter.R
import `in`.pellevia.pellevia_flutter.utils.EncryptAndDecryptFiles
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView.CurlSizeListener

import ab.ColorUtils
import cb.BitmapSlotSetter
import jb.AlbumImage
import ra.AlbumRepository
import ra.ImageTypes
import sa.SettingsListener
import xa.AlbumListener
import xa.ImageSelectionListener
import xa.ViewerListener
import ya.ImageLoadListener
import za.AppLogger
import za.FileStorage

import java.io.File
import java.lang.ref.SoftReference

class CurlActivity : AppCompatActivity(), SettingsListener, ImageLoadListener, AlbumListener {

    /** Switches between two-page and one-page mode depending on the curl view's aspect. */
    private inner class SizeChangedObserver : CurlSizeListener {
        /**
         * Landscape (width greater than height) shows two pages with no margins. Portrait and
         * square sizes show one page with a 0.1 margin on every side.
         */
        override fun onSizeChanged(width: Int, height: Int) {
            val margin: Float
            if (width > height) {
                curl.setViewMode(2)
                margin = 0.0f
            } else {
                curl.setViewMode(1)
                margin = 0.1f
            }
            curl.setMargins(margin, margin, margin, margin)
        }
    }

    private lateinit var albumRepository: AlbumRepository

    private val minPage: Int = 1
    private val maxPage: Int = 2
    private val pageCount = 3
    private var isFirstPage: Boolean = false

    private var firstLoad = true

    private var shouldAutoPlay = true

    /**
     * Nullable, starting at 1 before any album is loaded.
     */
    private var totalImageCount: Int? = 1

    public lateinit var albumSize: String
    private var bitmapList: ArrayList<Bitmap> = ArrayList()
    lateinit var curl: CurlView
    private var currentIndex = 0
    private var currentIndex2 = 0

    private var imageDecodeTask: ImageDecodeTask? = null

    private var menuMode = 0

    private var firstPageMode: Int = 0
    private var defaultPage: Int = 1
    private var posterImage: String? = null
    private var activityContext: Context? = null
    private var isAlbumOpened = false

    private var musicState = 0
    private var musicTitle: String? = null
    private var musicFileName: String? = null
    private var mediaPlayer: MediaPlayer? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var isMusicStopped: Boolean = false
    private var musicDescriptor: AssetFileDescriptor? = null
    private var resumeMusic: Boolean = false
    private var musicPosition: Int = 0
    private var musicFile: File? = null

    private var albumImageList: ArrayList<AlbumImage> = ArrayList()
    private var currentFileName: String? = null
    private var isResumed: Boolean = true
    private var albumImagesMap: LinkedHashMap<String, ArrayList<String>> = LinkedHashMap()
    private var imageSelectionListener: ImageSelectionListener? = null
    private var viewerListener: ViewerListener? = null
    private var imageCache: BitmapSlotSetter? = null
    /**
     * Holds strong references. softBitmapCache below holds SoftReferences, which the garbage
     * collector may clear when memory runs low, so a lookup there can return null.
     */
    private var bitmapCache = LinkedHashMap<String, Bitmap>()
    private var softBitmapCache = LinkedHashMap<String, SoftReference<Bitmap>>()
    private var lastFirstVisibleItem: Int = 0
    private var initialPageIndex: Int = 0
    private var lastPosition: Int? = 0
    /**
     * Kept as a String, starting at "0".
     */
    private var currentPage: String = "0"
    private var cachedPosition: Int? = null
    private var processedKeys: ArrayList<String> = ArrayList()
    private var savedIndex: Int? = null
    private var pendingIndex: Int? = null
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

    private fun loadModelList() {
        try {
            // Runs only while firstLoad is true; other calls do nothing.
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
                        // Albums of one or two images decode every entry up front; larger albums
                        // decode only index 0 and index 1 here and leave the rest to
                        // ImageDecodeTask.
                        if (albumImageList.size <= 2) {
                            // Missing files are skipped, not treated as errors. The getFile lookup
                            // runs twice: once for the exists() check and once for the value.
                            var imgfile: File? = if (FileStorage.getFile(
                                    this, imageObj.getBaseName() + imageObj.getSuffix()
                                ).exists()
                            ) FileStorage.getFile(
                                this, imageObj.getBaseName() + imageObj.getSuffix()
                            ) else null

                            imgfile?.apply {
                                var bitmap = EncryptAndDecryptFiles.decryptBitmaps(
                                    this, activityContext!!, imageObj.getType()
                                )
                                // Spread images come back as two bitmaps: element 0 is stored
                                // under baseName + "-a" + suffix and element 1 under baseName +
                                // "-b" + suffix. For example "p1" with ".jpg" gives the keys
                                // "p1-a.jpg" and "p1-b.jpg".
                                if (imageObj.getType() == ImageTypes.getSpreadType()) {
                                    imageCache?.remove(imageObj.getBaseName() + "-a" + imageObj.getSuffix())
                                    imageCache?.remove(imageObj.getBaseName() + "-b" + imageObj.getSuffix())
                                    // With imageCache still null, the bitmap is decrypted but
                                    // never stored.
                                    imageCache?.put(
                                        imageObj.getBaseName() + "-a" + imageObj.getSuffix(), bitmap[0] as Bitmap
                                    )
                                    imageCache?.put(
                                        imageObj.getBaseName() + "-b" + imageObj.getSuffix(), bitmap[1] as Bitmap
                                    )
                                } else {
                                    imageCache?.remove(imageObj.getBaseName() + "-b" + imageObj.getSuffix())
                                    imageCache?.put(
                                        imageObj.getBaseName() + "-b" + imageObj.getSuffix(), bitmap[0] as Bitmap
                                    )
                                }
                            }
                        } else {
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
                                            this, activityContext!!, imageObj.getType()
                                        )
                                        AppLogger.log("CurlActivity", "getModelList() :: STEP 1 IF")
                                        if (imageObj.getType() == ImageTypes.getSpreadType()) {
                                            imageCache?.remove(imageObj.getBaseName() + "-a" + imageObj.getSuffix())
                                            imageCache?.remove(imageObj.getBaseName() + "-b" + imageObj.getSuffix())
                                            imageCache?.put(
                                                imageObj.getBaseName() + "-a" + imageObj.getSuffix(),
                                                bitmap[0] as Bitmap
                                            )
                                            imageCache?.put(
                                                imageObj.getBaseName() + "-b" + imageObj.getSuffix(),
                                                bitmap[1] as Bitmap
                                            )
                                        } else {
                                            imageCache?.remove(imageObj.getBaseName() + "-a" + imageObj.getSuffix())
                                            imageCache?.remove(imageObj.getBaseName() + "-b" + imageObj.getSuffix())
                                            imageCache?.put(
                                                imageObj.getBaseName() + "-a" + imageObj.getSuffix(),
                                                bitmap[0] as Bitmap
                                            )
                                            imageCache?.put(
                                                imageObj.getBaseName() + "-b" + imageObj.getSuffix(),
                                                bitmap[0] as Bitmap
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
                                    // The second image is decoded here only when it is the
                                    // single-page type; any other type is only logged, and nothing
                                    // is cached for it in this pass.
                                    if (imageObj.getType() == ImageTypes.getSinglePageType()) {
                                        var imgfile: File? = if (FileStorage.getFile(
                                                this, imageObj.getBaseName() + imageObj.getSuffix()
                                            ).exists()
                                        ) FileStorage.getFile(
                                            this, imageObj.getBaseName() + imageObj.getSuffix()
                                        ) else null

                                        imgfile?.apply {
                                            var bitmap = EncryptAndDecryptFiles.decryptBitmaps(
                                                this, activityContext!!, imageObj.getType()
                                            )
                                            AppLogger.log(
                                                "CurlActivity", "getModelList() :: STEP 1 IF"
                                            )
                                            imageCache?.remove(imageObj.getBaseName() + "-b" + imageObj.getSuffix())
                                            imageCache?.put(
                                                imageObj.getBaseName() + "-b" + imageObj.getSuffix(),
                                                bitmap[0] as Bitmap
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
                    // The curl view is set up before ImageDecodeTask starts, and only after the
                    // first images are in imageCache.
                    setupCurlView()
                    imageDecodeTask = ImageDecodeTask()
                    // The single empty-string argument is all the task receives.
                    imageDecodeTask!!.execute("")
                    AppLogger.log("Step", "7")
                }
            }
        } catch (iex: OutOfMemoryError) {
            AppLogger.log("CurlActivity : ", "error : " + iex.message)
        } catch (ex: java.lang.NullPointerException) {
            // A NullPointerException (including one from activityContext!! above) restarts the
            // whole pass recursively; firstLoad is not cleared here, so the retry clears
            // processedKeys and decodes every file again.
            AppLogger.log("CurlActivity  : ", "error : 'int android.graphics.Bitmap.getWidth() : " + ex.message)
            loadModelList()
        }
    }

    /**
     * The icon colours come from MainActivity as hex without "#", so the prefix is added before
     * parsing. A missing drawable makes the !! throw.
     */
    private fun createShareTapTarget(): j_2 {
        return j_2(this).I(getString(R.string.share_event_title))
            .f(getString(R.string.share_event_description))
            .c(ColorUtils.parseColor(this, "#" + MainActivity.getIconBackgroundColor()))
            .z(ContextCompat.getDrawable(this, R.drawable.ic_share_black_24dp)!!)
            .e(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .H(ColorUtils.parseColor(this, "#" + MainActivity.getIconColor()))
            .G(findViewById<FloatingActionButton>(R.id.fab7))
            .C(BubbleStepListenerP())
    }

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

        // rotationBy adds to the current angle, so a repeated or interrupted run could stop at
        // some other angle; onAnimationEnd pins the rotation to exactly 180.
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
        // menuMode 2 uses the portrait offsets and every other mode uses the square ones. In both,
        // layouts 1 to 4 move along Y and the others along X.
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
     * Unlike showFabLayouts, this leaves fabLayout3 and fabLayout4 hidden, and it marks the album
     * as opened.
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
        // All buttons slide along X only, from the back arrow at standard_60 out to fabLayout6 at
        // standard_320. Each step after the first is 50 further out.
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

    private fun createTapTargetSequence(): l_2 {
        AppLogger.log("Success", "Ok1")
        val sequence = l_2()
        // menuMode 1 gets a five-step tour without the move-left/right steps. Every other mode
        // gets seven steps, all anchored LEFT. Share is the last step in both.
        if (menuMode == 1) {
            return sequence.b(
                listOf(
                    buildPageShowcase(),
                    buildImageSliderShowcase(),
                    buildZoomIntroShowcase(),
                    buildMusicShowcase(),
                    createShareTapTarget()
                )
            )
        } else {
            val leftSide = h_2.a_2.LEFT
            return sequence.b(
                listOf(
                    createShowImageTapTarget(leftSide),  // tap img slider
                    buildZoomShowcase(leftSide), // zoom in
                    buildMoveLeftShowcase(leftSide),
                    buildMoveRightShowcase(leftSide),
                    buildPageShowcase(),
                    buildMusicShowcase(),
                    createShareTapTarget()
                )
            )
        }
    }

    /**
     * Holds only the move-left and move-right steps, anchored with h_2.a_2.RIGHT despite the
     * variable name.
     */
    private fun createRightTapTargetSequence(): l_2 {
        val sequence = l_2()
        val leftSide = h_2.a_2.RIGHT
        return sequence.b(
            listOf(
                buildMoveLeftShowcase(leftSide),
                buildMoveRightShowcase(leftSide)
            )
        )
    }

    /**
     * Anchored on fab1, with the side chosen by the caller.
     */
    private fun createShowImageTapTarget(leftSide: h_2.a_2): j_2 {
        return j_2(this).I(getString(R.string.show_image_view_slider_title))
            .f(getString(R.string.show_image_view_slider_description)).b(leftSide)
            .c(ColorUtils.parseColor(this, "#" + MainActivity.getIconBackgroundColor()))
            .z(ContextCompat.getDrawable(this, R.drawable.ic_photo_library)!!)
            .e(ContextCompat.getDrawable(this, R.drawable.ic_failure)!!)
            .H(ColorUtils.parseColor(this, "#" + MainActivity.getIconColor()))
            .G(findViewById<FloatingActionButton>(R.id.fab1))
            .C(BubbleStepListenerS())
    }

    companion object {

        /**
         * Companion fields are shared by every instance and outlive activity recreation for the
         * life of the process.
         */
        private var boolCache: HashMap<String, Boolean> = HashMap()
        private var imageTypeMap: HashMap<String, Int> = HashMap()
    }
}
