// Stand-in for the showcase tour library (not served): the settings of one showcase step.
package db

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View

/**
 * Collects one step's texts, colours, icons, target and listener; show() puts it on screen.
 */
class ShowcaseBuilder(internal val activity: Activity) {
    internal var title = ""
    internal var description = ""
    internal var direction: Showcase.ShowcaseDirection? = null
    internal var circleColor = Color.DKGRAY
    internal var icon: Drawable? = null
    internal var failureIcon: Drawable? = null
    internal var textColor = Color.WHITE
    internal var target: View? = null
    internal var listener: ShowcaseListener? = null

    fun setTitle(title: String): ShowcaseBuilder = apply { this.title = title }

    fun setDescription(description: String): ShowcaseBuilder = apply { this.description = description }

    /** LEFT puts the bubble left of the target, RIGHT right of it; unset: the side with more room. */
    fun setDirection(direction: Showcase.ShowcaseDirection): ShowcaseBuilder = apply { this.direction = direction }

    /** Background colour of the bubble. */
    fun setCircleColor(color: Int): ShowcaseBuilder = apply { circleColor = color }

    fun setIcon(icon: Drawable): ShowcaseBuilder = apply { this.icon = icon }

    /** Icon shown instead when the target is not laid out or not shown. */
    fun setFailureIcon(icon: Drawable): ShowcaseBuilder = apply { failureIcon = icon }

    /** Colour of the title, the description and the close button. */
    fun setTextColor(color: Int): ShowcaseBuilder = apply { textColor = color }

    fun setTarget(target: View): ShowcaseBuilder = apply { this.target = target }

    fun setListener(listener: ShowcaseListener): ShowcaseBuilder = apply { this.listener = listener }

    /**
     * Adds the step's overlay to the activity's content view. onDismissed runs after dismiss(),
     * onFinished after finishSequence().
     */
    fun show(onDismissed: () -> Unit = {}, onFinished: () -> Unit = {}): Showcase {
        val showcase = Showcase(this, onDismissed, onFinished)
        showcase.show()
        return showcase
    }
}
