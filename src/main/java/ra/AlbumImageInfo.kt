/*
 * Plain read-only holders that AlbumRepository.getAlbumImages fills: an AlbumImageInfo carries a
 * type and a list of ImageFile, and each ImageFile wraps a FileInfo with a name and an extension.
 * Every value may be null and is only handed back by getters and toString.
 */
package ra

/**
 * One image of an album: its type (see [ImageTypes]) and its files.
 */
class AlbumImageInfo(private val imageType: Int?, private val fileList: List<ImageFile>?) {

    fun getImageType(): Int? = imageType

    fun getFiles(): List<ImageFile>? = fileList

    override fun toString(): String = "AlbumImageInfo(imageType=$imageType, files=$fileList)"
}

/**
 * One file of an image.
 */
class ImageFile(private val fileInfo: FileInfo?) {

    fun getFileInfo(): FileInfo? = fileInfo

    override fun toString(): String = "ImageFile(fileInfo=$fileInfo)"
}

/**
 * A file's name without extension, e.g. "A1p1", and its extension, e.g. ".jpg".
 */
class FileInfo(private val name: String?, private val extension: String?) {

    fun getName(): String? = name

    fun getExtension(): String? = extension

    override fun toString(): String = "FileInfo(name=$name, extension=$extension)"
}
