/*
 * Drives CurlActivity under Robolectric on an 800x480 landscape screen and checks what it shows,
 * downloads, saves and opens. Each test first builds an album with the shared AppTest helpers,
 * which may also store or serve its photos, then opens the viewer and runs the looper after clicks
 * so that posted work lands. The photos are solid colours, so assertPages can tell from two pixels
 * which photo fills each page, and grey marks an empty slot. The saved page names in PrefsStore
 * and AlbumRepository's download count are read back as side effects.
 */
package `in`.pellevia.pellevia_flutter

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import fragments.ImageFragment
import `in`.pellevia.pellevia_flutter.view.activity.CurlActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import ra.AlbumRepository
import za.FileStorage
import za.PrefsStore
import kotlin.math.abs

/** CurlActivity, the album viewer, as MainActivity's showCurlAlbum opens it. */
class CurlViewerTest : AppTest() {

    /**
     * Colour the viewer paints for an empty page slot. assertColor compares it with a tolerance,
     * so a grey a few steps off still matches.
     */
    private val grey = Color.rgb(180, 180, 180)
    /**
     * One solid colour per page file of album A1, so each drawn page can be told apart by a single
     * pixel. The map serves either as the stored files or as what the test server returns.
     */
    private val photos by lazy {
        mapOf("A1p1.jpg" to photo(Color.RED), "A1p2.jpg" to photo(Color.GREEN), "A1p3.jpg" to photo(Color.BLUE))
    }

    /**
     * Runs before every test, so all viewers open landscape unless a test sets other qualifiers
     * before opening one.
     */
    @Before
    fun landscapeScreen() = RuntimeEnvironment.setQualifiers("w800dp-h480dp-land")

    /** The viewer over a landscape album of three single pages, all stored. */
    private fun open(): CurlActivity {
        // All three photos are already stored, so the viewer opens with nothing to download and
        // the pages are ready at once.
        album(stored = photos)
        return openViewer().get()
    }

    private fun CurlActivity.view(id: Int): View = findViewById(id)

    /**
     * The two page file names the viewer saves for its current position, in order first then
     * second. An empty string marks an empty slot.
     */
    private fun names() = listOf(PrefsStore.getString(app, "image_name_first"), PrefsStore.getString(app, "image_name_second"))

    /**
     * How many of album A1's photos the repository records as downloaded. It counts from 0 to 3 as
     * files arrive.
     */
    private fun downloaded() = AlbumRepository.getInstance(app).getDownloadedImageCount("A1")

    /** The curl view as drawn: the colour in the middle of its left and of its right page. */
    private fun assertPages(a: CurlActivity, left: Int, right: Int) {
        // Draws the curl view off screen at its own size, so the test reads the pixels it would
        // paint.
        val b = Bitmap.createBitmap(a.curl.width, a.curl.height, Bitmap.Config.ARGB_8888)
        a.curl.draw(Canvas(b))
        // Samples the middle of each half. For the 720x480 view these are pixels (180, 240) on the
        // left page and (540, 240) on the right.
        assertColor(left, b.getPixel(b.width / 4, b.height / 2))
        assertColor(right, b.getPixel(b.width * 3 / 4, b.height / 2))
    }

    /**
     * Compares red, green and blue, shifted out by 16, 8 and 0 bits, each within 15 levels. Alpha
     * is ignored. With a red channel of 180, an actual 190 passes and 196 fails.
     */
    private fun assertColor(expected: Int, actual: Int) = assertTrue(
        "expected #%08X, got #%08X".format(expected, actual),
        listOf(16, 8, 0).all { abs((expected shr it and 255) - (actual shr it and 255)) < 16 }
    )

    @Test
    fun viewerOpensWithThemeRatioAlbumDataAndFirstPagesShown() {
        val a = open()
        for (id in listOf(R.id.fab, R.id.fab1, R.id.fab3, R.id.fab7, R.id.back_arrow_fab)) {
            // The tint equals the colour that showCurlAlbum stores as
            // MainActivity.iconBackgroundColor, "3949AB", with full alpha.
            assertEquals(0xFF3949AB.toInt(), (a.view(id) as FloatingActionButton).backgroundTintList!!.defaultColor)
        }
        assertEquals(0xFFE91E63.toInt(), (a.view(R.id.progress_textView) as TextView).currentTextColor)
        // The ratio is the album's 1200x800 size, written width:height because the screen is
        // landscape.
        assertEquals("1200:800", (a.curl.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio)
        assertEquals(listOf("1", "2", "3"), a.getAlbumImagesMap().keys.toList())
        // Each map entry, keyed by page number from "1", holds the left slot name, the right slot
        // name and the page type as a string. The first single page fills both slots with its -a
        // and -b halves.
        assertEquals(listOf("A1p1-a.jpg", "A1p1-b.jpg", "1"), a.getAlbumImagesMap()["1"])
        // Two pages side by side at 3:2 on the 800x480 screen: both halves of the first photo.
        assertEquals(720 to 480, a.curl.width to a.curl.height)
        assertPages(a, Color.RED, Color.RED)
    }

    @Test
    fun missingPhotosAreDownloadedStoredMarkedAndProgressCompletes() {
        // The photos exist only on the test server, so the viewer has to fetch all three from url.
        val url = serve(photos)
        album()
        val a = openViewer(url, 1).get()
        // While downloading, the thumbnail slider stays invisible and only the progress bar shows.
        assertEquals(View.INVISIBLE, a.view(R.id.imageview_slider_recyclerView).visibility)
        // Runs the looper in steps of up to 10 until the progress bar is gone. The extra step lets
        // posted UI updates settle before the asserts.
        runLooper(10) { a.view(R.id.progressBar_constraint).visibility == View.GONE }
        runLooper(1)
        // The server saw each photo's path, in any order. requests is shared with the server
        // thread, hence the lock.
        assertEquals(setOf("/A1p1.jpg", "/A1p2.jpg", "/A1p3.jpg"), synchronized(requests) { requests.toSet() })
        // Stored bytes must equal the served bytes for every photo.
        photos.forEach { (name, bytes) -> assertArrayEquals(bytes, FileStorage.getFile(app, name).readBytes()) }
        assertEquals(3, downloaded())
        assertEquals("100%", (a.view(R.id.progress_textView) as TextView).text.toString())
        assertEquals(View.GONE, a.view(R.id.progressBar_constraint).visibility)
        assertEquals(View.VISIBLE, a.view(R.id.imageview_slider_recyclerView).visibility)
    }

    @Test
    fun downloadErrorPaths() {
        // Reads the title of the newest dialog, which is the one the latest opened viewer showed.
        fun title() = ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString()

        // Failed album: neither images nor a logo.
        album(types = emptyList())
        // The dialog's title is the only thing checked here. The viewer is not expected to finish.
        openViewer()
        assertEquals(app.getString(R.string.unable_to_download_album), title())

        // No images but a studio logo: a toast, and the viewer closes.
        album(types = emptyList(), logo = true)
        assertTrue(openViewer().get().isFinishing)
        assertEquals(app.getString(R.string.no_images_available_in_album), ShadowToast.getTextOfLatestToast())

        // Offline with photos to fetch: the offline dialog, and a listener waits for the network.
        AlbumRepository.getInstance(app).writableDatabase.execSQL("DELETE FROM studio_logo")
        album()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Reports a disconnected Wi-Fi network, so the viewer sees no connection when it starts
        // fetching.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED))
        openViewer()
        assertEquals(app.getString(R.string.you_are_offline), title())
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        // Exactly one network callback is registered, the one waiting to retry when the connection
        // returns.
        assertEquals(1, shadowOf(cm).networkCallbacks.size)
        assertEquals(0, downloaded())
    }

    @Test
    fun fab3AndFab4TurnPagesShowGreyForAnEmptySlotAndSaveTheNames() {
        // Five single pages of type 1 with five stored photos. By the slot rules, the first fills
        // both slots, the second only the right one and later ones only the left.
        album(types = List(5) { 1 }, stored = photos + ("A1p4.jpg" to photo(Color.YELLOW)) + ("A1p5.jpg" to photo(Color.CYAN)))
        val a = openViewer().get()
        // fab3 turns one page forward and fab4 one page back. Each needs a looper step before the
        // index and the saved names change.
        a.view(R.id.fab3).performClick()
        runLooper(1)
        // The second single page has only its right slot: the left page is grey.
        assertEquals(1, a.curl.currentIndex)
        assertEquals(listOf("", "A1p2-b.jpg"), names())
        assertPages(a, grey, Color.GREEN)

        a.view(R.id.fab4).performClick()
        runLooper(1)
        assertEquals(0, a.curl.currentIndex)
        assertEquals(listOf("A1p1-a.jpg", "A1p1-b.jpg"), names())
        assertPages(a, Color.RED, Color.RED)

        // Each stored single page shows its own photo on its sheet, the last one included.
        repeat(4) { a.view(R.id.fab3).performClick(); runLooper(1) }
        // Four turns from index 0 reach the fifth page. Its photo fills the left slot and the
        // right one is empty.
        assertEquals(4, a.curl.currentIndex)
        assertPages(a, Color.CYAN, grey)
    }

    @Test
    fun fabOpensTheMenuWithTheTourTheFirstTimeAndClosesIt() {
        val a = open()
        val fab = a.view(R.id.fab) as FloatingActionButton
        val menu = listOf(R.id.fabLayout1, R.id.fabLayout2, R.id.back_arrow_fabLayout)
        // The three menu entries start hidden.
        menu.forEach { assertEquals(View.GONE, a.view(it).visibility) }
        // The tour counter is already 1 after opening. The first fab click shows the next step and
        // raises it to 2.
        assertEquals(1, PrefsStore.getInt(app, "guideView_completed_album_bottom"))

        fab.performClick()
        runLooper(1)
        menu.forEach { assertEquals(View.VISIBLE, a.view(it).visibility) }
        assertEquals(R.drawable.ic_close_menu_24dp, shadowOf(fab.drawable).createdFromResId)
        val content = a.findViewById<ViewGroup>(android.R.id.content)
        // Collects every TextView text under a view, depth first, so the tour bubble's title can
        // be found among nested layouts.
        fun texts(v: View): List<String> =
            if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else listOfNotNull((v as? TextView)?.text?.toString())
        // The tour overlay is added last to the content view, so it is the content view's final
        // child.
        assertTrue(texts(content.getChildAt(content.childCount - 1)).contains(app.getString(R.string.album_page_title)))
        assertEquals(2, PrefsStore.getInt(app, "guideView_completed_album_bottom"))

        fab.performClick()
        runLooper(1)
        (menu + R.id.fabLayout5 + R.id.fabLayout6 + R.id.fabLayout7).forEach { assertEquals(View.GONE, a.view(it).visibility) }
        assertEquals(R.drawable.ic_menu, shadowOf(fab.drawable).createdFromResId)
    }

    @Test
    fun fab1TogglesTheThumbnailsAndATapJumpsToItsPage() {
        val a = open()
        val slider = a.view(R.id.imageview_slider_recyclerView) as RecyclerView
        assertEquals(View.VISIBLE, slider.visibility)
        a.view(R.id.fab1).performClick()
        // One click hides the slider at once. The second click's reshow is only checked after a
        // looper step.
        assertEquals(View.INVISIBLE, slider.visibility)
        a.view(R.id.fab1).performClick()
        runLooper(1)
        assertEquals(View.VISIBLE, slider.visibility)
        assertEquals(LinearLayoutManager.HORIZONTAL, (slider.layoutManager as LinearLayoutManager).orientation)
        // One thumbnail per page map entry, three here.
        assertEquals(3, slider.adapter!!.itemCount)

        // Tapping the third thumbnail jumps straight to index 2. That single page has only a left
        // slot, so its photo sits on the left and the right is grey.
        slider.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(2, a.curl.currentIndex)
        assertPages(a, Color.BLUE, grey)
    }

    @Test
    fun fab2OpensTheZoomDialogOverTheCurrentPageImages() {
        val a = open()
        a.view(R.id.fab2).performClick()
        // Without a pre-draw pass the zoom dialog is not shown.
        a.curl.viewTreeObserver.dispatchOnPreDraw() // the next frame
        runLooper(1)
        val zoom = a.supportFragmentManager.findFragmentByTag("image") as ImageFragment
        val args = zoom.requireArguments()
        // The dialog gets the curl view's own 720x480 size and a screen type of 1.
        assertEquals(listOf(720, 480, 1), listOf(args.getInt("width"), args.getInt("height"), args.getInt("typeOfScreen")))
        // Before any turn the saved names are those of the first sheet's right page and the next one.
        for ((id, color) in listOf(R.id.image_first to Color.RED, R.id.image_second to Color.GREEN)) {
            val image = zoom.requireView().findViewById<ImageView>(id)
            // Pixel (10, 10) of each zoom image identifies which photo it shows.
            assertColor(color, (image.drawable as BitmapDrawable).bitmap.getPixel(10, 10))
        }
    }

    @Test
    fun aspectRatioIsSwappedOnAPortraitScreen() {
        RuntimeEnvironment.setQualifiers("w480dp-h800dp-port")
        val a = open()
        // On a portrait screen the same 1200x800 album is given as height:width.
        assertEquals("800:1200", (a.curl.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio)
    }

    @Test
    fun slotMapFillsSpreadsBothSlotsFirstSingleBothSecondRightLaterLeft() {
        // Page types single, single, spread, single. The viewer opens after a one second wait, so
        // the map is read once it is built.
        album(types = listOf(1, 1, 2, 1))
        val map = openViewer(seconds = 1).get().getAlbumImagesMap()
        // Worked case: page 1 is the first single, so both slots. Page 2 is the second single,
        // right slot only. Page 3 is a spread with both slots and type "2". Page 4 is a later
        // single, left slot only.
        assertEquals(mapOf(
            "1" to listOf("A1p1-a.jpg", "A1p1-b.jpg", "1"),
            "2" to listOf("", "A1p2-b.jpg", "1"),
            "3" to listOf("A1p3-a.jpg", "A1p3-b.jpg", "2"),
            "4" to listOf("A1p4-a.jpg", "", "1")
        ), map)
    }

    @Test
    fun savedNamesAtTheFirstAndLastSheets() {
        val a = open()
        // Opened, before a turn: the first sheet's right page and the next entry's right page.
        assertEquals(listOf("A1p1-b.jpg", "A1p2-b.jpg"), names())
        repeat(2) {
            a.view(R.id.fab3).performClick()
            runLooper(1)
        }
        // The last sheet's lone left page is paired with the first page it wraps round to.
        assertEquals(2, a.curl.currentIndex)
        assertEquals(listOf("A1p3-a.jpg", "A1p1-a.jpg"), names())
    }

    @Test
    fun progressStopsBelowHundredWhenAPhotoIsMissingOnTheServer() {
        // The server lacks A1p3.jpg, so only two of the three downloads can succeed.
        val url = serve(photos - "A1p3.jpg")
        album()
        val a = openViewer(url, 1).get()
        val progress = a.view(R.id.progress_textView) as TextView
        // Waits until the missing photo has been requested twice and the text reads 66%. 2 of 3
        // photos gives 66, so the value is cut, not rounded up to 67.
        runLooper(10) { synchronized(requests) { requests.count { it == "/A1p3.jpg" } == 2 } && progress.text.toString() == "66%" }
        runLooper(1)
        assertEquals("66%", progress.text.toString())
        assertEquals(2, downloaded())
        // A failed download leaves no file behind.
        assertFalse(FileStorage.getFile(app, "A1p3.jpg").exists())
        // Below 100%, the progress bar stays and the slider stays hidden.
        assertEquals(View.VISIBLE, a.view(R.id.progressBar_constraint).visibility)
        assertEquals(View.INVISIBLE, a.view(R.id.imageview_slider_recyclerView).visibility)
    }
}
