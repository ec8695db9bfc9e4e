/*
 * Holds an album image's type, base name and extension, which are read back through getters and
 * printed by toString.
 */
package jb

/**
 * One album image: its type (single or double page), its base name, e.g. "A1p1", and its
 * suffix (the extension), e.g. ".jpg". The halves of a double page are named base + "-a" / "-b"
 * + suffix.
 */
class AlbumImage(private val type: Int, private val name: String, private val ext: String) {

    fun getType(): Int = type

    fun getBaseName(): String = name

    fun getSuffix(): String = ext

    override fun toString(): String = "AlbumImage(type=$type, name=$name, ext=$ext)"
}
