// Stand-in for the showcase tour library (not served): a tour of showcase steps.
package db

/**
 * Shows its steps one after another: dismissing a step shows the next one, finishing the
 * sequence from any step shows no more.
 */
class ShowcaseSequence {
    private val showcases = mutableListOf<ShowcaseBuilder>()
    private var next = 0

    /** Appends the steps in order. */
    fun addShowcases(showcases: List<ShowcaseBuilder>): ShowcaseSequence {
        this.showcases.addAll(showcases)
        return this
    }

    /** Shows the first step; the rest follow as each one is dismissed. */
    fun show() {
        next = 0
        showNext()
    }

    private fun showNext() {
        if (next >= showcases.size) return
        val builder = showcases[next++]
        builder.show(onDismissed = { showNext() }, onFinished = { next = showcases.size })
    }
}
