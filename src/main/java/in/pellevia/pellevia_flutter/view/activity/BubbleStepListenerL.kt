package `in`.pellevia.pellevia_flutter.view.activity

import db.Showcase
import db.ShowcaseListener

/**
 * Only onBubbleClick and onBackgroundClick act, each with one call on bubbleShowCase.
 */
class BubbleStepListenerL:ShowcaseListener {
    override fun onTargetClick(bubbleShowCase: Showcase) {

    }

    override fun onCloseClick(bubbleShowCase: Showcase) {

    }

    override fun onBubbleClick(bubbleShowCase: Showcase) {
        bubbleShowCase.dismiss()

    }

    override fun onBackgroundClick(bubbleShowCase: Showcase) {
        bubbleShowCase.finishSequence()

    }
}
