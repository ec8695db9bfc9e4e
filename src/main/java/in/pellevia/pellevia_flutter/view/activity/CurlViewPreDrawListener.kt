/*
 * Opens ImageFragment once the curl view has been measured, passing the view's measured width and
 * height as arguments. It runs at pre-draw because the measured sizes are only valid after layout.
 * It removes itself first so it fires a single time, and returning true lets the frame draw.
 */
package `in`.pellevia.pellevia_flutter.view.activity

import android.os.Bundle
import android.view.ViewTreeObserver
import `in`.pellevia.pellevia_flutter.R
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView
import fragments.ImageFragment
import za.AppLogger

class CurlViewPreDrawListener(
    private val activity: CurlActivity
) : ViewTreeObserver.OnPreDrawListener{
    override fun onPreDraw(): Boolean {
        // Without this removal, the fragment would be shown again on every later frame.
        activity.findViewById<CurlView>(R.id.curl_view).viewTreeObserver.removeOnPreDrawListener( this)
        val height=activity.findViewById<CurlView>(R.id.curl_view).measuredHeight
        val width=activity.findViewById<CurlView>(R.id.curl_view).measuredWidth
        AppLogger.log("ViewEventAlbumsAdapter :","inside bind onGlobalLayout "+width+" : "+ height)

        val fragment = ImageFragment()
        val args = Bundle()
        args.putInt("width",width)
        args.putInt("height",height)
        args.putInt("typeOfScreen",1)
        fragment.arguments = args
        fragment.show(activity.supportFragmentManager,"image")

        return true
    }
}
