package va

/**
 * File details reply with code 3: the state of each image. The defaults give Gson a no-argument
 * constructor, so a reply without "images" reads as an empty list.
 */
class ImageList(val images: List<ImageInfo> = emptyList())

/**
 * One image's id, name and status.
 */
class ImageInfo(val id: Int = 0, val name: String = "", val status: Int = 0)
