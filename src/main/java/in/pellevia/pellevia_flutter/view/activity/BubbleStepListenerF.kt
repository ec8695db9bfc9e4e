package `in`.pellevia.pellevia_flutter.view.activity

import db.h_2
import db.k_2

/**
 * Only callbacks c and d act, each with one call on bubbleShowCase.
 */
class BubbleStepListenerF:k_2 {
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
