package `in`.pellevia.pellevia_flutter.view.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import db.j_2
import `in`.pellevia.pellevia_flutter.R
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.SoftReference
import ab.ThemeHelper
import oa.Settings
import pa.AlbumResponseHandler
import ra.AlbumRepository
import sa.SettingsListener
import ta.ResponseData
import va.ImageList
import xa.AlbumListener
import xa.ImageSelectionListener
import xa.ImageSelector
import za.AppLogger
import za.FileStorage
import za.PrefsStore
import cb.BitmapSlotSetter
import ya.ImageLoadListener

class CurlActivity : AppCompatActivity(), SettingsListener, ImageLoadListener,
    AlbumListener {

    private var isMusicStopped: Boolean = false
    private var isSliderVisible: Boolean = true
    private var isResumed = true
    // 1 = landscape, 2 = portrait, 3 = square
    private var orientation: Int = 0
    private var initialPageIndex: Int = 0
    private var isAlbumOpened: Boolean = false
    private var albumPath: String? = null
    private var musicFileName: String? = null
    private var mediaPlayer: MediaPlayer? = null
    private var assetFileDescriptor: AssetFileDescriptor? = null
    /**
     * 0 means music is playing and 2 means it is stopped, as set in onCreate.
     */
    private var musicState: Int = 0

    lateinit var albumSize: String
    private var orientationString: String? = null
    private var albumType: Int? = null
    private var updatedAt: Int? = null
    private var storageDir: File? = null
    private var albumId: String? = null
    private var context: Context? = null
    private var albumRepository: AlbumRepository? = null
    private var imageSelector: ImageSelector? = null
    private var imageSelectionListener: ImageSelectionListener? = null
    private var bitmapSlotSetter: BitmapSlotSetter? = null
    private var menuMode: Int = 0
    private var eventCode: String? = null
    private var needToRefresh: Boolean? = null

    private var eventsPasscode: Int = 0
    private var eventsUrl: String? = null

    private var isFirstPage: Boolean = false

    // Image cache
    private var ThumbnailImageCache: LinkedHashMap<String, SoftReference<Bitmap>> = LinkedHashMap()
    /**
     * Its last index marks the final page that onImageListChanged does not record.
     */
    private var bitmapList: ArrayList<Bitmap> = ArrayList()
    private var albumImagesMap: LinkedHashMap<String, ArrayList<String>> = LinkedHashMap()

    private var imageDecodeTask: ImageDecodeTask? = null

    var albumPaperCount: Int = 0
        private set

    // Values handed to ActionTask on back press, create and destroy
    private var backTaskAction: Int = 0
    private val createTaskAction: Int
    private val destroyTaskAction: Int

    /**
     * Shows two pages in landscape and one page with margins in portrait.
     */
    private inner class SizeChangeListener : CurlView.CurlSizeListener {

        /**
         * Width strictly greater than height gives the two-page mode with no margins. A square or
         * taller view shows one page with a 10% margin on every side.
         */
        override fun onSizeChanged(width: Int, height: Int) {
            if (width > height) {
                curl.setViewMode(2)

                curl.setMargins(0.0f, 0.0f, 0.0f, 0.0f)
            } else {
                curl.setViewMode(1)

                curl.setMargins(0.1f, 0.1f, 0.1f, 0.1f)
            }
        }
    }

    override fun loadImageBitmap(imageUrl: String, imageType: String): Bitmap? {

        return loadCachedBitmap(imageUrl, imageType)
    }

    override fun onImageListChanged(position: Int, imageList: ArrayList<String>) {
        curl.setCurrentIndex(position)

        // Positions 0 and bitmapList.size - 1 are not saved. For any other position, imageList
        // needs at least two entries, or reading index 1 throws.
        if (position != 0 && position != bitmapList.size - 1) {

            PrefsStore.save(
                context!!,
                "image_name_first",
                imageList[0]
            )
            PrefsStore.save(
                context!!,
                "image_name_second",
                imageList[1]
            )

        }

    }

    val isAlbumOpenedState: Boolean
        get() {
            return isAlbumOpened
        }

    /**
     * Code 1 saves the album only after AppLogger validates the parsed response, and shows the
     * download error dialog otherwise.
     */
    override fun onResponse(code: Int, response: Any) {
        when (code) {
            1 -> {
                Gson().toJson(response)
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

            // For each image, status 2 requests its file details again with type "5", and status 3
            // deletes it from the repository. Any other status is ignored.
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

    override fun onStateChanged(newState: Int) {

    }

    override fun getCurrentPageIndex(): Any {
        return curl.currentIndex
    }

    fun buildBackDialog(): j_2 {
        return j_2(this)
            .I(getString(R.string.back_press_title))
            .c(
                ThemeHelper.applyThemeColors(
                    this,
                    "#${MainActivity.secondaryColor}"
                )
            )
            .z(
                androidx.core.content.ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_back_arrow
                )!!
            )
            .e(
                androidx.core.content.ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_failure
                )!!
            )
            .H(
                ThemeHelper.applyThemeColors(
                    this,
                    "#${MainActivity.primaryColor}"
                )
            )
            .G(findViewById<FloatingActionButton>(R.id.back_arrow_fab))
            .C(BackDialogListener())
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
        // prepare() runs even when music is stopped, so the player is ready if the user turns
        // music back on later.
        if (!isMusicStopped) {
            mediaPlayer?.start()
        }

        mediaPlayer?.setOnPreparedListener { mp -> onDefaultMusicPrepared(mp) }

        mediaPlayer?.setOnCompletionListener { onDefaultMusicCompleted(it) }
    }

    /*
*
* method to initially play music from local
* */
    @Throws(IOException::class)
    fun playFromLocal(musicFilePath: String) {
// An IOException falls back to the bundled default track. An IllegalStateException is only logged
// and leaves music silent. If the default track also fails, its IOException escapes to the caller.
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
    mediaPlayer?.setOnCompletionListener { onLocalMusicCompleted(it) }
    mediaPlayer?.setOnPreparedListener { mp -> onLocalMusicPrepared(mp) }
}catch (e:IllegalStateException){
    AppLogger.log("CurlActivity: ", "playFromLocale step 5 IllegalStateException")
}catch (e:IOException){
    AppLogger.log("CurlActivity: ", "playFromLocale step 5 IOException")
    playDefaultMusic()
}
    }

    fun getAlbumImagesMap(): LinkedHashMap<String, ArrayList<String>> {
        return albumImagesMap
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only requestCode 1 with RESULT_OK reloads. An album with no images left closes with a
        // toast. Otherwise the same activity is restarted with the current extras. Every path then
        // finishes this instance.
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
                intent.putExtra("musicCode", musicFileName)
                intent.putExtra("albumSize", albumSize)
                intent.putExtra("albumType", albumType)
                intent.putExtra("updatedAt", updatedAt)
                intent.putExtra("orientation", orientationString)
                intent.putExtra("eventsPasscode", eventsPasscode)
                intent.putExtra("eventsUrl", eventsUrl)
                intent.putExtra("eventType", menuMode)
                intent.putExtra("eventId", eventCode)
                startActivity(intent)
            }
        } else {
            AppLogger.log("CurlActivity : ", "inside onActivityResult 2")
        }
        // This finish also runs after the relaunch and after any other result, so only the new
        // instance remains.
        finish()
    }

    /**
     * The decode task is cancelled and the player released before ActionTask runs. release() can
     * throw IllegalStateException on a player in a bad state, and that is ignored so back
     * navigation always completes.
     */
    override fun onBackPressed() {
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

        // FLAG_SECURE blocks screenshots and screen recording, and blanks the task preview in
        // recents.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        // Missing extras fall back to defaults. Text extras become "", albumType and updatedAt
        // become 1, eventType becomes 2, and isNeedToRefresh becomes false.
        eventCode = intent.extras.let {
            when (true) {
                (intent.hasExtra("eventCode")) -> intent.extras!!.getString("eventCode")
                else -> ""
            }
        }

        albumId = intent.extras.let {
            when (true) {
                (intent.hasExtra("albumCode")) -> intent.extras!!.getString("albumCode")
                else -> ""
            }
        }

        albumType = intent.extras.let {
            when (true) {
                (intent.hasExtra("albumType")) -> intent.extras!!.getInt("albumType")
                else -> 1
            }
        }

        updatedAt = intent.extras.let {
            when (true) {
                (intent.hasExtra("updatedAt")) -> intent.extras!!.getInt("updatedAt")
                else -> 1
            }
        }

        musicFileName = intent.extras.let {
            when (true) {
                (intent.hasExtra("musicFileName")) -> intent.extras!!.getString("musicFileName")
                else -> ""
            }
        }

        albumSize = intent.extras.let {
            when (true) {
                (intent.hasExtra("albumSize")) -> intent?.extras?.getString("albumSize")!!
                else -> ""
            }
        }

        menuMode = intent.extras.let {
            when (true) {
                (intent.hasExtra("eventType")) -> intent.extras!!.getInt("eventType")
                else -> 2
            }
        }

        needToRefresh = intent.extras.let {
            when (true) {
                (intent.hasExtra("isNeedToRefresh")) -> intent.extras!!.getBoolean("isNeedToRefresh")
                else -> false
            }
        }

        // Only the exact strings "Landscape" and "Portrait" map to 1 and 2. Any other value maps
        // to 3 and is recorded as "Square". A missing extra also gives 3 but leaves
        // orientationString null, so a relaunch then passes a null orientation.
        orientation = intent.extras.let {
            when (true) {
                (intent.hasExtra("orientation")) -> when {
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
                else -> 3
            }
        }

        // The layout must be set before any findViewById below, since every view lookup depends on
        // which of the three layouts was inflated.
        if (orientation == 1) {
            setContentView(R.layout.activity_curl_landscape)
        } else if (orientation == 2) {
            setContentView(R.layout.activity_curl_portrait)
        } else {
            setContentView(R.layout.activity_curl_square)
        }

        // The repository, selectors and theme colours need this context before the bitmap slot
        // setter is built and the create task runs.
        context = this
        albumRepository = AlbumRepository(context!!)
        imageSelector = ImageSelector(this)
        imageSelectionListener = ImageSelectionListener(this)
        applyThemeColors()
        val setterBuilder = BitmapSlotSetter.Builder(
            this,
            ".images/ai"
        )

        // The bitmap cache holds two entries per paper, e.g. 10 papers gives a size of 20. A count
        // of zero leaves the builder's own size in place.
        if (albumRepository?.getPaperCount(albumId!!)!! != 0) {
            setterBuilder.setCacheSize(
                albumRepository?.getPaperCount(
                    albumId!!
                )!! * 2
            )
        }
        bitmapSlotSetter = BitmapSlotSetter(setterBuilder)
        ActionTask().execute(createTaskAction)

        clearMusicState()


        curl = findViewById(`in`.pellevia.app.momentaphotography.R.id.curl_view)
        // isMusicStopped is restored from preferences here, so both play methods honour the user's
        // last choice when the activity opens.
        isMusicStopped = PrefsStore.get(
            context!!,
            Settings.musicStoppedKey, false
        )
        storageDir = FileStorage.getStorageDir(this)

        // albumSize must be two integers joined by "x", e.g. "12x8" gives width 12 and height 8.
        // When the extra is missing it is "", so split yields one empty part and toInt throws.
        val new_ratio: Array<String> =
            albumSize.split("x").toTypedArray()
        AppLogger.log("ratio", new_ratio.size.toString() + " " + new_ratio[0] + " ")

        val albumRatio_width = new_ratio[0].toInt()
        val albumRatio_height = new_ratio[1].toInt()
        setCurlAspectRatio(albumRatio_width, albumRatio_height)
        AppLogger.log("ratio", "$albumRatio_width,$albumRatio_height")
        // The curl view always opens at index 0, while initialPageIndex starts at 1.
        initialPageIndex = 1
        curl.setCurrentIndex(0)

        curl.setOnClickListener { view -> logCurlClick(view) }
        isSliderVisible = true
        AppLogger.log(
            "imageView_slider_recyclerView :",
            albumRepository!!.getAlbumImages(albumId!!).toString()
        )

        findViewById<FloatingActionButton>(R.id.fab)
            .setOnClickListener { view -> onFabClick(view) }

        /**
         * Back Arrow FAB
         */
        findViewById<FloatingActionButton>(R.id.back_arrow_fab)
            .setOnClickListener { view -> onBackClick(view) }

        findViewById<FloatingActionButton>(R.id.fab1)
            .setOnClickListener { view -> onSliderToggleClick(view) }

        // Runs only once: the listener removes itself first, because measured sizes are known only
        // after layout. It then builds a white placeholder bitmap half the view's width and the
        // full height, e.g. a 1080x720 view gives 540x720. Despite their names, savedIndex holds
        // the width and pendingIndex the height. Returning true lets this first frame draw.
        findViewById<CurlView>(R.id.curl_view).getViewTreeObserver()
            .addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    findViewById<CurlView>(R.id.curl_view).getViewTreeObserver()
                        .removeOnPreDrawListener(this)

                    pendingIndex = findViewById<CurlView>(R.id.curl_view).getMeasuredHeight()
                    savedIndex = findViewById<CurlView>(R.id.curl_view).getMeasuredWidth() / 2
                    AppLogger.log(
                        "CurlActivity :",
                        "addOnPreDrawListener() CURL: W : " + savedIndex!! / 2 + " : " + pendingIndex
                    )
                    cachedBitmap =
                        Bitmap.createBitmap(savedIndex!!, pendingIndex!!, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(cachedBitmap!!)
                    val defaultPaint = Paint()
                    defaultPaint.setColor(Color.WHITE)
                    canvas.drawRect(0f, 0f, savedIndex!!.toFloat(), pendingIndex!!.toFloat(), defaultPaint)
                    return true
                }
            })

        findViewById<FloatingActionButton>(R.id.fab2)
            .setOnClickListener { view -> onFab2Click(view) }

        findViewById<FloatingActionButton>(R.id.fab3)
            .setOnClickListener { view -> onFab3Click(view) }

        findViewById<FloatingActionButton>(R.id.fab4)
            .setOnClickListener { view -> onFab4Click(view) }

        // musicState mirrors the stored preference: 2 when music is stopped and 0 when it plays,
        // with the FAB icon matching.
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
            .setOnClickListener { view -> onMusicToggleClick(view) }

        findViewById<FloatingActionButton>(R.id.fab6)
            .setOnClickListener { view -> onFab6Click(view) }
        findViewById<FloatingActionButton>(R.id.fab7)
            .setOnClickListener { view -> onFab7Click(view) }

        AppLogger.log("CurlActivity : ", "end of the onCreate()")
        AppLogger.log("CurlActivity",
            if (View.VISIBLE == findViewById<RecyclerView>(R.id.imageview_slider_recyclerView).visibility) {
                "onCreate() :: imageView_slider_recyclerView opened"
            } else {
                "onCreate() :: imageView_slider_recyclerView closed"
            })
    }

    /**
     * The player is released here too, covering exits that do not pass through onBackPressed.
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



}
