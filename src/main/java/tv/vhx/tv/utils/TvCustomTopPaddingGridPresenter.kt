/*
 * Sets up a Leanback vertical grid with medium zoom on focus and four columns, then gives its grid
 * view a top padding read from tv_grid_top_padding.
 */
package tv.vhx.tv.utils

import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.VerticalGridPresenter
import tv.vhx.R

/**
 * A four-column grid whose first row sits below the title.
 */
class TvCustomTopPaddingGridPresenter : VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_MEDIUM) {

    init {
        numberOfColumns = 4
    }

    override fun initializeGridViewHolder(vh: VerticalGridPresenter.ViewHolder) {
        super.initializeGridViewHolder(vh)
        vh.gridView.apply {
            // Only the top side changes; left, right and bottom keep their current values.
            setPadding(paddingLeft, resources.getDimensionPixelSize(R.dimen.tv_grid_top_padding), paddingRight, paddingBottom)
        }
    }
}
