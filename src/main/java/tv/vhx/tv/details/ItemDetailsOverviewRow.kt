/*
 * Holds the action buttons shown for one item on a TV details screen, each stored in a slot of a
 * SparseArrayObjectAdapter keyed by ActionType.index. notifyActionsChanged picks the watch,
 * trailer, my-list and metadata buttons from the item's runtime type and login state.
 * setupPurchaseButton first checks access, then loads in-app prices and picks a purchase button
 * before calling notifyActionsChanged. Slot changes are posted to VHXApplication.uiHandler, so
 * they apply later in posting order, not at the time of the call.
 */
package tv.vhx.tv.details

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Action
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.SparseArrayObjectAdapter
import androidx.lifecycle.MutableLiveData
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.purchase.PurchaseAccessResponse
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.playstate.getPercentageViewed
import tv.vhx.extension.orZero
import tv.vhx.inapp.Subscription
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.tv.details.presenter.ItemDetailsOneLineActionPresenter
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.util.download.manager.getProductApiClient

/**
 * insidePurchase hides the my-list button even for non-Purchase items.
 */
class ItemDetailsOverviewRow(item: Item, val insidePurchase: Boolean): DetailsOverviewRow(item) {
    val detailItem: Item
        get() = rowItem

    private val rowItem = item
    private val context = VHXApplication.context

    /**
     * Set to true at the end of each notifyActionsChanged pass, so observers know the button set
     * has been computed.
     */
    val actionsLoadedLiveData: MutableLiveData<Boolean> = MutableLiveData(false)
    /**
     * Holds the formatted buy/rent label only when a BUY_OR_RENT button is shown; otherwise it is
     * reset to null.
     */
    var purchaseButtonText: String? = null

    init {
        // Every action in this row uses the one-line presenter; the adapter type is what the casts
        // in hideAction and showAction expect.
        actionsAdapter = SparseArrayObjectAdapter(ItemDetailsOneLineActionPresenter())
    }

    /**
     * A trailer exists only for a positive id.
     */
    private val Collection.hasTrailer
        get() = trailerId > 0

    /**
     * Purchase ids go through orZero() before the positive check.
     */
    private val Purchase.hasTrailer
        get() = trailerId.orZero() > 0L

    fun setActionVisibility(actionType: ActionType, visible: Boolean) {
        if (visible) {
            showAction(actionType)
        } else {
            hideAction(actionType)
        }
    }

    /**
     * Clearing a slot removes whatever type currently occupies that index, not only actionType,
     * because several types share index 0.
     */
    private fun hideAction(actionType: ActionType) {
        VHXApplication.uiHandler.post {
            (actionsAdapter as? SparseArrayObjectAdapter)?.clear(actionType.index)
        }
    }

    /**
     * The label and icon are built on the caller's thread; only the adapter write is posted.
     * Setting an index that is already taken replaces its button.
     */
    fun showAction(actionType: ActionType) {
        val action = Action(actionType.id).apply {
            label1 = actionType.getLabel()
            icon = actionType.getIcon(context)
        }
        VHXApplication.uiHandler.post {
            (actionsAdapter as? SparseArrayObjectAdapter)?.set(actionType.index, action)
        }
    }

    /**
     * With access the row goes straight to START_WATCHING; otherwise the result arrives
     * asynchronously after the store query, and notifyActionsChanged runs in both paths.
     */
    fun setupPurchaseButton(tvHomeActivity: TvHomeActivity, accessResponse: PurchaseAccessResponse) {
        purchaseButtonText = null
        if (accessResponse.hasAccess == true) {
            showAction(ActionType.START_WATCHING)
            notifyActionsChanged()
            return
        }

        val buySku = accessResponse.purchaseSkus?.purchaseSku
        val rentSku = accessResponse.purchaseSkus?.rentalSku
        VHXApplication.uiHandler.post {
            // listOfNotNull drops absent SKUs, so a response with neither SKU requests an empty
            // list.
            tvHomeActivity.subscriptionHandler?.requestInApps(listOfNotNull(buySku, rentSku))
            SubscriptionHandler.observeInAppsOnce(tvHomeActivity) { result ->
                if (result is SubscriptionHandler.RequestResult.Completed) {
                    val inAppProducts = result.value
                    val buyInApp = inAppProducts.firstOrNull { it.id == buySku }
                    val rentInApp = inAppProducts.firstOrNull { it.id == rentSku }
                    // Products are matched by id, so a SKU the store did not return becomes null
                    // here.
                    setupPurchaseButton(buyInApp, rentInApp)
                } else {
                    // Any result other than Completed puts the error button into slot 0.
                    showAction(ActionType.UNABLE_TO_LOAD)
                }
                notifyActionsChanged()
            }
        }
    }

    /**
     * A pending subscription purchase takes priority over any store products.
     */
    private fun setupPurchaseButton(buyInApp: Subscription?, rentInApp: Subscription?) {
        val isResumeRegistration = VHXApplication.preferences.pendingSubscriptionPurchaseData != null

        when {
            isResumeRegistration -> showAction(ActionType.RESUME_REGISTRATION)

            buyInApp == null && rentInApp == null -> showAction(ActionType.PURCHASE_OPTIONS)
            else -> {
                // Example: buy found and rent null gives product_buy_text formatted with
                // buyInApp.price; both found gives the generic buy-or-rent text with no price.
                val label = when {
                    buyInApp != null && rentInApp == null -> context.getString(R.string.product_buy_text, buyInApp.price)
                    rentInApp != null && buyInApp == null -> context.getString(R.string.product_rent_text, rentInApp.price)
                    else -> context.getString(R.string.product_buy_or_rent_text)
                }
                showAction(ActionType.BUY_OR_RENT(label))
                purchaseButtonText = label
            }
        }
    }

    /**
     * Each let returns Unit, which is non-null, so only the first matching cast among Collection,
     * Purchase and Video runs.
     */
    fun notifyActionsChanged() {
        (rowItem as? Collection)?.let { collection ->
            setActionVisibility(ActionType.TRAILER, collection.hasTrailer)
        } ?: (rowItem as? Purchase)?.let { purchase ->
            setActionVisibility(ActionType.TRAILER, purchase.hasTrailer)
        } ?: (rowItem as? Video)?.let { video ->
            val hasVideoWatchTime = video.playState.getPercentageViewed() > 0
            // Any viewed percentage above zero offers resume plus start over; otherwise
            // START_WATCHING takes slot 0 and slot 1 is cleared.
            if (hasVideoWatchTime) {
                showAction(ActionType.CONTINUE_WATCHING)
                showAction(ActionType.START_OVER)
            } else {
                showAction(ActionType.START_WATCHING)
                hideAction(ActionType.START_OVER)
            }
        }

        // My list appears only for logged-in users and never for Purchase rows or rows shown
        // inside a purchase.
        val showMyList = rowItem !is Purchase && !insidePurchase && VHXApplication.preferences.isLoggedIn
        setActionVisibility(ActionType.MY_LIST(rowItem), showMyList)

        setActionVisibility(ActionType.METADATA, rowItem is MetadataHolder && rowItem.hasInteractiveMetadata)

        actionsLoadedLiveData.postValue(true)
    }

    /**
     * index is the adapter slot, so types with the same index replace each other. Slot 0 is shared
     * by the watch, purchase, error and resume-registration buttons; slots 1 to 4 hold start over,
     * trailer, my list and metadata.
     */
    sealed class ActionType(val index: Int, @StringRes val labelResId: Int, @DrawableRes val iconResId: Int?) {

        open fun getLabel(): String = VHXApplication.getString(labelResId)

        /**
         * mutate() gives the drawable its own state, so changes made by the presenter do not leak
         * to other users of the same resource.
         */
        open fun getIcon(context: Context): Drawable? =
            iconResId?.let { ContextCompat.getDrawable(context, it)?.mutate() }

        object CONTINUE_WATCHING :
            ActionType(0, R.string.general_actions_resume_button, R.drawable.tv_item_detail_play_icon)

        object START_OVER : ActionType(
            1,
            R.string.general_actions_start_over_button,
            R.drawable.tv_item_detail_start_over_icon
        )

        object START_WATCHING :
            ActionType(0, R.string.item_details_start_watching_button, R.drawable.tv_item_detail_play_icon)

        object TRAILER : ActionType(2, R.string.general_actions_trailer_button, R.drawable.tv_item_detail_play_icon)
        class MY_LIST(val item: Item) : ActionType(
            3,
            R.string.general_actions_add_to_my_list_button, R.drawable.ic_watchlist_on_light
        ) {
            /**
             * The add or remove icon is chosen from the list state at the moment the button is
             * built; the icon passed to the constructor is not used by this override.
             */
            override fun getIcon(context: Context): Drawable? =
                if (getProductApiClient().myListManager.isOnMyList(item)) {
                    ContextCompat.getDrawable(context, R.drawable.ic_my_list_remove)
                } else {
                    ContextCompat.getDrawable(context, R.drawable.ic_my_list_add)
                }
        }

        object METADATA :
            ActionType(4, R.string.item_details_description_expand_button, null)

        object PURCHASE_OPTIONS :
            ActionType(0, R.string.product_buy_or_rent_text_tv, R.drawable.tv_item_detail_store_icon)

        class BUY_OR_RENT(private val buttonText: String) :
            ActionType(0, 0, R.drawable.tv_item_detail_store_icon) {
            /**
             * The label comes from the already formatted string, so the zero resource id passed to
             * the constructor is never looked up.
             */
            override fun getLabel(): String = buttonText
        }

        object UNABLE_TO_LOAD : ActionType(0, R.string.product_load_error_button, null)
        object RESUME_REGISTRATION : ActionType(0, R.string.subscription_resume_registration_button, null)
    }

    companion object {
        const val ACTION_CONTINUE_WATCHING = 2L
        const val ACTION_START_WATCHING = 3L
        const val ACTION_START_OVER = 4L
        const val ACTION_TRAILER = 5L
        const val ACTION_MY_LIST = 6L
        const val ACTION_METADATA = 7L
        const val ACTION_PURCHASE_OPTIONS = 8L
        const val ACTION_BUY_OR_RENT = 9L
        const val ACTION_UNABLE_TO_LOAD = 10L
        const val ACTION_RESUME_REGISTRATION = 11L

        /**
         * Ids differ per type even where slots are shared, so a click handler can tell which
         * button currently sits in slot 0.
         */
        val ActionType.id: Long
            get() = when (this) {
                is ActionType.CONTINUE_WATCHING -> ACTION_CONTINUE_WATCHING
                is ActionType.START_WATCHING -> ACTION_START_WATCHING
                is ActionType.START_OVER -> ACTION_START_OVER
                is ActionType.TRAILER -> ACTION_TRAILER
                is ActionType.MY_LIST -> ACTION_MY_LIST
                is ActionType.METADATA -> ACTION_METADATA
                is ActionType.PURCHASE_OPTIONS -> ACTION_PURCHASE_OPTIONS
                is ActionType.BUY_OR_RENT -> ACTION_BUY_OR_RENT
                is ActionType.UNABLE_TO_LOAD -> ACTION_UNABLE_TO_LOAD
                is ActionType.RESUME_REGISTRATION -> ACTION_RESUME_REGISTRATION
            }
    }
}
