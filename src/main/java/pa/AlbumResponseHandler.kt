/*
 * Defines the Gson model of the server's album JSON and stores one response. parse turns the text
 * into an AlbumResponse, and save writes its album, event and image rows in one transaction, then
 * keeps the JSON text as a file. Fields take the JSON keys of the same name, and a missing key
 * reads as null, which ContentValues stores as SQL NULL.
 */
package pa

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import ra.AlbumRepository
import za.AppLogger
import java.io.File

/**
 * The album JSON that the server sends:
 * {"album": {...}, "event": {...}, "images": [{...}, ...]}.
 */
class AlbumResponse(val album: AlbumData?, val event: EventData?, val images: List<ImageData>?)

/**
 * Field names are the JSON keys as they stand, so renaming a field stops Gson from filling it.
 */
class AlbumData(
    val album_code: String?,
    val event_code: String?,
    val type: Int?,
    val size: String?,
    val music: String?,
    val paper_count: Int?
)

class EventData(val event_code: String?, val type: Int?)

class ImageData(
    val id: Int?,
    val image_name: String?,
    val extension: String?,
    val type: Int?,
    val page_number: Int?
)

/**
 * Reads the album JSON and stores it in the album database and the storage folder.
 */
object AlbumResponseHandler {

    private const val TAG = "AlbumResponseHandler"

    /**
     * The parsed response, or null when the JSON is malformed or not an object.
     */
    fun parse(json: String): AlbumResponse? {
        // JsonSyntaxException, which both parsers throw for bad text, is a JsonParseException, so
        // it is caught here too.
        return try {
            val element = JsonParser.parseString(json)
            // A top-level array, primitive or null, such as [], returns null here instead of
            // reaching Gson.
            if (!element.isJsonObject) {
                return null
            }
            Gson().fromJson(element, AlbumResponse::class.java)
        } catch (e: JsonParseException) {
            AppLogger.log(TAG, "malformed album JSON: ${e.message}")
            null
        }
    }

    /**
     * Writes the album, event and image rows (replacing rows with the same key) and keeps the
     * JSON as "<album_code>.json" in [storageDir]. An image counts as downloaded when its stored
     * file, album_code + image_name + extension, already exists in [storageDir]. JSON without an
     * album code is not saved.
     */
    fun save(json: String, repository: AlbumRepository, storageDir: File) {
        val response = parse(json)
        val album = response?.album
        val albumCode = album?.album_code
        // One check covers unparsable JSON, a missing album object and a missing album_code.
        if (albumCode == null) {
            AppLogger.log(TAG, "album JSON without album code, not saved")
            return
        }
        val db = repository.writableDatabase
        // Either all rows are stored or none: if an insert throws before setTransactionSuccessful,
        // endTransaction rolls everything back.
        db.beginTransaction()
        try {
            val albumValues = ContentValues()
            albumValues.put("album_code", albumCode)
            albumValues.put("event_code", album.event_code)
            albumValues.put("type", album.type)
            albumValues.put("size", album.size)
            albumValues.put("music", album.music)
            albumValues.put("paper_count", album.paper_count)
            // CONFLICT_REPLACE deletes the row that conflicts on a key and inserts the new one, so
            // saving the same album again updates it.
            db.insertWithOnConflict(AlbumRepository.TABLE_ALBUMS, null, albumValues, SQLiteDatabase.CONFLICT_REPLACE)

            val event = response.event
            // With no event object, existing event rows stay as they are.
            if (event != null) {
                val eventValues = ContentValues()
                eventValues.put("event_code", event.event_code)
                eventValues.put("type", event.type)
                db.insertWithOnConflict(AlbumRepository.TABLE_EVENTS, null, eventValues, SQLiteDatabase.CONFLICT_REPLACE)
            }

            // A missing images array writes no image rows; image rows from an earlier save are not
            // removed.
            for (image in response.images.orEmpty()) {
                // Album A1 with image_name p1 and extension .jpg gives A1p1.jpg.
                val storedName = albumCode + image.image_name + image.extension
                val imageValues = ContentValues()
                imageValues.put("id", image.id)
                imageValues.put("album_code", albumCode)
                imageValues.put("image_name", image.image_name)
                imageValues.put("extension", image.extension)
                imageValues.put("type", image.type)
                imageValues.put("page_number", image.page_number)
                // Checked at save time only; a file stored later leaves the row at 0.
                imageValues.put("downloaded", if (File(storageDir, storedName).exists()) 1 else 0)
                db.insertWithOnConflict(AlbumRepository.TABLE_IMAGES, null, imageValues, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Written after the commit, so A1.json appears only once the rows are stored; a failure
        // here throws with the rows already kept.
        File(storageDir, "$albumCode.json").writeText(json)
    }
}
