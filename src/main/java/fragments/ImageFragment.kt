/*
 * Builds the zoom dialog from two image names kept in preferences. Each bitmap is fetched through
 * the hosting activity when that activity is an AlbumListener. onCreate drops the title,
 * onCreateView fills both image views, and onStart, once the dialog's window exists, applies the
 * size passed in the arguments.
 */
package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import `in`.pellevia.pellevia_flutter.R
import ra.ImageTypes
import xa.AlbumListener
import za.PrefsStore

/**
 * The zoom dialog: shows the current page's two images side by side, at the size given in the
 * "width" and "height" arguments. A tap dismisses it.
 */
class ImageFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No title bar, so the images get the whole window.
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_image, container, false)
        // The viewer saves the current page's image names as the page turns.
        showImage(view.findViewById(R.id.image_first), PrefsStore.getString(requireContext(), "image_name_first"))
        showImage(view.findViewById(R.id.image_second), PrefsStore.getString(requireContext(), "image_name_second"))
        view.setOnClickListener { dismiss() }
        return view
    }

    override fun onStart() {
        super.onStart()
        // A missing bundle or key reads as 0, and any size that is not positive leaves the window
        // at the dialog's default layout.
        val width = arguments?.getInt("width") ?: 0
        val height = arguments?.getInt("height") ?: 0
        if (width > 0 && height > 0) {
            dialog?.window?.setLayout(width, height)
        }
    }

    /** Shows the cached image for the name; a missing name or image hides the view. */
    private fun showImage(imageView: ImageView, name: String?) {
        val bitmap = if (name.isNullOrEmpty()) null
        else (activity as? AlbumListener)?.loadImageBitmap(name, ImageTypes.getSinglePageType().toString())
        if (bitmap == null) {
            // The view is freshly inflated each time, so only the missing case needs a visibility
            // change.
            imageView.visibility = View.GONE
        } else {
            imageView.setImageBitmap(bitmap)
        }
    }
}
