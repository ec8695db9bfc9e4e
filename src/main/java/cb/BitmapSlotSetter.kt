/*
 * Caches bitmaps on two levels: a memory LRU keyed by string, and one PNG file per key in the disk
 * folder. Bitmaps move to disk when they are evicted, flushed or closed, and
 * getBitmapFromDiskCache moves them back into memory. Reads check memory first, so a key held in
 * both places returns the memory copy.
 */
package cb

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.io.FileOutputStream

/**
 * The viewer's image cache: bitmaps are kept in memory, and a disk folder under the builder's
 * unique name holds the ones written out, one "<key>.png" file per key. The methods are called
 * from the main thread and from background tasks, so each one is synchronized.
 */
class BitmapSlotSetter(builder: Builder) {

    /**
     * Holds the context, the folder name and the number of bitmaps kept in memory.
     */
    class Builder(internal val context: Context, internal val uniqueName: String) {
        /**
         * LruCache counts entries, one per bitmap, and reads this value once when the cache is
         * built, so setCacheSize only has an effect before the BitmapSlotSetter is made.
         */
        internal var memoryCacheSize = 20

        /** Sets how many bitmaps are kept in memory. */
        fun setCacheSize(size: Int) {
            memoryCacheSize = size
        }
    }

    private val diskCacheDir = File(builder.context.cacheDir, builder.uniqueName)

    // An entry evicted for space is written to disk first, so it can still be read back.
    private val memoryCache = object : LruCache<String, Bitmap>(builder.memoryCacheSize) {
        // entryRemoved also runs for remove and for a put over an existing key, with evicted
        // false; those bitmaps are not written.
        override fun entryRemoved(evicted: Boolean, key: String, oldValue: Bitmap, newValue: Bitmap?) {
            if (evicted) {
                writeToDisk(key, oldValue)
            }
        }
    }

    /** Puts the bitmap in memory under the key; a null bitmap is ignored. */
    @Synchronized
    fun addBitmapToCache(key: String, bitmap: Bitmap?) {
        if (bitmap != null) {
            memoryCache.put(key, bitmap)
        }
    }

    /** Removes the key from memory and deletes its disk file. */
    @Synchronized
    fun removeBitmapFromCache(key: String) {
        memoryCache.remove(key)
        diskFile(key).delete()
    }

    /**
     * Returns the bitmap from memory, else from the disk folder (and keeps it in memory again).
     * Throws IllegalStateException when the key is in neither.
     */
    @Synchronized
    fun getBitmapFromDiskCache(key: String): Bitmap {
        memoryCache.get(key)?.let { return it }
        val file = diskFile(key)
        // A file that does not decode ends in the exception, just like a missing one.
        val bitmap = (if (file.exists()) BitmapFactory.decodeFile(file.absolutePath) else null)
            ?: throw IllegalStateException("No cached bitmap for $key")
        // Putting the bitmap back may evict the oldest entry, which is then written to disk.
        memoryCache.put(key, bitmap)
        return bitmap
    }

    /** Clear: empties memory and deletes every file of the disk folder. */
    @Synchronized
    fun clearCache() {
        removeAllFromMemory()
        // listFiles gives null when the folder does not exist, and then nothing is deleted.
        diskCacheDir.listFiles()?.forEach { it.delete() }
    }

    /** Init: creates the disk folder. */
    @Synchronized
    fun initDiskCache() {
        diskCacheDir.mkdirs()
    }

    /** Flush: writes every bitmap in memory to the disk folder. */
    @Synchronized
    fun flush() {
        // snapshot is a copy, so this loop does not change the cache's order.
        for ((key, bitmap) in memoryCache.snapshot()) {
            writeToDisk(key, bitmap)
        }
    }

    /** Close: flushes, then empties memory; the disk folder keeps the bitmaps. */
    @Synchronized
    fun close() {
        flush()
        removeAllFromMemory()
    }

    // remove() reports evicted = false, so nothing is written to disk here.
    private fun removeAllFromMemory() {
        for (key in memoryCache.snapshot().keys) {
            memoryCache.remove(key)
        }
    }

    /**
     * The key is the file name, so key A1p1 is stored as A1p1.png.
     */
    private fun diskFile(key: String): File = File(diskCacheDir, "$key.png")

    private fun writeToDisk(key: String, bitmap: Bitmap) {
        // The folder is made here too, since the init task may not have run yet.
        diskCacheDir.mkdirs()
        FileOutputStream(diskFile(key)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
