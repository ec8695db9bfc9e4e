// Stand-in for the showcase tour library (not served): one shown step, an overlay with a bubble
// beside its target.
package db

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Overlay on the activity's content view: a dimmed background, a frame over the target, and the
 * bubble with icon, title, description and a close button. Made by ShowcaseBuilder.show().
 */
class Showcase internal constructor(
    private val builder: ShowcaseBuilder,
    private val onDismissed: () -> Unit,
    private val onFinished: () -> Unit
) {
    enum class ShowcaseDirection { LEFT, RIGHT }

    private val activity = builder.activity
    private val content: ViewGroup = activity.findViewById(android.R.id.content)
    private val overlay = FrameLayout(activity)
    private var shown = false

    /** Removes this step; its sequence then shows the next step. Does nothing once removed. */
    fun dismiss() {
        if (remove()) onDismissed()
    }

    /** Removes this step and ends its sequence. Does nothing once removed. */
    fun finishSequence() {
        if (remove()) onFinished()
    }

    internal fun show() {
        val listener = builder.listener
        overlay.setBackgroundColor(Color.argb(160, 0, 0, 0))
        overlay.setOnClickListener { listener?.onBackgroundClick(this) }

        // The target's frame in the content view's coordinates, when it is laid out and shown.
        val target = builder.target
        val targetFound = target != null && target.isShown && target.width > 0 && target.height > 0
        val contentPos = IntArray(2)
        val targetPos = IntArray(2)
        content.getLocationInWindow(contentPos)
        target?.getLocationInWindow(targetPos)
        val left = targetPos[0] - contentPos[0]
        val top = targetPos[1] - contentPos[1]

        val bubble = buildBubble(if (targetFound) builder.icon else builder.failureIcon ?: builder.icon)
        bubble.setOnClickListener { listener?.onBubbleClick(this) }
        val bubbleWidth = if (content.width > 0) minOf(dp(280), content.width - 2 * dp(8)) else dp(280)

        if (targetFound) {
            val pad = dp(6)
            val highlight = View(activity)
            highlight.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.argb(60, 255, 255, 255))
                setStroke(dp(3), Color.WHITE)
            }
            highlight.setOnClickListener {
                listener?.onTargetClick(this)
                dismiss()
            }
            val frame = FrameLayout.LayoutParams(target!!.width + 2 * pad, target.height + 2 * pad)
            frame.leftMargin = left - pad
            frame.topMargin = top - pad
            overlay.addView(highlight, frame)

            // Beside the target on the chosen side, vertically centred on it, kept inside the
            // content view.
            val side = builder.direction ?: if (left >= content.width - (left + target.width)) {
                ShowcaseDirection.LEFT
            } else {
                ShowcaseDirection.RIGHT
            }
            bubble.measure(
                View.MeasureSpec.makeMeasureSpec(bubbleWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            val params = FrameLayout.LayoutParams(bubbleWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            val x = if (side == ShowcaseDirection.LEFT) left - pad - dp(8) - bubbleWidth else left + target.width + pad + dp(8)
            params.leftMargin = x.coerceIn(0, maxOf(0, content.width - bubbleWidth))
            val y = top + target.height / 2 - bubble.measuredHeight / 2
            params.topMargin = y.coerceIn(0, maxOf(0, content.height - bubble.measuredHeight))
            overlay.addView(bubble, params)
        } else {
            val params = FrameLayout.LayoutParams(bubbleWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            overlay.addView(bubble, params)
        }

        content.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        shown = true
    }

    // Icon, title and description side by side with the close button, on a rounded background in
    // the circle colour.
    private fun buildBubble(icon: Drawable?): LinearLayout {
        val bubble = LinearLayout(activity)
        bubble.orientation = LinearLayout.HORIZONTAL
        bubble.setPadding(dp(12), dp(12), dp(12), dp(12))
        bubble.background = GradientDrawable().apply {
            cornerRadius = dp(12).toFloat()
            setColor(builder.circleColor)
        }
        val iconView = ImageView(activity)
        iconView.setImageDrawable(icon)
        bubble.addView(iconView, LinearLayout.LayoutParams(dp(40), dp(40)))

        val texts = LinearLayout(activity)
        texts.orientation = LinearLayout.VERTICAL
        texts.setPadding(dp(12), 0, dp(8), 0)
        val title = TextView(activity)
        title.text = builder.title
        title.textSize = 18f
        title.setTextColor(builder.textColor)
        title.setTypeface(title.typeface, Typeface.BOLD)
        texts.addView(title)
        val description = TextView(activity)
        description.text = builder.description
        description.textSize = 14f
        description.setTextColor(builder.textColor)
        texts.addView(description)
        bubble.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        val close = TextView(activity)
        close.text = "\u00D7"
        close.textSize = 20f
        close.setTextColor(builder.textColor)
        close.contentDescription = "Close"
        close.setOnClickListener {
            builder.listener?.onCloseClick(this)
            dismiss()
        }
        bubble.addView(close)
        return bubble
    }

    private fun remove(): Boolean {
        if (!shown) return false
        shown = false
        content.removeView(overlay)
        return true
    }

    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()
}
