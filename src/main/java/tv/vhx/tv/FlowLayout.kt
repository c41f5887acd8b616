/*
 * Lays children out in rows that wrap. onMeasure measures every child, then runs flow without
 * placing anything to get the content size. onLayout runs the same flow with placement on, so both
 * passes agree on where lines break. The gap between children, and between lines, is a dimension
 * resource.
 */
package tv.vhx.tv

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import tv.vhx.R

/**
 * Lays its children out left to right, wrapping onto a new line when the width runs out.
 */
class FlowLayout(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    private val spacing = resources.getDimensionPixelSize(R.dimen.tv_chip_spacing)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Children must be measured before flow reads their measuredWidth and measuredHeight.
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        // With an UNSPECIFIED width spec the size may be 0. In that case every child after the
        // first wraps onto its own line.
        val (width, height) = flow(MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight, false)
        setMeasuredDimension(
            resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        flow(r - l - paddingLeft - paddingRight, true)
    }

    /** Places the visible children in rows no wider than [maxWidth]; returns the size they take. */
    private fun flow(maxWidth: Int, layout: Boolean): Pair<Int, Int> {
        var x = 0
        var y = 0
        var lineHeight = 0
        var width = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            // A child wraps only if the line already holds one (x > 0), so a child wider than
            // maxWidth still gets a line to itself. Example: with maxWidth 100, spacing 10 and
            // widths 60 then 50, the second child would end at 70 + 50 = 120, so it wraps.
            if (x > 0 && x + child.measuredWidth > maxWidth) {
                x = 0
                y += lineHeight + spacing
                lineHeight = 0
            }
            if (layout) {
                child.layout(paddingLeft + x, paddingTop + y, paddingLeft + x + child.measuredWidth, paddingTop + y + child.measuredHeight)
            }
            x += child.measuredWidth + spacing
            // x includes the trailing gap, so that gap is subtracted. For example, widths 60 and
            // 30 with spacing 10 give x = 100 and a width of 90.
            width = maxOf(width, x - spacing)
            lineHeight = maxOf(lineHeight, child.measuredHeight)
        }
        // The height is the top of the last line plus that line's tallest child. With no visible
        // children, both sizes are 0.
        return width to y + lineHeight
    }
}
