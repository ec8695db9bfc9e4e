package `in`.pellevia.pellevia_flutter.view.activity

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.os.Handler
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import db.Showcase.ShowcaseDirection
import db.ShowcaseBuilder
import db.ShowcaseListener
import db.ShowcaseSequence
import `in`.pellevia.pellevia_flutter.R
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView
import ra.AlbumRepository
import sa.SettingsListener
import xa.AlbumListener
import ya.ImageLoadListener
import za.AppLogger
import za.ConnectivityMonitor
import za.NetworkChecker
import za.PrefsStore
import ab.ColorResolver
import na.ImageSliderAdapter
import oa.AppConstants

class CurlActivity : AppCompatActivity(), SettingsListener, ImageLoadListener, AlbumListener {

    private var albumUpdateFailed = false
    private var albumId: String? = null
    private var currentIndex = 0
    private var albumRepository: AlbumRepository? = null
    private var context: Context? = null
    private var orientationMode = 0
    private var isSliderVisible = true
    /**
     * LinkedHashMap keeps albums in insertion order, which is the order the adapter receives them.
     */
    private var albumImagesMap = LinkedHashMap<String, ArrayList<String>>()
    private val minPage: Int
    private val maxPage: Int
    private val pageCount: Int

    // Two pages side by side when wider than tall, otherwise one page with margins.
    private inner class PageSizeObserver : CurlView.SizeChangedObserver {
        /**
         * This runs on every size change, so rotating the device switches between one page and
         * two.
         */
        override fun onSizeChanged(width: Int, height: Int) {
            val margin: Float
            if (width > height) {
                getCurl().setViewMode(2)
                margin = 0.0f
            } else {
                getCurl().setViewMode(1)
                margin = 0.1f
            }
            getCurl().setMargins(margin, margin, margin, margin)
        }
    }

    /**
     * Every builder looks up its target with findViewById, so this must run after the layout is
     * set. Mode 1 points the arrows RIGHT and adds the slider showcase. Any other mode points them
     * LEFT and starts with the image and zoom targets.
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

    private fun showRecyclerView2() {
        AppLogger.log("CurlActivity", "ImageDecodeImage :: onPostExecute() showRecyclerView()")
        // A new adapter is built each time the slider is shown, so it reflects the map's current
        // contents.
        val adapter = ImageSliderAdapter(this, albumImagesMap)
        // Mode 1 lays the thumbnails out horizontally; every other value lays them out vertically.
        if (orientationMode == 1) {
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
     * Both variants block dismissal by back or outside touch, so the user must choose. Retry
     * reruns startContent. Cancel closes the activity only when the first download failed; after a
     * failed update it just dismisses and leaves the activity open.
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


    private fun createGradientDrawable(): GradientDrawable {
        AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: studioId = ${MainActivity.studioId}")
        AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: publicPath = ${MainActivity.publicPath}")
        AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: screenDisplay = ${MainActivity.screenDisplay}")

        AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: albumViewBackgroundColor = ${MainActivity.albumViewBackgroundColor}")
        AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: iconColor = ${MainActivity.iconColor}")
        AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: iconBackgroundColor = ${MainActivity.iconBackgroundColor}")
        AppLogger.log("CurlActivity :: ", "linearGradientDrawable :: studioLogoBackgroundColor = ${MainActivity.studioLogoBackgroundColor}")
        // The stored value must hold at least two hex colours without a leading "#", separated by
        // a comma, for example "FFFFFF,000000". Fewer than two parts throws an index error, and
        // any part Color.parseColor cannot read throws IllegalArgumentException. Parts after the
        // second are ignored.
        val color = MainActivity.albumViewBackgroundColor.split(",")
        val colors = IntArray(2)
        colors[0] = Color.parseColor("#" + color[0]) as Int;
        colors[1] = Color.parseColor("#" + color[1]) as Int;
        val linearGradientDrawable = GradientDrawable().apply {
            setColors(colors)
            gradientType = GradientDrawable.LINEAR_GRADIENT
            shape = GradientDrawable.RECTANGLE
            // With BOTTOM_TOP the first colour starts at the bottom edge and the second ends at
            // the top.
            orientation =  GradientDrawable.Orientation.BOTTOM_TOP
        }
        return linearGradientDrawable
    }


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


    private fun registerNetworkListener() {
        // Only connected results act, and each one calls startContent again. Disconnect results
        // are ignored.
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
        // The button stays non-clickable while the drag runs, so repeated taps cannot start
        // overlapping gestures.
        fab4.isClickable = false
        var i = getCurl().left
        var h = getCurl().bottom
        val j = getCurl().right
        val downTime = SystemClock.uptimeMillis()
        var eventTime = SystemClock.uptimeMillis()
        AppLogger.log("FAB4 current index", "$i $h $j")
        // The press starts at the curl view's left and bottom edges. Metastate 0 means no modifier
        // keys.
        val event1 = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, i.toFloat(), h.toFloat(), 0)
        getCurl().dispatchTouchEvent(event1)
        val handler = Handler()
        // The follow-up events are posted rather than sent inline, so this ACTION_DOWN is handled
        // first. The runnable gets the same downTime, which ties its events to this gesture. The
        // no-argument Handler uses the looper of the calling thread.
        handler.postDelayed(SwipeForwardRunnable(downTime, eventTime, i, h, this, j, handler), 1)
    }
    private fun hideSlider(slider: RecyclerView) {
        // INVISIBLE keeps the slider's layout space, so the surrounding views do not shift when it
        // hides.
        slider.visibility = View.INVISIBLE
        isSliderVisible = false
    }
    // Starts a simulated drag on the curl view from its right edge.
    private fun simulateTouchRight() {
        val fab3 = findViewById<FloatingActionButton>(R.id.fab3)
        fab3.isClickable = false
        var j = getCurl().right
        val h = getCurl().top
        val i = getCurl().left
        val downTime = SystemClock.uptimeMillis()
        val eventTime = SystemClock.uptimeMillis()
        // This mirrors simulateTouchLeft, but the press starts at the right and top edges and the
        // left edge is passed as the far end.
        val event1 = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, j.toFloat(), h.toFloat(), 0)
        AppLogger.log("FAB3 current index", "$j $h $i")
        getCurl().dispatchTouchEvent(event1)
        val handler = Handler()
        handler.postDelayed(SwipeBackwardRunnable(downTime, eventTime, j, h, this, i, handler), 1)
    }
    private fun showSlider(slider: RecyclerView) {
        AppLogger.log("slideUp", "slideUp  if")
        isSliderVisible = true
        // The adapter is rebuilt before the slider becomes visible, so it never shows stale items.
        showRecyclerView2()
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
    private fun showOfflineDialog() {

        // The dialog appears only when no local copy of the album exists. albumRepository and
        // albumId must both be set before this runs, or the !! throws.
        if (!albumRepository!!.hasLocalAlbum(albumId!!)) {
            val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .create()

            builder.apply {
                setTitle(resources.getString(R.string.you_are_offline))
                setMessage(resources.getString(R.string.check_connection))
                setCanceledOnTouchOutside(false)

                // loadImageList runs only if the device reports a connection at the moment Retry
                // is pressed.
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

    private fun onCurlPreDrawClicked(view: View) {
        // Each click registers another pre-draw listener on the curl view's tree.
        findViewById<CurlView>(R.id.curl_view).viewTreeObserver.addOnPreDrawListener(CurlPreDrawListener(this))
    }

    private fun onMoveRightClicked(view: View) {
        simulateTouchRight()
    }

    private fun onMoveLeftClicked(view: View) {
        simulateTouchLeft()
    }

    // Toggles between playing (0) and stopped (2) music and stores the choice.
    private fun onMusicClicked(view: View) {
        // Any exception, including a null context, is swallowed. By then the icon and musicState
        // may already have changed while the preference was not saved.
        try {
            AppLogger.log("setOnClickListener", musicState.toString())
            if (musicState == 0) {
                findViewById<FloatingActionButton>(R.id.fab5)
                    .setImageResource(R.drawable.ic_music_stop_note_black_24dp)
                AppLogger.log("CurlActivitySetOnClickListener", "MusicStopped")
                // The safe call skips playback control when no player exists, but the icon, state
                // and preference still change.
                mediaPlayer?.pause()
                musicState = 2
                // A stored true means the user stopped the music.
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

    private var mediaPlayer :MediaPlayer? = null
    private var musicState = 0
    companion object {
        /**
         * These maps live in the companion, so they are shared by every instance and outlive
         * activity recreation.
         */
        var boolCache = HashMap<String, Boolean>()
        var imageTypeMap = HashMap<String, Int>()
    }

}
