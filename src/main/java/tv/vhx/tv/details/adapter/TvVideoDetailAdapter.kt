package tv.vhx.tv.details.adapter

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.Video
import tv.vhx.extension.isLockedInside
import tv.vhx.tv.details.ItemDetailsOverviewRow.ActionType
import tv.vhx.tv.details.presenter.ItemDetailsPresenterSelector

/**
 * A video's details: its overview row alone. A locked video is not offered for playing: a public one offers to
 * subscribe instead, a private one the buy-or-rent action of its purchase when the details were given its text.
 */
class TvVideoDetailAdapter(
    item: Video,
    presenterSelector: ItemDetailsPresenterSelector,
    isPrivateVideo: Boolean
) : TvItemDetailsAdapter(item, presenterSelector, insidePurchase = isPrivateVideo) {

    init {
        detailsOverviewRow?.apply {
            notifyActionsChanged()
            if (item.isLockedInside(presenterSelector.purchaseId)) {
                setActionVisibility(ActionType.START_OVER, false)
                if (isPrivateVideo) {
                    setActionVisibility(ActionType.START_WATCHING, false)
                    presenterSelector.fragment.purchaseButtonText?.let { showAction(ActionType.BUY_OR_RENT(it)) }
                } else {
                    showAction(ActionType.BUY_OR_RENT(VHXApplication.getString(R.string.subscription_subscribe_button)))
                }
            }
        }
    }

    override fun fetchNextPage() = Unit

    override fun dispose() = Unit
}
