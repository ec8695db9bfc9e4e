/*
 * Starts SampleActivity with a JSON page list in the "key" extra and album "A1", then checks the
 * slot map it logs under the tag "map", the curl view's ratio and the album database. Each listed
 * page is a small text file in the cache, so the file's text decides which slot it takes.
 */
package `in`.pellevia.pellevia_flutter

import android.content.Intent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import `in`.pellevia.pellevia_flutter.view.SampleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

/** SampleActivity, started by intent with the Dart side's page list. */
class SampleActivityTest : AppTest() {

    /**
     * Writes each page to cacheDir/pages as index-text.txt and lists it in the JSON. open(1 to
     * "a") gives {"images":[{"index":1,"path":".../pages/1-a.txt"}]}.
     */
    private fun open(vararg images: Pair<Int, String>): SampleActivity {
        val dir = File(app.cacheDir, "pages").apply { mkdirs() }
        val key = images.joinToString(",", "{\"images\":[", "]}") { (index, text) ->
            val file = File(dir, "$index-$text.txt").apply { writeText(text) }
            "{\"index\":$index,\"path\":\"${file.absolutePath}\"}"
        }
        val intent = Intent(app, SampleActivity::class.java).putExtra("key", key).putExtra("albumId", "A1")
        return Robolectric.buildActivity(SampleActivity::class.java, intent).setup().get()
    }

    private fun ratio(activity: SampleActivity) =
        (activity.findViewById<View>(R.id.curl).layoutParams as ConstraintLayout.LayoutParams).dimensionRatio

    @Test
    fun slotMapRatioAndRepository() {
        RuntimeEnvironment.setQualifiers("w800dp-h480dp-land")
        val activity = open(1 to "left page", 1 to "cover", 2 to "photo album", 3 to "zzz")
        // A file whose text has an "a" takes slot 0, any other slot 1; the index's later file wins.
        val map = ShadowLog.getLogsForTag("map").last().msg
        // Index 1 has "left page" in slot 0 and "cover" in slot 1.
        assertTrue(map, map.contains("\"1\":[\"") && map.contains("1-left page.txt\",\"") && map.contains("1-cover.txt\"]"))
        // Index 2's "photo album" has an "a", so it takes slot 0 and leaves slot 1 empty. Index
        // 3's "zzz" takes slot 1.
        assertTrue(map, map.contains("2-photo album.txt\",\"\"]") && map.contains("\"3\":[\"\",\""))
        assertEquals("36:12", ratio(activity))
        assertTrue(app.getDatabasePath("album.db").exists())
    }

    @Test
    fun portraitSwapsTheRatio() {
        RuntimeEnvironment.setQualifiers("w480dp-h800dp-port")
        // Portrait reverses the landscape ratio.
        assertEquals("12:36", ratio(open(1 to "a")))
    }
}
