/*
 * Starts each request's own ImageLoadTask with that request; an AsyncTask executes only once, so
 * every request needs a new task.
 */
package imageloader

/**
 * Starts image downloads: one loader per process, each request run by its own task.
 */
class ImageLoader private constructor() {

    /** Runs the request's task with the request. */
    fun load(request: ImageRequest) {
        request.task.execute(request)
    }

    companion object {
        private val instance = ImageLoader()

        /** Returns the process's loader. */
        fun getInstance(): ImageLoader? = instance
    }
}
