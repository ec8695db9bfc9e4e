package `in`.pellevia.pellevia_flutter.view.activity

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import `in`.pellevia.pellevia_flutter.R
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView
import cache.BitmapSlotSetter
import database.AlbumRepository
import imageloader.ImageLoadListener
import imageloader.ImageLoadTask
import imageloader.ImageLoader
import imageloader.ImageRequest
import listeners.ActivityCallback
import settings.SettingsListener
import utils.AppLogger
import utils.NetworkChecker
import utils.PrefsStore
import utils.ShareHelper
import utils.StorageUtils
import java.io.File

class CurlActivity : AppCompatActivity(), SettingsListener, ImageLoadListener, ActivityCallback {
    private var currentFileName: String? = null
    private var albumUpdateFailed: Boolean = false
    private var imageCache: BitmapSlotSetter? = null
    private var initialPageIndex: Int = 0
    private var isMusicStopped: Boolean = false
    private var albumId: String? = null
    private var pageCount: Int? = null
    private var albumRepository: AlbumRepository? = null
    private var context: Context? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var isAlbumOpened: Boolean = false
    private var musicTitle: String? = null
    private var musicFileName: String? = null
    private var mediaPlayer: MediaPlayer? = null
    private var orientationMode: Int = 0
    private var menuMode: Int = 0

    companion object {
        /**
         * Shared by all instances. It is keyed by image file name, and names with no entry load
         * with type 3.
         */
        private var imageTypeMap = HashMap<String, Int>()
    }

    // Two pages side by side when the view is wider than tall, one page otherwise
    private inner class SizeChangeListener : CurlView.SizeChangedObserver {
        override fun onSizeChanged(width: Int, height: Int) {
            val margin: Float
            // A square view falls into the single-page branch. Only a strictly wider view gets two
            // pages with no margins.
            if (width > height) {
                curl.setViewMode(2)
                margin = 0f
            } else {
                curl.setViewMode(1)
                margin = 0.1f
            }
            curl.setMargins(margin, margin, margin, margin)
        }
    }

    private fun onHelpClicked(view: View) {
        AppLogger.log("ShowHelpInCur", orientationMode.toString() + "")

        // orientationMode 1 gets tutorial 1. Every other mode gets tutorial 2.
        if (orientationMode == 1) {
            val tutorialInLandscape = buildTutorial(1)
            tutorialInLandscape.show()
        } else {
            val tutorialInPortrait = buildTutorial(2)
            tutorialInPortrait.show()
        }
    }

    private fun onShareClicked(view: View) {
        // In menu modes 6 and 2 the app is shared instead of the current file.
        if (menuMode == 6 || menuMode == 2) {
            ShareHelper.shareApp(this, this)
        } else {
            // currentFileName must be set here, and the repository must return a path for it.
            val albumPath = albumRepository?.getAlbumPath(currentFileName!!)
            ShareHelper.shareFile(this, this, currentFileName!!, albumPath!!)
        }
    }

    private fun loadPlaceholderBitmap(slot: String, imageId: String) {
        // orientationMode 1 picks landscape placeholders and 2 picks portrait. Any other value
        // picks square. Slot "a" is the left page and any other slot is the right.
        val placeholder = when (orientationMode) {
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
        // Without a cache no placeholder is decoded or set.
        val finalImageCache = imageCache ?: return
        finalImageCache.setBitmap(imageId, BitmapFactory.decodeResource(resources, placeholder))
    }

    private fun onStartContent() {
        AppLogger.log("CurlActivity: ", "onStartContent() step 1")
        // In the logo branch the connectivity check only logs. verifyImagesAvailable ends the
        // activity when the album has no images.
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
            // Images are checked whether online or not. Offline, a network listener is also
            // registered and the user is asked to connect.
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

    private fun toggleAlbum() {
        if (!isAlbumOpened) {
            AppLogger.log("is album opened", "opened")
            isAlbumOpened = true
            if (orientationMode == 1) {
                showFabMenuIfLandscape()
            } else {
                showFabLayouts()
            }
            // The guide runs only while the pref is 1. Setting it to 2 stops it from showing
            // again.
            if (PrefsStore.access.getInt(this,
                "guideView_completed_album_bottom") == 1) {
                val sequence = createTapTargetSequence()
                sequence.show()
                PrefsStore.access.putInt(this,
                    "guideView_completed_album_bottom", 2)
            }
            // context must already be assigned, or this throws.
            findViewById<FloatingActionButton>(R.id.fab).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_close_menu_24dp))
        } else {
            AppLogger.log("is album opened", "closed")
            val recyclerView = findViewById<RecyclerView>(R.id.imageview_slider_recyclerView)
            hideSlider(recyclerView)
            isAlbumOpened = false
            if (orientationMode == 1) {
                animateFabMenuHorizontal()
            } else {
                animateFabMenuVertical()
            }
            findViewById<FloatingActionButton>(R.id.fab).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_menu))
        }
    }

    private fun setCurlAspectRatio(width: Int, height: Int) {
        val displayMetrics = resources.displayMetrics

        val curlViewConstraintLayoutParams = findViewById<CurlView>(R.id.curl_view).layoutParams as ConstraintLayout.LayoutParams
        var dimensionRatio = ""
        // The ratio is width:height on a landscape screen and swapped on a portrait or square one.
        // For example, 4 and 3 give "4:3" on a 1920x1080 screen and "3:4" on 1080x1920.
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
            // The toast is still shown after finish().
            finish()
            Toast.makeText(this, resources.getString(R.string.no_images_available_in_album), Toast.LENGTH_LONG)
                .show()
        }
    }

    private fun resumeMusicOnCompletion(activity: CurlActivity, mediaPlayer: MediaPlayer) {
        // Playback resumes only if the user has not stopped the music.
        if (!activity.isMusicStopped) {
            activity.mediaPlayer?.start()
        }
    }

    @SuppressLint("InvalidWakeLockTag")
    private fun checkImages() {
        val imageCount = albumRepository!!.getImageCount(albumId!!)
        AppLogger.log("checkImages", imageCount.toString())
        if (!albumRepository!!.isOriginalsDownloaded(albumId!!)) {
            AppLogger.log("CurlActivityLandscape: ", "inside isOriginalsDownloadInSingleAlbum if 1")
            if (NetworkChecker.isConnected(this)) {
                /*Set Screen ON on start download image process*/
                val powerManager = getSystemService(POWER_SERVICE) as PowerManager
                // Keeps the screen on while the originals are still to be downloaded. It is taken
                // only when they are missing and the device is online. acquire() has no timeout,
                // so the lock is held until released.
                wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MyTag")
                wakeLock?.acquire()
            }
            // The slider stays hidden until the originals are downloaded.
            hideSlider(findViewById(R.id.imageview_slider_recyclerView))
        } else {
            showSlider(findViewById(R.id.imageview_slider_recyclerView))
        }
        AppLogger.log("CurlActivity: ", "checkImages inside if else  --" + albumRepository?.getImageCount(albumId!!))

        loadAlbumData()
        // The count is read again after loadAlbumData, so the limit check sees the count as it
        // stands after that call.
        val imageCount2 = albumRepository!!.getImageCount(albumId!!)
        // The limit only gates loadModelList. loadImageList below runs either way.
        if (AppLogger.isWithinLimit(this, imageCount2)) {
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

    private fun animateFabMenuVertical() {
        findViewById<View>(R.id.activity_curl_studioLogo_imageView).visibility = View.VISIBLE
        findViewById<View>(R.id.activity_curl_small_studioLogo_imageView).visibility = View.GONE
        hideSlider(findViewById(R.id.imageview_slider_recyclerView))
        // Vertical layout: layouts 1 to 4 slide back along Y, while 5, 6, 7 and the back arrow
        // slide along X.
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
        // The listener sits on fabLayout6 alone, so hiding waits for that one animation.
        findViewById<View>(R.id.fabLayout6).animate().translationX(0f)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    // If the menu was reopened before this animation ended, the layouts stay
                    // visible. Otherwise every layout is set to GONE once fabLayout6 finishes.
                    if (!isFabMenuOpen()) {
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
                    // Snaps the button to exactly -180 so the rotationBy steps cannot leave it at
                    // an in-between angle.
                    if (fab.rotation != -180f) {
                        fab.rotation = -180f
                    }
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
    }

    private fun onMusicPreparedNoop(mediaPlayer: MediaPlayer) {}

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
                if (!isFabMenuOpen()) {
                    findViewById<View>(R.id.fabLayout1).visibility = View.GONE
                    findViewById<View>(R.id.fabLayout2).visibility = View.GONE
                    findViewById<View>(R.id.fabLayout5).visibility = View.GONE
                    findViewById<View>(R.id.fabLayout7).visibility = View.GONE
                    findViewById<View>(R.id.fabLayout6).visibility = View.GONE
                    findViewById<View>(R.id.back_arrow_fabLayout).visibility = View.GONE
                }

                val fab = findViewById<FloatingActionButton>(R.id.fab)
                // The horizontal menu snaps to +180, unlike the vertical one, which uses -180.
                if (fab.rotation != 180f) {
                    findViewById<FloatingActionButton>(R.id.fab).rotation = 180f
                }
            }

            override fun onAnimationCancel(arg0: Animator) {}
            override fun onAnimationRepeat(arg0: Animator) {}
        })
    }

    private fun resumeMusicOnPrepared(activity: CurlActivity, mediaPlayer: MediaPlayer) {
        // Same rule as on completion: a stopped player stays stopped.
        if (!activity.isMusicStopped) {
            activity.mediaPlayer?.start()
        }
    }

    @SuppressLint("Range")
    private fun loadImageList() {
        val imageFileNameList = albumRepository!!.getImageList(albumId!!)
        // An empty list just hides the progress bar. Otherwise the progress UI replaces the logo
        // and loading starts 1000 ms later.
        if (imageFileNameList.isEmpty()) {
            if (orientationMode == 1) {
                hideProgressBarIfLandscape()
            } else {
                hideProgressBar()
            }
        } else {
            findViewById<View>(R.id.progressBar_constraint).visibility = View.VISIBLE
            findViewById<View>(R.id.activity_curl_studioLogo_imageView).visibility = View.INVISIBLE

            // Handler() binds to the calling thread's looper, so the loads are queued from that
            // thread.
            Handler().postDelayed({ queueImageLoads(this, imageFileNameList) }, 1000)
        }
    }

    @SuppressLint("Range")
    private fun playMusic2() {
        AppLogger.log("CurlActivity: ", "playMusic() step 1 $musicTitle :: $musicFileName ")
        try {
            // One player is created and reused on later calls. It loops, so the completion
            // callback is not the normal way playback restarts.
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer()
                mediaPlayer!!.isLooping = true
            }
            // From LOLLIPOP on, audio attributes replace the stream type. The legacy stream type
            // keeps the music stream's volume.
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
            AppLogger.log("isMusicStopped",  java.lang.Boolean.toString(isMusicStopped))
            // An empty file name means the album has no music.
            if (musicFileName != "") {
                AppLogger.log("CurlActivity: ", "playMusic() step 0 :: $musicFileName")
                AppLogger.log("CurlActivity: ", "playMusic() step 1")
                // The file is stored as the name plus ".mp3". When it is missing it is downloaded
                // only if online, so nothing plays on this call.
                if (!StorageUtils.getFile(this, musicFileName!! + ".mp3").exists()) {
                    AppLogger.log("CurlActivity: ", "playMusic() step 2")
                    if (NetworkChecker.isConnected(this)) {
                        AlbumMusicDownloadTask(this, 0, musicFileName!!, "").execute()
                    }

                    AppLogger.log("CurlActivity: ", "playMusic() step 6")
                } else {
                    AppLogger.log("CurlActivity: ", "playMusic() step 8")
                    val musicFilePath = StorageUtils.getFile(this, musicFileName!! + ".mp3").absolutePath
                    // Existence is checked again on the resolved path before playback.
                    if (File(musicFilePath).exists()) {
                        playMusicFile(musicFilePath)
                    }
                }
            }
        } catch (e: Exception) {
            // Playback problems are ignored
        }
    }

    private fun queueImageLoads(activity: CurlActivity, imageFileNameList: List<String>) {
        // Offline, nothing is queued and only the offline dialog is shown.
        if (NetworkChecker.isConnected(activity)) {
            activity.findViewById<TextView>(R.id.progress_textView).text = "0%"
            for (imageFileName in imageFileNameList) {
                AppLogger.log("CurlActivity: inside do while", imageFileName)
                // Each image gets its own load task, passed with the request.
                val imageLoadTask = ImageLoadTask(activity)

                // Images missing from imageTypeMap default to type 3.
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

    private fun setupCurlView() {
        // Set to true whenever the curl view is set up.
        albumUpdateFailed = true
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
        curl.setPageProvider(CurlPageAdapter())
        curl.setSizeChangedObserver(SizeChangeListener())
        // Maps the stored page number to a curl index. Even n gives n/2 (4 gives 2) and odd n
        // gives (n-1)/2+1 (5 gives 3). Index 1 is special-cased to 0, not the 1 the odd rule would
        // give.
        when (initialPageIndex) {
            1 -> curl.setCurrentIndex(0)
            2 -> curl.setCurrentIndex(1)
            else ->
                if (initialPageIndex % 2 == 0) {
                    curl.setCurrentIndex(initialPageIndex / 2)
                } else {
                    if (initialPageIndex % 2 != 0) {
                        curl.setCurrentIndex((initialPageIndex - 1) / 2 + 1)
                    } else {
                        curl.setCurrentIndex(0)
                    }

                }
        }
        // Only the first comma-separated value is used, as a hex colour after "#".
        // Color.parseColor throws IllegalArgumentException on a malformed value.
        if (MainActivity.getAlbumViewBackgroundColor().length > 0) {
            if (MainActivity.getAlbumViewBackgroundColor().split(",").isNotEmpty()) {
                curl.setBackgroundColor(Color.parseColor("#" + MainActivity.getAlbumViewBackgroundColor().split(",")[0]))
            }
        }
    }
}
