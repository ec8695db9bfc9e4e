package xa

/**
 * Listener type of the viewer; it has no callbacks.
 */
interface ViewerListener
