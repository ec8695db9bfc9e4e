/*
 * Handles the viewer's reads of the album database and the few writes it makes. getInstance hands
 * out one repository per process. List methods run a query, walk the cursor inside use and return
 * plain objects. Image queries all filter by album_code, order by page_number then id, and rebuild
 * stored names from album_code, image_name and extension in SQL. markDownloaded sets the
 * downloaded flag that getImageList, the counts and isOriginalsDownloaded read.
 */
package ra

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import za.FileStorage

/**
 * The album database, "album.db", shared with the Dart side that fills it. An image's stored
 * file name is album_code + image_name + extension, e.g. "A1" + "p1" + ".jpg" = "A1p1.jpg".
 * Cursors are returned open; the caller closes them.
 */
class AlbumRepository(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Falls back to the given context only when it has no application context; getAlbumPath
     * resolves files through it.
     */
    private val appContext: Context = context.applicationContext ?: context

    companion object {
        const val DATABASE_NAME = "album.db"
        const val DATABASE_VERSION = 1

        const val TABLE_ALBUMS = "albums"
        const val TABLE_EVENTS = "events"
        const val TABLE_IMAGES = "images"
        const val TABLE_STUDIO_LOGO = "studio_logo"

        /**
         * SQL expression of an image's stored file name.
         */
        private const val STORED_NAME = "album_code || image_name || extension"

        /**
         * Page order: by page number, then by id.
         */
        private const val PAGE_ORDER = "page_number, id"

        /**
         * A "-a" or "-b" before the extension (or at the end), as the viewer names the two
         * halves of a page.
         */
        private val HALF_SUFFIX = Regex("-[ab](?=\\.[^.]*$|$)")

        /**
         * Set by getInstance under the companion's lock, and null until its first call.
         */
        @Volatile
        private var instance: AlbumRepository? = null

        /**
         * The one repository of the process, on the application context. The first call opens
         * the database, creating its schema when it is new.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AlbumRepository {
            return instance ?: AlbumRepository(context.applicationContext ?: context).also {
                // The instance is stored only after writableDatabase has opened, so if opening
                // throws, instance stays null and the next call tries again.
                it.writableDatabase
                instance = it
            }
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // IF NOT EXISTS: tables that the Dart side has already made are kept.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS $TABLE_ALBUMS (album_code TEXT PRIMARY KEY, event_code TEXT, " +
                    "type INTEGER, size TEXT, music TEXT, paper_count INTEGER)"
        )
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_EVENTS (event_code TEXT PRIMARY KEY, type INTEGER)")
        // downloaded defaults to 0, so a row inserted without it counts as still to download in
        // getImageList and isOriginalsDownloaded.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS $TABLE_IMAGES (id INTEGER PRIMARY KEY, album_code TEXT, " +
                    "image_name TEXT, extension TEXT, type INTEGER, page_number INTEGER, " +
                    "downloaded INTEGER NOT NULL DEFAULT 0)"
        )
        // The logo table has no key and is read whole; hasLogo only asks whether it has any row.
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_STUDIO_LOGO (name TEXT, extension TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Version 1 is the only schema, so there is nothing to upgrade.
    }

    /**
     * Columns event_code, type, size of the album.
     */
    fun getAlbum(albumCode: String): Cursor {
        // An unknown code gives an open cursor with no rows, so callers check moveToFirst before
        // reading a column.
        return readableDatabase.query(
            TABLE_ALBUMS, arrayOf("event_code", "type", "size"),
            "album_code = ?", arrayOf(albumCode), null, null, null
        )
    }

    /**
     * Column music of the album.
     */
    fun getAlbumMusic(albumCode: String): Cursor {
        return readableDatabase.query(
            TABLE_ALBUMS, arrayOf("music"),
            "album_code = ?", arrayOf(albumCode), null, null, null
        )
    }

    /**
     * Column type of the event.
     */
    fun getEvent(eventCode: String): Cursor {
        return readableDatabase.query(
            TABLE_EVENTS, arrayOf("type"),
            "event_code = ?", arrayOf(eventCode), null, null, null
        )
    }

    /**
     * Columns name, extension of the studio logo.
     */
    fun getStudioLogoCursor(): Cursor {
        return readableDatabase.query(
            TABLE_STUDIO_LOGO, arrayOf("name", "extension"),
            null, null, null, null, null
        )
    }

    /**
     * One page per image of the album, in page order. Each page holds its one image, whose
     * imageName is image_name + extension, e.g. "p1.jpg".
     */
    fun getAlbumPages(albumCode: String): List<AlbumPage> {
        val pages = ArrayList<AlbumPage>()
        // Column 1 joins name and extension in SQL, e.g. "p1" || ".jpg" = "p1.jpg"; a NULL in
        // either part makes the joined value NULL.
        readableDatabase.rawQuery(
            "SELECT album_code, image_name || extension, page_number FROM $TABLE_IMAGES " +
                    "WHERE album_code = ? ORDER BY $PAGE_ORDER",
            arrayOf(albumCode)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // isNull is checked first so a missing page_number stays null instead of being
                // read as a number.
                val pageNumber = if (cursor.isNull(2)) null else cursor.getInt(2)
                val file = PageImageFile(cursor.getString(0), cursor.getString(1))
                // Every row becomes a page of its own holding a one-element list, so two rows with
                // the same page_number give two pages.
                pages.add(AlbumPage(pageNumber, listOf(PageImage(file))))
            }
        }
        return pages
    }

    /**
     * The album's images in page order, each with its type and one file named
     * album_code + image_name (e.g. "A1p1") with its extension (e.g. ".jpg").
     */
    fun getAlbumImages(albumCode: String): List<AlbumImageInfo> {
        val images = ArrayList<AlbumImageInfo>()
        // Unlike getAlbumPages, the code and the name are joined and the extension is left apart:
        // "A1" || "p1" = "A1p1", with ".jpg" in column 2.
        readableDatabase.rawQuery(
            "SELECT type, album_code || image_name, extension FROM $TABLE_IMAGES " +
                    "WHERE album_code = ? ORDER BY $PAGE_ORDER",
            arrayOf(albumCode)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val type = if (cursor.isNull(0)) null else cursor.getInt(0)
                val fileInfo = FileInfo(cursor.getString(1), cursor.getString(2))
                images.add(AlbumImageInfo(type, listOf(ImageFile(fileInfo))))
            }
        }
        return images
    }

    /**
     * Stored file names of the album's images not downloaded yet, in page order.
     */
    fun getImageList(albumCode: String): List<String> {
        val names = ArrayList<String>()
        // Rows with downloaded = 1 are left out, so names drop off as markDownloaded flags them;
        // with p2 of three pages downloaded, the list is "A1p1.jpg", "A1p3.jpg".
        readableDatabase.rawQuery(
            "SELECT $STORED_NAME FROM $TABLE_IMAGES " +
                    "WHERE album_code = ? AND downloaded = 0 ORDER BY $PAGE_ORDER",
            arrayOf(albumCode)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // A NULL stored name, from a NULL in any of its three parts, is skipped, so the
                // list can be shorter than the number of rows left to download.
                cursor.getString(0)?.let { names.add(it) }
            }
        }
        return names
    }

    fun getImageCount(albumCode: String): Int {
        // COUNT(*) takes every row of the album whatever its downloaded flag, and gives 0 for an
        // unknown code; the Long is narrowed to Int.
        return DatabaseUtils.longForQuery(
            readableDatabase,
            "SELECT COUNT(*) FROM $TABLE_IMAGES WHERE album_code = ?",
            arrayOf(albumCode)
        ).toInt()
    }

    fun getDownloadedImageCount(albumCode: String): Int {
        // Only the value 1, which markDownloaded writes, is counted.
        return DatabaseUtils.longForQuery(
            readableDatabase,
            "SELECT COUNT(*) FROM $TABLE_IMAGES WHERE album_code = ? AND downloaded = 1",
            arrayOf(albumCode)
        ).toInt()
    }

    fun hasImages(albumCode: String): Boolean {
        // True for any image row, downloaded or not.
        return getImageCount(albumCode) > 0
    }

    /**
     * True when at least one image of the album is downloaded.
     */
    fun hasLocalAlbum(albumCode: String): Boolean {
        return getDownloadedImageCount(albumCode) > 0
    }

    /**
     * True when the studio logo table has a row. The logo belongs to the studio, so the album
     * code is not used.
     */
    @Suppress("UNUSED_PARAMETER")
    fun hasLogo(albumCode: String): Boolean {
        return DatabaseUtils.queryNumEntries(readableDatabase, TABLE_STUDIO_LOGO) > 0
    }

    /**
     * True when no image of the album is left to download.
     */
    fun isOriginalsDownloaded(albumCode: String): Boolean {
        // An album with no image rows also counts 0 here and so reads as fully downloaded.
        return DatabaseUtils.longForQuery(
            readableDatabase,
            "SELECT COUNT(*) FROM $TABLE_IMAGES WHERE album_code = ? AND downloaded = 0",
            arrayOf(albumCode)
        ) == 0L
    }

    /**
     * Absolute path of the stored file. A half of a page, "A1p1-a.jpg" or "A1p1-b.jpg", maps to
     * the page's stored file "A1p1.jpg", unless a file of that exact name is stored.
     */
    fun getAlbumPath(fileName: String): String {
        // The exact name is tried first, so a stored "A1p1-a.jpg" is used over "A1p1.jpg".
        val file = FileStorage.getFile(appContext, fileName)
        if (file.exists()) {
            return file.absolutePath
        }
        // Otherwise the suffix is cut, so "A1p1-b.jpg" becomes "A1p1.jpg" while a name without it
        // is kept as it is. That path is returned even if no such file exists.
        return FileStorage.getFile(appContext, HALF_SUFFIX.replaceFirst(fileName, "")).absolutePath
    }

    /**
     * The album's paper_count, 0 when the album or the value is absent.
     */
    fun getAlbumPaperCount(albumCode: String): Int {
        // The return inside use still closes the cursor; only the first matching row is read.
        readableDatabase.query(
            TABLE_ALBUMS, arrayOf("paper_count"),
            "album_code = ?", arrayOf(albumCode), null, null, null
        ).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    fun deleteImage(id: Int) {
        // An id with no row deletes nothing, and the stored image file is left in place.
        writableDatabase.delete(TABLE_IMAGES, "id = ?", arrayOf(id.toString()))
    }

    /**
     * Marks the image whose stored file name is [fileName] as downloaded.
     */
    fun markDownloaded(fileName: String) {
        val values = ContentValues()
        values.put("downloaded", 1)
        // The WHERE clause rebuilds each row's stored name in SQL, so "A1p1.jpg" matches
        // album_code "A1", image_name "p1" and extension ".jpg". A name with no row updates
        // nothing, and several matching rows are all marked.
        writableDatabase.update(TABLE_IMAGES, values, "$STORED_NAME = ?", arrayOf(fileName))
    }
}
