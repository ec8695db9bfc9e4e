package `in`.pellevia.pellevia_flutter.view.activity

import android.graphics.Color
import androidx.appcompat.app.AppCompatActivity
import `in`.pellevia.pellevia_flutter.utils.curl.CurlView
import album.AlbumListener
import common.AppLogger
import common.PrefsStore
import curlpage.CurlPage
import imageload.ImageLoadListener
import settings.SettingsListener

/**
 * Activity that shows the album as curling pages, each index backed by one entry of
 * albumImagesMap.
 */
class CurlActivity : AppCompatActivity(), SettingsListener, ImageLoadListener, AlbumListener {

    // ── Inner Classes ──────────────────────────────────────────────────────────
    private inner class SizeChangeListener : CurlView.CurlSizeListener {
        /**
         * Picks the view mode and margins from the aspect ratio. A square view (width equal to
         * height) takes the portrait branch.
         */
        override fun onSizeChanged(width: Int, height: Int) {
            if (width > height) { // Landscape
                curl.setViewMode(2)
                curl.setMargins(0.0f, 0.0f, 0.0f, 0.0f)
            } else { // Portrait
                curl.setViewMode(1)
                // Portrait keeps a margin of 0.1 on every side; landscape uses none.
                curl.setMargins(0.1f, 0.1f, 0.1f, 0.1f)
            }
        }
    }

    /**
     * Supplies both sides of each curl page from albumImagesMap. Each entry holds two image names
     * in slots 0 and 1, and slot 2 is passed to loadCachedBitmap with either name. An empty name
     * means no image, and that side is drawn plain grey.
     */
    private inner class CurlPageAdapter : CurlView.CurlPageProvider {

        /**
         * Side 1 is a plain page from the entry's slot 1. Side 2 is a mirrored page from the next
         * entry's slot 0. For example, with keys [A, B, C], index 1 shows B[1] then C[0]. The last
         * index wraps round: index 2 shows C[1] then A[0].
         */
        override fun updatePage(page: CurlPage, width: Int, height: Int, index: Int) {
            // Recorded first, so it holds this index even if a later step throws.
            currentIndex2 = index
            // An index finds its key through the map's iteration order, rebuilt on every call.
            // That order must not change while pages are shown.
            val albumImageKeyArray = albumImagesMap.keys.toTypedArray()
            AppLogger.log("CurlActivity :", "updatePage Key Array : " + albumImageKeyArray.contentToString())
            val imageList = albumImagesMap[albumImageKeyArray[index]]
            AppLogger.log("CurlActivity :", "K Value: $index  -- $currentPage")

            // Save the names of the two images belonging to the current page
            try {
                // With currentPage "0", the saved names come from the entry after index. With "1",
                // they come from the entry at index. Any other value saves nothing.
                if (currentPage == "0") {
                    if (index == 0 || index == 1) {
                        // With only one key, entry 1 does not exist and entry 0 is used instead.
                        val list = try {
                            albumImagesMap[albumImageKeyArray[1]]!!
                        } catch (e: IndexOutOfBoundsException) {
                            albumImagesMap[albumImageKeyArray[0]]!!
                        }
                        // If both names are empty, nothing is saved and the previous prefs stay.
                        if (list[0].isNotEmpty() && list[1].isNotEmpty()) {
                            PrefsStore.setString(appContext!!, "image_name_first", list[0])
                            PrefsStore.setString(appContext!!, "image_name_second", list[1])
                        } else if (list[0].isNotEmpty() && list[1].isEmpty()) {
                            // A single name in entry 1 is paired with entry 0's slot 1, which is
                            // stored as the first name.
                            PrefsStore.setString(appContext!!, "image_name_first", albumImagesMap[albumImageKeyArray[0]]!![1])
                            PrefsStore.setString(appContext!!, "image_name_second", list[0])
                        } else if (list[0].isEmpty() && list[1].isNotEmpty()) {
                            PrefsStore.setString(appContext!!, "image_name_first", albumImagesMap[albumImageKeyArray[0]]!![1])
                            PrefsStore.setString(appContext!!, "image_name_second", list[1])
                        }
                    } else if (index == totalPaperSize() - 2) {
                        val list = albumImagesMap[albumImageKeyArray[totalPaperSize() - 1]]
                        PrefsStore.setString(appContext!!, "image_name_first", list!![0])
                        PrefsStore.setString(appContext!!, "image_name_second", list[1])
                        if (list[0].isNotEmpty() && list[1].isNotEmpty()) {
                            PrefsStore.setString(appContext!!, "image_name_first", list[0])
                            PrefsStore.setString(appContext!!, "image_name_second", list[1])
                        } else if (list[0].isNotEmpty() && list[1].isEmpty()) {
                            PrefsStore.setString(appContext!!, "image_name_first", list[0])
                            // A lone name on the last entry is paired with entry 0's slot 0, the
                            // image the last page wraps round to.
                            PrefsStore.setString(appContext!!, "image_name_second", albumImagesMap[albumImageKeyArray[0]]!![0])
                        } else if (list[0].isEmpty() && list[1].isNotEmpty()) {
                            PrefsStore.setString(appContext!!, "image_name_first", list[1])
                            PrefsStore.setString(appContext!!, "image_name_second", albumImagesMap[albumImageKeyArray[0]]!![0])
                        } else {
                            PrefsStore.setString(appContext!!, "image_name_first", list[0])
                            PrefsStore.setString(appContext!!, "image_name_second", list[1])
                        }
                    } else {
                        // Reading index + 1 past the end of the key array throws
                        // ArrayIndexOutOfBoundsException, which the outer catch handles.
                        val previousImageList = albumImagesMap[albumImageKeyArray[index + 1]]
                        PrefsStore.setString(appContext!!, "image_name_first", previousImageList!![0])
                        PrefsStore.setString(appContext!!, "image_name_second", previousImageList[1])
                    }
                } else if (currentPage == "1") {
                    if (index == 0) {
                        val list = albumImagesMap[albumImageKeyArray[0]]
                        PrefsStore.setString(appContext!!, "image_name_first", list!![0])
                        PrefsStore.setString(appContext!!, "image_name_second", list[1])
                    } else if (index == totalPaperSize() - 1) {
                        val list = albumImagesMap[albumImageKeyArray[totalPaperSize() - 1]]
                        PrefsStore.setString(appContext!!, "image_name_first", list!![0])
                        PrefsStore.setString(appContext!!, "image_name_second", list[1])
                        if (list[0].isNotEmpty() && list[1].isNotEmpty()) {
                            PrefsStore.setString(appContext!!, "image_name_first", list[0])
                            PrefsStore.setString(appContext!!, "image_name_second", list[1])
                        } else if (list[0].isNotEmpty() && list[1].isEmpty()) {
                            PrefsStore.setString(appContext!!, "image_name_first", list[0])
                            PrefsStore.setString(appContext!!, "image_name_second", albumImagesMap[albumImageKeyArray[0]]!![0])
                        } else if (list[0].isEmpty() && list[1].isNotEmpty()) {
                            PrefsStore.setString(appContext!!, "image_name_first", list[1])
                            PrefsStore.setString(appContext!!, "image_name_second", albumImagesMap[albumImageKeyArray[0]]!![0])
                        } else {
                            PrefsStore.setString(appContext!!, "image_name_first", list[0])
                            PrefsStore.setString(appContext!!, "image_name_second", list[1])
                        }
                    } else {
                        PrefsStore.setString(appContext!!, "image_name_first", imageList!![0])
                        PrefsStore.setString(appContext!!, "image_name_second", imageList[1])
                    }
                }
            } catch (e: ArrayIndexOutOfBoundsException) {
                // The fallback saves the names of the page's own entry.
                PrefsStore.setString(appContext!!, "image_name_first", imageList!![0])
                PrefsStore.setString(appContext!!, "image_name_second", imageList[1])
            }

            AppLogger.log("CurlActivity :", "totalAlbumPaperSize : ${totalPaperSize()} , k : $index")

            // This branch is tested before index == 0, so when totalPaperSize() is 1, index 0
            // takes the wrap-round path.
            if (totalPaperSize() - 1 == index) {
                try {
                    // The last page needs both names set to draw side 1; otherwise side 1 is grey.
                    if (albumImagesMap[albumImageKeyArray[index]]!![0] != "" && albumImagesMap[albumImageKeyArray[index]]!![1] != "") {
                        AppLogger.log(
                            "CurlActivity : ",
                            "updatePage : if step 2 K::$index"
                        )
                        page.setTexture(
                            drawPlainPage(
                                width, height,
                                index,
                                loadCachedBitmap(imageList!![1], imageList[2])
                            ), 1
                        )
                    } else {
                        AppLogger.log(
                            "CurlActivity : ",
                            "updatePage : if step 1 K::$index"
                        )
                        page.setColor(Color.rgb(180, 180, 180), 1)
                    }
                } catch (e: OutOfMemoryError) {
                    page.setTexture(
                        drawPlainPage(
                            width, height,
                            index,
                            createBlankBitmap()
                        ), 1
                    )
                }

                try {
                    // The back of the last page shows entry 0's slot 0.
                    val firstImageList = albumImagesMap[albumImageKeyArray[0]]
                    page.setTexture(
                        drawMirroredPage(
                            width, height,
                            index,
                            loadCachedBitmap(firstImageList!![0], firstImageList[2])
                        ), 2
                    )
                } catch (e: OutOfMemoryError) {
                    page.setTexture(
                        drawMirroredPage(
                            width, height,
                            index,
                            createBlankBitmap()
                        ), 2
                    )
                }

            } else if (index == 0) {
                try {
                    // For index 0 only slot 1 is checked, because side 1 draws only that name.
                    if (albumImagesMap[albumImageKeyArray[index]]!![1] == "") {
                        AppLogger.log(
                            "CurlActivity : ",
                            "updatePage : if else step 1"
                        )
                        page.setColor(Color.rgb(180, 180, 180), 1)
                    } else {
                        AppLogger.log(
                            "CurlActivity : ",
                            "updatePage : if else step 2 K::" + index + " : " + imageList!![1]
                        )
                        page.setTexture(
                            drawPlainPage(
                                width, height,
                                index,
                                loadCachedBitmap(imageList[1], imageList[2])
                            ), 1
                        )
                    }
                } catch (e: OutOfMemoryError) {
                    page.setTexture(
                        drawPlainPage(
                            width, height,
                            index,
                            createBlankBitmap()
                        ), 1
                    )
                }

                try {
                    // At index 0, side 2 turns grey if either name of the next entry is empty.
                    // Later indices fall back to slot 1 instead.
                    if (albumImagesMap[albumImageKeyArray[index + 1]]!![0] == "") {
                        page.setColor(Color.rgb(180, 180, 180), 2)
                        // The return also skips the logging and drawing below; side 1 is already
                        // set by this point.
                        return
                    }
                    if (albumImagesMap[albumImageKeyArray[index + 1]]!![1] == "") {
                        page.setColor(Color.rgb(180, 180, 180), 2)
                        return
                    }
                    AppLogger.log(
                        "CurlActivity : ",
                        "updatePage : if else step 3 K::$index"
                    )
                    val nextImageList = albumImagesMap[albumImageKeyArray[index + 1]]
                    page.setTexture(
                        drawMirroredPage(
                            width, height,
                            index,
                            loadCachedBitmap(nextImageList!![0], nextImageList[2])
                        ), 2
                    )
                } catch (e: OutOfMemoryError) {
                    page.setTexture(
                        drawMirroredPage(
                            width, height,
                            index,
                            createBlankBitmap()
                        ), 2
                    )
                }

            } else if (index == 1) {
                try {
                    // Same test as index 0: only slot 1 decides whether side 1 is grey.
                    if (albumImagesMap[albumImageKeyArray[index]]!![1] == "") {
                        AppLogger.log(
                            "CurlActivity : ",
                            "updatePage : if else step 1"
                        )
                        page.setColor(Color.rgb(180, 180, 180), 1)
                    } else {
                        AppLogger.log(
                            "CurlActivity : ",
                            "updatePage : if else step 2 K::" + index + " : " + imageList!![0]
                        )
                        page.setTexture(
                            drawPlainPage(
                                width, height,
                                index,
                                loadCachedBitmap(imageList[1], imageList[2])
                            ), 1
                        )
                    }
                } catch (e: OutOfMemoryError) {
                    page.setTexture(
                        drawPlainPage(
                            width, height,
                            index,
                            createBlankBitmap()
                        ), 1
                    )
                }

                try {
                    // If the next entry's slot 0 is empty, its slot 1 is used instead.
                    val bitmap = if (albumImagesMap[albumImageKeyArray[index + 1]]!![0] == "") {
                        if (albumImagesMap[albumImageKeyArray[index + 1]]!![1] == "") {
                            // With both names of the next entry empty, side 2 gets neither a
                            // texture nor a colour from this call.
                            return
                        }
                        val nextImageList = albumImagesMap[albumImageKeyArray[index + 1]]
                        AppLogger.log(
                            "CurlActivity : ",
                            "updatePage : if else step 4 K::" + index + " : " + nextImageList!![1]
                        )
                        loadCachedBitmap(nextImageList[1], nextImageList[2])
                    } else {
                        val nextImageList = albumImagesMap[albumImageKeyArray[index + 1]]
                        AppLogger.log(
                            "CurlActivity : ",
                            "updatePage : if else step 4 K::" + index + " : " + nextImageList!![0]
                        )
                        loadCachedBitmap(nextImageList[0], nextImageList[2])
                    }
                    page.setTexture(
                        drawMirroredPage(
                            width, height,
                            index,
                            bitmap
                        ), 2
                    )
                } catch (e: OutOfMemoryError) {
                    page.setTexture(
                        drawMirroredPage(
                            width, height,
                            index,
                            createBlankBitmap()
                        ), 2
                    )
                }
            } else {
                try {
                    // Middle pages draw side 1 only when both names of the entry are set, even
                    // though only slot 1 is shown.
                    if (albumImagesMap[albumImageKeyArray[index]]!![0] != "" && albumImagesMap[albumImageKeyArray[index]]!![1] != "") {
                        AppLogger.log(
                            "CurlActivity : ",
                            "updatePage : if else step 2 K::" + index + " : " + imageList!![0]
                        )
                        page.setTexture(
                            drawPlainPage(
                                width, height,
                                index,
                                loadCachedBitmap(imageList[1], imageList[2])
                            ), 1
                        )
                    } else {
                        AppLogger.log(
                            "CurlActivity : ",
                            "updatePage : if else step 1"
                        )
                        page.setColor(Color.rgb(180, 180, 180), 1)
                    }
                } catch (e: OutOfMemoryError) {
                    page.setTexture(
                        drawPlainPage(
                            width, height,
                            index,
                            createBlankBitmap()
                        ), 1
                    )
                }

                try {
                    // Same fallback as index 1: slot 1 replaces an empty slot 0. If both are
                    // empty, the method returns and side 2 is left unset.
                    val bitmap = if (albumImagesMap[albumImageKeyArray[index + 1]]!![0] == "") {
                        if (albumImagesMap[albumImageKeyArray[index + 1]]!![1] == "") {
                            return
                        }
                        val nextImageList = albumImagesMap[albumImageKeyArray[index + 1]]
                        AppLogger.log(
                            "CurlActivity : ",
                            "updatePage : if else step 4 K::" + index + " : " + nextImageList!![1]
                        )
                        loadCachedBitmap(nextImageList[1], nextImageList[2])
                    } else {
                        val nextImageList = albumImagesMap[albumImageKeyArray[index + 1]]
                        AppLogger.log(
                            "CurlActivity : ",
                            "updatePage : if else step 4 K::" + index + " : " + nextImageList!![0]
                        )
                        loadCachedBitmap(nextImageList[0], nextImageList[2])
                    }
                    page.setTexture(
                        drawMirroredPage(
                            width, height,
                            index,
                            bitmap
                        ), 2
                    )
                } catch (e: OutOfMemoryError) {
                    page.setTexture(
                        drawMirroredPage(
                            width, height,
                            index,
                            createBlankBitmap()
                        ), 2
                    )
                }
            }
        }
    }
}
