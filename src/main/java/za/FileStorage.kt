/*
 * Resolves every app file by name in one folder under the app's data directory, and reads or
 * writes whole files there as bytes. Each call goes through getStorageDir, so any lookup, read or
 * write first creates the folder when it is missing.
 */
package za

import android.content.Context
import java.io.File

/**
 * The app's storage folder, dataDir/app_flutter, where Flutter keeps the app's files (album
 * images, music, logo and album JSON).
 */
object FileStorage {

    /**
     * The folder is created when it does not exist yet.
     */
    fun getStorageDir(context: Context): File {
        val dir = File(context.applicationInfo.dataDir, "app_flutter")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * The file of that name in the storage folder, whether it exists or not.
     */
    fun getFile(context: Context, name: String): File {
        return File(getStorageDir(context), name)
    }

    /**
     * Writes the bytes to the named file, replacing any earlier content.
     */
    fun saveFile(context: Context, name: String, data: ByteArray) {
        // Creates the file when it is missing; getStorageDir has already made the parent folder.
        getFile(context, name).writeBytes(data)
    }

    /**
     * The bytes of the named file, or null when it does not exist.
     */
    fun readFile(context: Context, name: String): ByteArray? {
        val file = getFile(context, name)
        // The whole file is read into memory at once.
        return if (file.exists()) file.readBytes() else null
    }
}
