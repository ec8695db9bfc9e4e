/*
 * Builds ACTION_SEND intents and always wraps them in a chooser started from the given activity.
 * The context supplies the label, the package name and the FileProvider authority.
 */
package za

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

/**
 * Opens the system share sheet for the app itself or for one album file.
 */
object ShareHelper {

    private const val STORE_URL = "https://play.google.com/store/apps/details?id="

    /**
     * Shares the app's label and its store link, built from the package name.
     */
    fun shareApp(activity: Activity, context: Context) {
        val label = context.applicationInfo.loadLabel(context.packageManager).toString()
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, label)
        // The text is the label, a newline, then the store address with the package name appended
        // as its id parameter.
        intent.putExtra(Intent.EXTRA_TEXT, label + "\n" + STORE_URL + context.packageName)
        activity.startActivity(Intent.createChooser(intent, label))
    }

    /**
     * Shares the file at [path] through the app's FileProvider ("<package>.fileprovider"), with
     * read access granted to the receiving app. The type comes from the file's extension, e.g.
     * "image/jpeg" for ".jpg"; an unknown extension is shared as any image type.
     */
    fun shareFile(activity: Activity, context: Context, fileName: String, path: String) {
        val file = File(path)
        // Extension case is folded first, so "A1p1.JPG" also maps to image/jpeg.
        val mimeType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(file.extension.lowercase()) ?: "image/*"
        // getUriForFile throws if the path lies outside the folders the provider is set up to
        // share.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = mimeType
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.putExtra(Intent.EXTRA_SUBJECT, fileName)
        // Without this flag the receiving app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(intent, fileName))
    }
}
