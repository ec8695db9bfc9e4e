package `in`.pellevia.pellevia_flutter.view.activity

import db.Showcase
import db.ShowcaseListener

/**
 * onTargetClick and onCloseClick do nothing; onBubbleClick and onBackgroundClick each make one call.
 */
class BubbleStepListenerS:ShowcaseListener {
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
