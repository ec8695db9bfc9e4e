package imageloader

import ya.ImageLoadListener

/**
 * One image to download: the file name on the album server, how many tries it gets, its image
 * type, the listener told when it is ready and the task that loads it.
 */
class ImageRequest(
    val name: String,
    val attempts: Int,
    val type: Int,
    val listener: ImageLoadListener,
    val task: ImageLoadTask
)
