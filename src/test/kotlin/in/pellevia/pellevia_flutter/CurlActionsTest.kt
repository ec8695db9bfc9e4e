/*
 * Opens the viewer through AppTest for each action and checks the effects through Robolectric
 * shadows. It looks at player states, started intents, dialogs, toasts, tour views in the content
 * frame, stored files, image rows and the server's request log. Helpers read back what the tests
 * compare, such as the fab5 icon, the music-stopped preference, the current tour step's texts and
 * the chooser's inner intent. Most tests store every page beforehand, so no page download is
 * needed.
 */
package `in`.pellevia.pellevia_flutter

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import `in`.pellevia.pellevia_flutter.view.activity.CurlActivity
import oa.AppConstants
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import ra.AlbumRepository
import va.ImageInfo
import va.ImageList
import za.FileStorage
import za.PrefsStore
import java.io.ByteArrayOutputStream
import java.io.File

/** The viewer's actions: music, help tour, share, studio logo, back/result and server responses. */
class CurlActionsTest : AppTest() {

    /**
     * A getter, so each use builds three fresh grey JPEGs under the names album() stores,
     * "A1p1.jpg" to "A1p3.jpg".
     */
    private val pages get() = (1..3).associate { "A1p$it.jpg" to photo(Color.GRAY) }

    /**
     * A 40×40 one-colour PNG, used as the logo; logoPixel samples it at (20, 20).
     */
    private fun png(color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** The media players the viewer creates. */
    private fun players() = mutableListOf<MediaPlayer>().also { list ->
        ShadowMediaPlayer.setCreateListener { player, _ -> list.add(player) }
    }

    /**
     * The resource the fab5 drawable was made from, which tells the playing icon from the stopped
     * one.
     */
    private fun icon(viewer: CurlActivity) = shadowOf(viewer.findViewById<ImageView>(R.id.fab5).drawable).createdFromResId

    private fun musicStopped() = PrefsStore.get(app, AppConstants.musicStoppedKey, false)

    /** The texts under a view, in order (a tour step: its title first). */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The activity's content frame; the tour tests compare its child count before, during and
     * after the tour.
     */
    private fun content(viewer: CurlActivity) = viewer.findViewById<ViewGroup>(android.R.id.content)
    /**
     * Its last child, which the tour tests take as the current step.
     */
    private fun step(viewer: CurlActivity) = content(viewer).let { it.getChildAt(it.childCount - 1) as ViewGroup }

    /**
     * Pops the next started activity, checks that it is a chooser and returns the intent it wraps.
     */
    private fun sendIntent(viewer: CurlActivity): Intent {
        val chooser = shadowOf(viewer).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /**
     * The music "song" is not stored, so the viewer fetches "/song" from the served map and saves
     * it as "song.mp3"; the looper runs until the single player plays.
     */
    @Test
    fun albumMusicIsDownloadedPlaysAndFab5StopsAndRestartsIt() {
        val players = players()
        val song = File("src/main/assets/default_music.mp3").readBytes()
        album(music = "song", stored = pages)
        val controller = openViewer(serve(mapOf("song" to song)), 1)
        runLooper(5) { players.singleOrNull()?.isPlaying == true }
        val viewer = controller.get()
        val player = players.single()
        // Comparing as a set lets "/song" be asked for more than once, but no other path may
        // appear.
        assertEquals(setOf("/song"), requests.toSet())
        assertArrayEquals(song, FileStorage.getFile(app, "song.mp3").readBytes())
        assertTrue(player.isPlaying)
        assertEquals(R.drawable.ic_music_note_black_24dp, icon(viewer))

        val fab5 = viewer.findViewById<View>(R.id.fab5)
        // The first tap pauses the player, shows the stop icon and saves the stopped flag; the
        // second tap undoes all three.
        fab5.performClick()
        assertEquals(R.drawable.ic_music_stop_note_black_24dp, icon(viewer))
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).state)
        assertTrue(musicStopped())
        fab5.performClick()
        assertEquals(R.drawable.ic_music_note_black_24dp, icon(viewer))
        assertTrue(player.isPlaying)
        assertEquals(false, musicStopped())
    }

    @Test
    fun musicPausesWithTheActivityAndPlaysAgainOnResume() {
        val players = players()
        album(music = "song", stored = pages)
        // The music file is stored beforehand, so no server is needed; the media info from
        // setUpHost lets these bytes play.
        FileStorage.saveFile(app, "song.mp3", ByteArray(64))
        val controller = openViewer()
        val viewer = controller.get()
        val player = players.single()
        assertTrue(player.isPlaying)

        // Pausing the activity pauses the player and shows the stop icon; resume brings both back.
        controller.pause()
        assertEquals(R.drawable.ic_music_stop_note_black_24dp, icon(viewer))
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).state)
        controller.resume()
        assertEquals(R.drawable.ic_music_note_black_24dp, icon(viewer))
        assertTrue(player.isPlaying)

        // Music the user stopped stays stopped across pause and resume; one tap plays it again.
        viewer.findViewById<View>(R.id.fab5).performClick()
        controller.pause().resume()
        assertEquals(R.drawable.ic_music_stop_note_black_24dp, icon(viewer))
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).state)
        viewer.findViewById<View>(R.id.fab5).performClick()
        assertTrue(player.isPlaying)
    }

    @Test
    fun fab6ShowsTheLandscapeTourStepByStepUpToTheShareStep() {
        // An 800 by 480 dp landscape screen is set before the viewer is built.
        RuntimeEnvironment.setQualifiers("w800dp-h480dp-land")
        album(stored = pages)
        val viewer = openViewer().get()
        fun bubble() = step(viewer).let { it.getChildAt(it.childCount - 1) }
        // Taps the one view in the step whose content description is "Close"; single fails when
        // there is none or more than one.
        fun close() = ArrayList<View>().also {
            step(viewer).findViewsWithText(it, "Close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        }.single().performClick()
        val before = content(viewer).childCount
        // fab6 adds one view to the content frame: the first step, with the move-left title.
        viewer.findViewById<View>(R.id.fab6).performClick()
        assertEquals(before + 1, content(viewer).childCount)
        assertEquals(viewer.getString(R.string.move_left_album_view_page_title), texts(step(viewer))[0])

        // Tapping the highlighted target moves on; a tap on this step's bubble does not.
        step(viewer).getChildAt(0).performClick()
        assertEquals(viewer.getString(R.string.move_right_album_view_page_title), texts(step(viewer))[0])
        bubble().performClick()
        assertEquals(viewer.getString(R.string.move_right_album_view_page_title), texts(step(viewer))[0])
        // Five Close taps walk through the middle steps up to the last one.
        repeat(5) { close() }

        // The last step, share, is dismissed by a tap on its bubble, and the tour ends.
        assertEquals(viewer.getString(R.string.share_event_title), texts(step(viewer))[0])
        bubble().performClick()
        assertEquals(before, content(viewer).childCount)
    }

    @Test
    fun portraitTourStartsWithThePhotosStepAndABackgroundTapEndsIt() {
        // With the taller-than-wide size 800x1200 and no landscape screen, the tour opens on the
        // photo slider step.
        album(size = "800x1200", stored = pages)
        val viewer = openViewer().get()
        val before = content(viewer).childCount
        viewer.findViewById<View>(R.id.fab6).performClick()
        assertEquals(viewer.getString(R.string.show_image_view_slider_title), texts(step(viewer))[0])
        // A tap on the step container itself removes the whole tour at once.
        step(viewer).performClick()
        assertEquals(before, content(viewer).childCount)
    }

    @Test
    fun fab7SharesTheCurrentPagesFile() {
        album(stored = pages)
        val viewer = openViewer().get()
        // With event type 1, fab7 shares the first page's stored file as a content URI of the
        // app's FileProvider.
        viewer.findViewById<View>(R.id.fab7).performClick()
        val uri = sendIntent(viewer).getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals(app.packageName + ".fileprovider", uri.authority)
        assertTrue(uri.path, uri.path!!.endsWith("/app_flutter/A1p1.jpg"))
    }

    @Test
    fun fab7SharesTheAppInMenuModes2And6() {
        album(eventType = 2, stored = pages)
        for (mode in listOf(2, 6)) {
            // Each round rewrites the event type in the database before a new viewer opens, so
            // both modes are tried on the same album.
            AlbumRepository.getInstance(app).writableDatabase.execSQL("UPDATE events SET type = $mode")
            val viewer = openViewer().get()
            viewer.findViewById<View>(R.id.fab7).performClick()
            val send = sendIntent(viewer)
            assertEquals("text/plain", send.type)
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=" + app.packageName))
            // A shared app link carries text but no stream.
            assertNull(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        }
    }

    /**
     * Asserts that the logo is visible on a white background, then returns the pixel at the middle
     * of its bitmap.
     */
    private fun logoPixel(viewer: CurlActivity): Int {
        val logo = viewer.findViewById<ImageView>(R.id.activity_curl_studioLogo_imageView)
        assertEquals(View.VISIBLE, logo.visibility)
        assertEquals(Color.WHITE, (logo.background as ColorDrawable).color)
        return (logo.drawable as BitmapDrawable).bitmap.getPixel(20, 20)
    }

    @Test
    fun storedStudioLogoIsShownOnItsBackgroundColour() {
        album(logo = true, stored = pages)
        FileStorage.saveFile(app, "logo.png", png(Color.RED))
        assertEquals(Color.RED, logoPixel(openViewer().get()))
    }

    @Test
    fun missingStudioLogoIsDownloadedStoredAndShown() {
        album(logo = true, stored = pages)
        val base = serve(mapOf("logo" to png(Color.BLUE)))
        val controller = openViewer(base, 1)
        // The logo is not stored, so the viewer fetches "logo" and saves it as "logo.png". The
        // looper runs until both the file and a request exist, then for one more second so the
        // bitmap can reach the view.
        runLooper(5) { FileStorage.getFile(app, "logo.png").exists() && requests.isNotEmpty() }
        runLooper(1)
        assertEquals(setOf("/logo"), requests.toSet())
        assertEquals(Color.BLUE, logoPixel(controller.get()))
    }

    @Test
    fun backArrowAndBackKeyFinishTheViewerAndReleaseThePlayer() {
        album(stored = pages)
        val arrow = openViewer().get()
        arrow.findViewById<View>(R.id.back_arrow_fab).performClick()
        assertTrue(arrow.isFinishing)

        // The listener is set only now, so players holds just the second viewer's player.
        val players = players()
        val viewer = openViewer().get()
        viewer.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        viewer.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(viewer.isFinishing)
        // END means the player was released, not only stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
    }

    @Test
    fun resultOkReopensTheViewerWithItsExtrasOrClosesWhenNoImagesAreLeft() {
        album(stored = pages)
        val viewer = openViewer().get()
        // RESULT_OK for request 1 starts a new CurlActivity with the album's extras and finishes
        // this one.
        shadowOf(viewer).callOnActivityResult(1, Activity.RESULT_OK, null)
        val restart = shadowOf(viewer).nextStartedActivity
        assertEquals(CurlActivity::class.java.name, restart.component!!.className)
        assertEquals("A1", restart.getStringExtra("albumCode"))
        assertEquals("1200x800", restart.getStringExtra("albumSize"))
        // The 1200x800 size yields "Landscape", and the empty music column an empty musicFileName.
        assertEquals("Landscape", restart.getStringExtra("orientation"))
        assertEquals(1, restart.getIntExtra("eventType", 0))
        assertEquals("E1", restart.getStringExtra("eventCode"))
        assertEquals("", restart.getStringExtra("musicFileName"))
        assertTrue(viewer.isFinishing)

        // With every image row gone, the same result only finishes the viewer and toasts that no
        // images are left.
        AlbumRepository.getInstance(app).writableDatabase.execSQL("DELETE FROM images")
        val empty = openViewer().get()
        // Earlier toasts are cleared so that only the one from the result is checked.
        ShadowToast.reset()
        shadowOf(empty).callOnActivityResult(1, Activity.RESULT_OK, null)
        assertNull(shadowOf(empty).nextStartedActivity)
        assertTrue(empty.isFinishing)
        assertEquals(app.getString(R.string.no_images_available_in_album), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun albumResponseIsSavedAndRestartsTheContentOrShowsTheErrorDialog() {
        album(stored = pages)
        val viewer = openViewer().get()
        // A reply whose images list is empty brings up the unable-to-download dialog.
        viewer.onResponse(1, mapOf("album" to mapOf("album_code" to "A1"), "images" to emptyList<Any>()))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.unable_to_download_album),
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        dialog.dismiss()

        // p4 is stored beforehand, so after the four-image reply no image is left to download.
        FileStorage.saveFile(app, "A1p4.jpg", photo(Color.GRAY))
        val images = (1..4).joinToString(",") {
            """{"id":$it,"image_name":"p$it","extension":".jpg","type":1,"page_number":$it}"""
        }
        val json = """{"album":{"album_code":"A1","event_code":"E1","type":1,"size":"1200x800","music":"",""" +
            """"paper_count":3},"event":{"event_code":"E1","type":1},"images":[$images]}"""
        // Gson turns the JSON into a Map as a server reply would, so its numbers arrive as
        // doubles.
        viewer.onResponse(1, Gson().fromJson(json, Map::class.java))
        // The reply is written to the database and storage: four images, all downloaded, the album
        // JSON saved as "A1.json" and the viewer's image map keyed "1" to "4".
        assertEquals(4, AlbumRepository.getInstance(app).getImageCount("A1"))
        assertTrue(AlbumRepository.getInstance(app).isOriginalsDownloaded("A1"))
        assertTrue(FileStorage.getFile(app, "A1.json").readText().contains("\"p4\""))
        assertEquals(listOf("1", "2", "3", "4"), viewer.getAlbumImagesMap().keys.toList())
    }

    @Test
    fun fileStatusThreeDeletesTheImageAndStatusTwoAsksTheServerAgain() {
        album(stored = pages)
        // The served file_details reply gives image 2 the status 3.
        val reply = """{"code":3,"images":[{"id":2,"name":"A1p2.jpg","status":3}]}"""
        val viewer = openViewer(serve(mapOf("file_details" to reply.toByteArray()))).get()
        fun ids() = AlbumRepository.getInstance(app).readableDatabase.rawQuery("SELECT id FROM images ORDER BY id", null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList() }

        // Status 3 deletes image 3 at once, status 4 leaves image 1 as it is, and status 2 keeps
        // image 2 but asks the server about it.
        viewer.onResponse(3, ImageList(listOf(ImageInfo(2, "A1p2.jpg", 2), ImageInfo(3, "A1p3.jpg", 3), ImageInfo(1, "A1p1.jpg", 4))))
        assertEquals(listOf(1, 2), ids())
        // The served status 3 for image 2 then removes it as well.
        runLooper(5) { ids() == listOf(1) }
        assertEquals(listOf(1), ids())
        // single also proves that exactly one request reached the server; its query holds type=5
        // and file_id=2.
        val asked = requests.single()
        assertTrue(asked, asked.startsWith("/file_details?") && "type=5" in asked && "file_id=2" in asked)
    }
}
