// Stand-in for the page-curl renderer's view (an OpenGL page curl, not served): a plain View that
// draws the sheets from its page provider with Canvas and turns a sheet on a horizontal drag.
package `in`.pellevia.pellevia_flutter.utils.curl

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * Shows the sheet at currentIndex (view mode 1), or the back of the sheet before it on the left
 * and the sheet's front on the right (view mode 2), inside the margins. Its background shows
 * around the pages.
 */
class CurlView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface CurlSizeListener {
        fun onSizeChanged(width: Int, height: Int)
    }

    /**
     * Supplies the sheets: sheet indexes run from 0 until getPageCount().
     */
    interface CurlPageProvider {
        fun getPageCount(): Int

        /** Fills page for the sheet at index; width and height are the page's size in pixels. */
        fun updatePage(page: CurlPage, width: Int, height: Int, index: Int)

        /** Called after a drag turned a sheet, before the new sheets are asked for. */
        fun onPageChanged(page: String?)
    }

    private var viewMode = 1
    private val margins = RectF()
    private var index = 0
    private var provider: CurlPageProvider? = null
    private var sizeListener: CurlSizeListener? = null

    // The page on the left in mode 2 (the sheet before the current one) and the current sheet.
    private val previousPage = CurlPage()
    private val currentPage = CurlPage()
    private var hasPages = false
    private var inSizeChange = false

    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val fillPaint = Paint()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f

    /** Index of the current sheet. */
    val currentIndex: Int
        get() = index

    /** 1 shows one page, 2 two pages side by side. */
    fun setViewMode(mode: Int) {
        if (mode == viewMode) return
        viewMode = mode
        updatePages()
    }

    /** Margins as fractions of the view's width (left, right) and height (top, bottom). */
    fun setMargins(left: Float, top: Float, right: Float, bottom: Float) {
        if (margins.left == left && margins.top == top && margins.right == right && margins.bottom == bottom) return
        margins.set(left, top, right, bottom)
        updatePages()
    }

    fun setPageProvider(provider: CurlPageProvider) {
        this.provider = provider
        updatePages()
    }

    fun setSizeChangedObserver(observer: CurlSizeListener) {
        sizeListener = observer
    }

    /** Moves to the sheet at index, kept between 0 and the provider's last sheet. */
    fun setCurrentIndex(index: Int) {
        this.index = clamp(index)
        updatePages()
    }

    fun onPause() {}

    fun onResume() {
        updatePages()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The observer usually sets mode and margins; the sheets are asked for once, after it.
        inSizeChange = true
        try {
            sizeListener?.onSizeChanged(w, h)
        } finally {
            inSizeChange = false
        }
        updatePages()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!hasPages) return
        val area = pageArea()
        if (viewMode == 2) {
            val middle = area.centerX()
            drawSide(canvas, previousPage, CurlPage.SIDE_BACK, RectF(area.left, area.top, middle, area.bottom), true)
            drawSide(canvas, currentPage, CurlPage.SIDE_FRONT, RectF(middle, area.top, area.right, area.bottom), false)
        } else {
            drawSide(canvas, currentPage, CurlPage.SIDE_FRONT, area, false)
        }
    }

    /**
     * A drag of more than a quarter of the width turns a sheet: right to left goes forward, left
     * to right back. A touch that hardly moves is a click.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }

            MotionEvent.ACTION_UP -> {
                val dx = event.x - downX
                if (abs(dx) > width / 4f) {
                    turn(dx)
                } else if (abs(dx) <= touchSlop && abs(event.y - downY) <= touchSlop) {
                    performClick()
                }
            }
        }
        return true
    }

    private fun turn(dx: Float) {
        val provider = provider ?: return
        val count = provider.getPageCount()
        val newIndex = if (dx < 0) index + 1 else index - 1
        if (newIndex < 0 || newIndex >= count) return
        index = newIndex
        provider.onPageChanged("1")
        updatePages()
    }

    // Asks the provider for the sheets on show (the current one last) and redraws.
    private fun updatePages() {
        if (inSizeChange) return
        previousPage.reset()
        currentPage.reset()
        hasPages = false
        val provider = provider
        val area = pageArea()
        val pageWidth = (if (viewMode == 2) area.width() / 2 else area.width()).toInt()
        val pageHeight = area.height().toInt()
        if (provider != null && pageWidth > 0 && pageHeight > 0) {
            val count = provider.getPageCount()
            if (count > 0) {
                index = index.coerceIn(0, count - 1)
                if (viewMode == 2) {
                    val previous = if (index == 0) count - 1 else index - 1
                    provider.updatePage(previousPage, pageWidth, pageHeight, previous)
                }
                provider.updatePage(currentPage, pageWidth, pageHeight, index)
                hasPages = true
            }
        }
        invalidate()
    }

    private fun clamp(value: Int): Int {
        val count = provider?.getPageCount() ?: 0
        return if (count > 0) value.coerceIn(0, count - 1) else maxOf(value, 0)
    }

    private fun pageArea(): RectF = RectF(
        width * margins.left,
        height * margins.top,
        width * (1 - margins.right),
        height * (1 - margins.bottom)
    )

    // Draws the side's texture over rect (mirrored back when the provider drew it mirrored), or
    // fills rect with its colour.
    private fun drawSide(canvas: Canvas, page: CurlPage, side: Int, rect: RectF, mirrored: Boolean) {
        val texture = page.getTexture(side)
        val color = page.getColor(side)
        if (texture != null && !texture.isRecycled) {
            canvas.save()
            if (mirrored) canvas.scale(-1f, 1f, rect.centerX(), rect.centerY())
            canvas.drawBitmap(texture, null, rect, bitmapPaint)
            canvas.restore()
        } else if (color != null) {
            fillPaint.color = color
            canvas.drawRect(rect, fillPaint)
        }
    }
}
