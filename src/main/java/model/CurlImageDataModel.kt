package model

/**
 * The sample viewer's "key" extra: {"images":[{"index":1,"path":"..."}]}. The defaults give Gson
 * a no-argument constructor, so a missing "images" reads as an empty list.
 */
class CurlImageDataModel(val images: List<CurlImage> = emptyList()) {

    /**
     * One image: the sheet index it belongs to and its file path.
     */
    class CurlImage(val index: Int = 0, val path: String = "")
}
