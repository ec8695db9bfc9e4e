/*
 * Simulates a leftward drag on the activity's curl view. Each run sends ACTION_MOVE at
 * position[0], moves it 10 px left, and reposts itself after 2 ms while position[0] stays above
 * limit. It then sends ACTION_UP and makes fab3 clickable again. Because position is an array, the
 * moving x value persists from one run to the next.
 */
package `in`.pellevia.pellevia_flutter.view.activity

import android.os.Handler
import android.view.MotionEvent
import com.google.android.material.floatingactionbutton.FloatingActionButton
import `in`.pellevia.pellevia_flutter.R
import za.AppLogger

class SwipeBackwardRunnable(
    private val downTime:Long,
    private val eventTime:Long,
    private val position: IntArray,
    private val y:Int,
    private val activity: CurlActivity,
    private val limit:Int,
    private val handler: Handler
) : Runnable {

    override fun run() {
        // Every event reuses the same downTime and eventTime, with y fixed and metaState 0.
        val fakeTouchEvent=MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, position[0].toFloat(), y.toFloat(), 0)
        activity.curl.dispatchTouchEvent(fakeTouchEvent)
        // The event returns to the pool here and must not be touched afterwards.
        fakeTouchEvent.recycle()
        position[0] -= 10

        // Example: a start of 500 and a limit of 470 give moves at 500, 490 and 480, followed by
        // ACTION_UP at 470.
        if (position[0]>limit) {
            handler.postDelayed(this, 2)
            AppLogger.log("inside if","inside")

        } else {
            AppLogger.log("inside else","else")
            val actionUp = MotionEvent.obtain(
                downTime, eventTime,
                MotionEvent.ACTION_UP, position[0].toFloat(), y.toFloat(), 0
            )
            activity.curl.dispatchTouchEvent(actionUp)
            actionUp.recycle()
            activity.findViewById<FloatingActionButton>(R.id.fab3).isClickable=true
        }
        AppLogger.log("delay mills","delay")

    }
}
