package `in`.pellevia.pellevia_flutter.view.activity

import db.h_2
import db.k_2

/**
 * Callbacks a and b do nothing; c and d each make one call.
 */
class BubbleStepListenerM:k_2 {
    override fun a(bubbleShowCase: h_2) {

    }

    override fun b(bubbleShowCase: h_2) {

    }

    override fun c(bubbleShowCase: h_2) {
        bubbleShowCase.k()

    }

    override fun d(bubbleShowCase: h_2) {
        bubbleShowCase.j()

    }
}
