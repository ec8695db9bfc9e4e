package ra

/**
 * One page of an album with its images.
 */
class AlbumPage(val pageNumber: Int?, val images: List<PageImage>?)

/**
 * One image of a page.
 */
class PageImage(val image: PageImageFile?)

/**
 * The image's album code and its name with extension, e.g. "A1" and "p1.jpg"; joined they give
 * the stored file name "A1p1.jpg".
 */
class PageImageFile(val albumCode: String?, val imageName: String?)
