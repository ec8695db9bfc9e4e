/*
 * Returns the type numbers used in the images table's type column.
 */
package ra

/**
 * Image types of the images table. A double page is a spread, split into "-a" and "-b" halves.
 */
object ImageTypes {

    fun getSinglePageType(): Int = 1

    fun getDoublePageType(): Int = 2
}
