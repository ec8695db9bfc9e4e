/*
 * Reads a file's whole text into memory in one call.
 */
package files

import java.io.File

object FileUtils {

    /**
     * The whole text of the file, read as UTF-8.
     */
    fun readText(file: File): String {
        return file.readText()
    }
}
