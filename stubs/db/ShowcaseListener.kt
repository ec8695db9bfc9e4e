// Stand-in for the showcase tour library (not served): the callbacks of one showcase step.
package db

/**
 * Taps on a shown step. Every callback does nothing unless overridden.
 */
interface ShowcaseListener {
    /** The highlighted target was tapped; the step is dismissed after this. */
    fun onTargetClick(showcase: Showcase) {}

    /** The close button was tapped; the step is dismissed after this. */
    fun onCloseClick(showcase: Showcase) {}

    /** The bubble was tapped; the step stays. */
    fun onBubbleClick(showcase: Showcase) {}

    /** The dimmed background was tapped; the step stays. */
    fun onBackgroundClick(showcase: Showcase) {}
}
