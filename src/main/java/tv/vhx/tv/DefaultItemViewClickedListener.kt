/*
 * Leanback click handling shared by the TV screens. An implementer supplies the host activity and
 * may map a row id to the row's parent item. A click on a video, collection or purchase card
 * builds a details fragment carrying the parent's id and asks the activity to navigate to it.
 */
package tv.vhx.tv

import androidx.fragment.app.Fragment
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.home.TvHomeActivity

/**
 * Opens the details of a clicked card, passing on the collection or purchase the card's row belongs to.
 */
interface DefaultItemViewClickedListener : OnItemViewClickedListener {

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        // The default getParent returns null, so both ids stay null unless it is overridden. A
        // parent that is neither a Collection nor a Purchase also leaves both ids null.
        val parent = row?.let { getParent(it.id) }
        val collectionId = (parent as? Collection)?.id
        val purchaseId = (parent as? Purchase)?.id
        // Any other card type returns early, and nothing is opened.
        val fragment = when (item) {
            is Video -> getVideoFragment(item, collectionId, purchaseId)
            is Collection, is Purchase -> TvItemDetailsFragment.newInstance(item as Item, collectionId, purchaseId)
            else -> return
        }
        getActivity()?.navigateToFragment(fragment)
    }

    /**
     * Open for override, so a screen can open videos its own way while collections and purchases
     * still open the details screen.
     */
    fun getVideoFragment(video: Video, collectionId: Long?, purchaseId: Long?): Fragment =
        TvItemDetailsFragment.newInstance(video, collectionId, purchaseId)

    /**
     * If this returns null, the fragment is built and then dropped.
     */
    fun getActivity(): TvHomeActivity?

    fun getParent(rowId: Long): Item? = null
}
