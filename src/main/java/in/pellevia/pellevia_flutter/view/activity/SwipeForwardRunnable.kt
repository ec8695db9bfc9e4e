/*
 * Simulates a rightward drag on the activity's curl view. Each run dispatches ACTION_MOVE at
 * position[0], advances it 10 px, and reposts itself after 2 ms while position[0] stays below
 * limit. The final run sends ACTION_UP and makes fab4 clickable again. The shared IntArray carries
 * the x value from one run to the next.
 */
package `in`.pellevia.pellevia_flutter.view.activity

import android.os.Handler
import android.view.MotionEvent
import com.google.android.material.floatingactionbutton.FloatingActionButton
import `in`.pellevia.pellevia_flutter.R

class SwipeForwardRunnable(
    private val downTime:Long,
    private val eventTime:Long,
    private val position: IntArray,
    private val y:Int,
    private val activity: CurlActivity,
    private val limit:Int,
    private val handler: Handler
) : Runnable {

    override fun run() {
        /*
        dispatches a simulated move to the curl view, advancing 10 px every 2 ms
        until the limit is reached, then releases the touch.
         */
        val fakeTouchEvent=MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, position[0].toFloat(), y.toFloat(), 0)
         activity.curl.dispatchTouchEvent(fakeTouchEvent)
         fakeTouchEvent.recycle()

        position[0] += 10
            // The strict test puts ACTION_UP at or past limit. Example: a start of 100 and a limit
            // of 125 give moves at 100, 110 and 120, followed by ACTION_UP at 130.
            if (position[0] < limit) {
                handler.postDelayed(this, 2)

            } else {
                val actionUp = MotionEvent.obtain(
                    downTime, eventTime,
                    MotionEvent.ACTION_UP, position[0].toFloat(), y.toFloat(), 0
                )
                    activity.curl.dispatchTouchEvent(actionUp)
                    // Recycled right after dispatch, so the event must not be reused afterwards.
                    actionUp.recycle()
                activity.findViewById<FloatingActionButton>(R.id.fab4).isClickable = true
            }

    }
}
