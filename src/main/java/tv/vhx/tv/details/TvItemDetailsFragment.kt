/*
 * Shows the leanback details screen for one video, collection or purchase, identified by arguments
 * that newInstance writes and readArgs parses. A TvItemDetailsViewModel built from those arguments
 * owns the item, the row adapter and the network state. The fragment observes these to load the
 * blurred background, install the adapter, show loading or error overlays and send screen events.
 * Overview-row buttons reach onActionClicked, which navigates through the host TvHomeActivity to
 * playback, metadata search, subscription or other details screens. For purchases, access is
 * re-checked when authentication changes or the user retries, and that Rx subscription is disposed
 * in onDestroy.
 */
package tv.vhx.tv.details

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.widget.Action
import androidx.leanback.widget.BaseOnItemViewSelectedListener
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.ItemAlignmentFacet
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnActionClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.DrawableCrossFadeTransition
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.request.transition.TransitionFactory
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import kotlin.reflect.KClass
import tv.vhx.EspressoIdlingResource
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Metadata
import tv.vhx.api.models.video.Video
import tv.vhx.extension.isGeoBlockingException
import tv.vhx.extension.orZero
import tv.vhx.extension.removeErrorFragment
import tv.vhx.extension.showErrorFragment
import tv.vhx.inapp.Subscription
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.tv.DefaultItemViewClickedListener
import tv.vhx.tv.TvErrorFragment
import tv.vhx.tv.data.MetadataSearchVideoDataSource
import tv.vhx.tv.details.adapter.TvCollectionDetailAdapter
import tv.vhx.tv.details.presenter.ItemDetailsPresenterSelector
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.tv.subscription.TvSubscriptionFragment
import tv.vhx.tv.utils.ItemArrayAdapter
import tv.vhx.util.NetworkState
import tv.vhx.util.download.observeOnce
import tv.vhx.util.imaging.GlideApp
import tv.vhx.util.ui.theme.ThemeManager

class TvItemDetailsFragment : DetailsSupportFragment(), OnActionClickedListener {
    /**
     * Assigned in onCreate after readArgs. TvItemDetailsAdapterDataObserver also reads it to learn
     * the item type.
     */
    lateinit var model: TvItemDetailsViewModel

    /**
     * One of Video, Purchase or Collection. Any other or missing class name in the arguments maps
     * to Collection. It decides which ids feed playback, analytics and search.
     */
    private lateinit var itemClass: KClass<*>
    private var itemId: Long = 0
    /**
     * readArgs stores null rather than 0 when the argument is absent or not positive.
     */
    private var parentCollectionId: Long? = null
    /**
     * For a Purchase item with no explicit purchase id, this falls back to the item's own id.
     */
    private var purchaseId: Long? = null
    var purchaseButtonText: String? = null
        private set

    /**
     * Loading overlay added on top of the details in onCreateView. It is shown only after a
     * request has stayed RUNNING for 3 seconds.
     */
    private var loadingView: View? = null
    private var backgroundImageView: ImageView? = null
    /**
     * Latest verifyAccess subscription, disposed in onDestroy.
     */
    private var purchaseAccessDisposable: Disposable? = null

    /**
     * Decrements the idling counter whether the background load fails or succeeds. Returning false
     * lets Glide go on with its default handling of the target.
     */
    class BackgroundRequestListener : RequestListener<Drawable> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable?>?,
            isFirstResource: Boolean
        ): Boolean {
            EspressoIdlingResource.decrement()
            return false
        }

        override fun onResourceReady(
            drawable: Drawable?,
            model: Any?,
            target: Target<Drawable?>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {
            EspressoIdlingResource.decrement()
            return false
        }
    }

    /**
     * Null when the host is not a TvHomeActivity or the fragment is detached. Every navigation
     * call below then does nothing.
     */
    val tvHomeActivity: TvHomeActivity?
        get() {
            val context = super.getActivity()
            return if (context is TvHomeActivity) context else null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Two increments keep tests waiting. Decrements come from the item observer, the
        // content-loaded callback in TvItemDetailsAdapterDataObserver and
        // BackgroundRequestListener.
        EspressoIdlingResource.increment()
        EspressoIdlingResource.increment()
        if (savedInstanceState == null) {
            // The transition is prepared only on first creation. TvItemDetailsAdapterDataObserver
            // later calls startEntranceTransition once content is ready.
            prepareEntranceTransition()
        }
        readArgs()

        // Re-check the purchase access whenever the authentication state changes
        tvHomeActivity?.authenticationLiveData?.observe(this, Observer {
            val purchase = model.item.value as? Purchase

            purchase?.let {
                refreshPurchaseAccess(it)
            }
        })

        val presenterSelector = ItemDetailsPresenterSelector(purchaseId, this)
        val factory = TvItemDetailsViewModel.Factory(itemClass, itemId, parentCollectionId, purchaseId, presenterSelector)
        // ViewModelProvider returns any existing model scoped to this fragment. The factory, and
        // so the new presenter selector, is used only when none exists yet.
        model = ViewModelProvider(this, factory).get(TvItemDetailsViewModel::class.java)

        onItemViewClickedListener = ItemViewClickedListener()
        setOnItemViewSelectedListener(object : BaseOnItemViewSelectedListener<Any> {
            override fun onItemSelected(
                itemViewHolder: Presenter.ViewHolder?, item: Any?,
                rowViewHolder: RowPresenter.ViewHolder?, row: Any?
            ) {
                // Let the adapter know about the selected row
                model.adapter.value?.onItemSelected(itemViewHolder, item, rowViewHolder, row as? Row)
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_tv_details, container, false)
        if (rootView != null) {
            // Add the default details view into the container of our layout
            val superView = super.onCreateView(inflater, container, savedInstanceState)
            rootView.findViewById<FrameLayout>(R.id.details_container).addView(superView)

            // Get a reference to the background image view so the blurred background can be loaded into it
            backgroundImageView = rootView.findViewById(R.id.background)
            // This does nothing when the item has not loaded yet. The item observer calls it again
            // once the item arrives.
            loadBlurredBackground()

            // Inflate and add the loading overlay, hidden by default
            loadingView = inflater.inflate(R.layout.loading_overlay, container, false)
            (rootView as ViewGroup).addView(loadingView)
            loadingView?.visibility = View.GONE
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each emitted item reloads the background. It may also release one idling count.
        model.item.observe(getViewLifecycleOwner(), Observer { item ->
            if (item != null) {
                loadBlurredBackground()

                // A video, or a collection or purchase with itemsCount 0, releases here. A
                // collection with 5 items gives false and waits for the adapter's content
                // callback.
                val canRelease: Boolean = if (item is Video) {
                    true
                } else {
                    (item as? Collection)?.itemsCount == 0 ||
                    (item as? Purchase)?.itemsCount == 0
                }

                if (canRelease) {
                    EspressoIdlingResource.decrement()
                }
            }
        })

        model.adapter.observe(getViewLifecycleOwner(), TvItemDetailsAdapterObserver(this))

        model.networkState.observe(getViewLifecycleOwner(), androidx.lifecycle.Observer { networkState ->
            if (networkState == null) return@Observer

            when (networkState.status) {
                NetworkState.Status.SUCCESS -> {
                    loadingView?.visibility = View.GONE
                    // After a successful retry this clears any error screen shown by the FAILED
                    // branch.
                    removeErrorFragment(null)
                }
                NetworkState.Status.FAILED -> {
                    loadingView?.visibility = View.GONE
                    if (networkState.exception.isGeoBlockingException()) {
                        // The parent collection id is reported only when the details are for a
                        // video.
                        val collectionId = if (itemClass == Video::class) parentCollectionId else null
                        AnalyticsClient.sendScreenEvent(Screen.UNAVAILABLE_GEOBLOCKED, collectionId, itemId)
                        val title = getString(R.string.video_player_errors_geoblocked_title_error)
                        val description = getString(R.string.video_player_errors_geoblocked_message_error)

                        TvFullScreenDialog.newInstance(title, description)
                            .apply {
                                // Dismissing the geoblocking dialog leaves the screen through the
                                // activity's back handling.
                                setOnDismissListener { tvHomeActivity?.onBackPressed() }
                                setupConfirmButton(R.string.general_ok_button)
                            }
                            .show(childFragmentManager)
                    } else {
                        showErrorFragment(R.id.layout_container, setupErrorFragment = { }) {
                            // The retry button reloads through the view model. A RUNNING state
                            // then follows.
                            model.refresh()
                        }
                    }
                }
                NetworkState.Status.RUNNING -> {
                    // While an error fragment is showing, a retry does not schedule the loading
                    // overlay over it.
                    val hasErrorFragment = childFragmentManager.fragments.any { it is TvErrorFragment }
                    if (!hasErrorFragment) {
                        // The status is checked again when the delay fires. A request that
                        // finishes in under 3000 ms therefore never shows the overlay.
                        view.postDelayed({
                            // Only show the loading overlay if the request is still running
                            if (model.networkState.value?.status == NetworkState.Status.RUNNING) {
                                loadingView?.visibility = View.VISIBLE
                            }
                        }, 3000)
                    }
                }
                else -> { }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        model.item.observeOnce(viewLifecycleOwner) { item ->
            (item?.takeIf { view?.isVisible ?: false })?.let {
                if (it is Video) {
                    val collectionId = parentCollectionId ?: it.canonicalCollection?.id
                    AnalyticsClient.sendScreenEvent(Screen.VIDEO_DETAIL, collectionId, itemId)
                } else {
                    AnalyticsClient.sendScreenEvent(Screen.COLLECTION_DETAIL, itemId)
                }
            }
        }
    }

    override fun setupDetailsOverviewRowPresenter(detailsPresenter: FullWidthDetailsOverviewRowPresenter?) {
        // Adjust the item alignment based on the item type
        val offset = -if (isDetailsRowCentered()) {
            // Videos use the larger top offset so the details row is centered
            resources.getDimensionPixelOffset(R.dimen.tv_item_details_top_offset)
        } else {
            // Other items keep a small top margin
            resources.getDimensionPixelOffset(R.dimen.margin_32dp)
        }

        val alignmentDef = ItemAlignmentFacet.ItemAlignmentDef().apply {
            itemAlignmentViewId = R.id.details_frame
            itemAlignmentOffset = offset

            // With a percent of 0, only the pixel offset from the frame's top edge positions the
            // row.
            itemAlignmentOffsetPercent = 0f
        }
        val alignmentFacet = ItemAlignmentFacet().apply {
            alignmentDefs = arrayOf(alignmentDef)
        }

        detailsPresenter?.setFacet(ItemAlignmentFacet::class.java, alignmentFacet)
    }

    override fun onDestroy() {
        // A pending access check is cancelled so its callbacks do not touch the adapter after
        // destruction.
        purchaseAccessDisposable?.dispose()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Playback screens get this request code. When one returns, every row is redrawn so
        // buttons reflect any access change.
        if (requestCode == IAS_GATE_REQUEST_CODE) {
            adapter?.notifyItemRangeChanged(0, adapter?.size() ?: 0)
        }
    }

    override fun onActionClicked(action: Action?) {
        when(action?.id) {
            ItemDetailsOverviewRow.ACTION_CONTINUE_WATCHING -> {
                // A video plays itself. Otherwise the collection adapter names the target video,
                // and a null id means the click does nothing.
                val itemId = when (itemClass) {
                    Video::class -> { model.item.value?.id }
                    else -> { (adapter as? TvCollectionDetailAdapter)?.startWatchingTargetVideoId }
                } ?: return

                val nextFragment = TvPlaybackFragment(itemId, parentCollectionId, purchaseId, this, IAS_GATE_REQUEST_CODE)
                tvHomeActivity?.navigateToFragment(nextFragment)
            }
            ItemDetailsOverviewRow.ACTION_START_WATCHING,
            ItemDetailsOverviewRow.ACTION_START_OVER -> {
                // For collections, the first video in the adapter is used. If there is none,
                // nothing happens.
                val videoId = when (itemClass) {
                    Video::class -> { model.item.value?.id }
                    else -> { (adapter as? TvCollectionDetailAdapter)?.firstVideoOrNull?.id }
                } ?: return

                // Start over restarts from the beginning; start watching resumes.
                val startFromBeginning = action.id == ItemDetailsOverviewRow.ACTION_START_OVER
                val nextFragment = TvPlaybackFragment(videoId, parentCollectionId, purchaseId, this, IAS_GATE_REQUEST_CODE, startFromBeginning)
                tvHomeActivity?.navigateToFragment(nextFragment)
            }
            ItemDetailsOverviewRow.ACTION_TRAILER -> {
                // A collection uses its trailerId. A purchase uses its trailer id or 0, and any
                // other item yields 0.
                val trailerId = when(val item = model.item.value) {
                    is Collection -> item.trailerId
                    else -> (model.item.value as? Purchase)?.trailerId.orZero()
                }
                val nextFragment = TvPlaybackFragment(trailerId, parentCollectionId, purchaseId, this, IAS_GATE_REQUEST_CODE)
                tvHomeActivity?.navigateToFragment(nextFragment)
            }
            ItemDetailsOverviewRow.ACTION_MY_LIST -> { model.toggleMyList() }
            ItemDetailsOverviewRow.ACTION_METADATA -> {
                val dialog = TvMetadataDialog()
                // The dialog opens even when the item holds no metadata. The canonical collection
                // is passed only for videos.
                val item = (model.item.value as? MetadataHolder)
                item?.let {
                    dialog.setMetadata((it as? Video)?.canonicalCollection, it.cast, it.crew, it.genres, it.tags)
                }

                // A canonical collection opens its parent's details and keeps the current purchase
                // id. Cast, crew, genre and tag entries open a search grid.
                dialog.onItemSelected = { selectedItem ->
                    if (selectedItem is Metadata.CanonicalCollection) {
                        selectedItem.parent?.let {
                            val detailsFragment = newInstance(it, parentPurchaseId = purchaseId)
                            tvHomeActivity?.navigateToFragment(detailsFragment)
                        }
                    } else {
                        startSearchFragment(selectedItem)
                    }
                }
                dialog.show(childFragmentManager)
            }
            ItemDetailsOverviewRow.ACTION_BUY_OR_RENT -> {
                // Purchases open the in-app buy or rent flow from here. Other items let the
                // activity close the details and open its purchase dialog.
                if (model.item.value is Purchase) {
                    triggerPurchaseDialog()
                } else {
                    tvHomeActivity?.closeDetailsAndOpenPurchaseDialog()
                }
            }
            ItemDetailsOverviewRow.ACTION_PURCHASE_OPTIONS -> {
                showPurchaseOptionsDialog()
            }
            ItemDetailsOverviewRow.ACTION_UNABLE_TO_LOAD -> {
                (model.item.value as? Purchase)?.let {
                    refreshPurchaseAccess(it)
                }
            }
            ItemDetailsOverviewRow.ACTION_RESUME_REGISTRATION -> {
                val subscribeFragment = TvSubscriptionFragment.newInstance(
                    launchMode = TvSubscriptionFragment.LaunchMode.FINISH_SUBSCRIPTION
                )
                tvHomeActivity?.navigateToFragment(subscribeFragment)
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Hide or show the metadata dialog together with this fragment
        val categoryDialog = childFragmentManager.findFragmentByTag(TvMetadataDialog::class.java.name) as? TvMetadataDialog
        if (categoryDialog != null) {
            if (hidden) {
                categoryDialog.dialog?.hide()
            } else  {
                categoryDialog.restoreFocus()
                categoryDialog.dialog?.show()
            }
        }
    }

    private inner class ItemViewClickedListener : DefaultItemViewClickedListener {
        override fun onItemClicked(itemViewHolder: Presenter.ViewHolder, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
            super.onItemClicked(itemViewHolder, item, rowViewHolder, row)
        }

        /**
         * A video clicked in a row opens its details screen, not playback. It carries the
         * adapter's purchase button text and falls back to this screen's purchase id.
         */
        override fun getVideoFragment(video: Video, collectionId: Long?, purchaseId: Long?) : Fragment {
            val purchaseButtonText = (adapter as? TvCollectionDetailAdapter)?.getPurchaseButtonText()
            // A season row's parent is the season: its videos still belong to the purchase shown here.
            return TvItemDetailsFragment.newInstance(video, collectionId, purchaseId ?: this@TvItemDetailsFragment.purchaseId, purchaseButtonText)
        }
        override fun getActivity(): TvHomeActivity? = tvHomeActivity
        /**
         * Videos have no parent here. Otherwise the row whose id equals rowId is looked up, and if
         * it is a ListRow backed by an ItemArrayAdapter, that adapter's item is returned. An
         * unmatched row falls back to the item being shown.
         */
        override fun getParent(rowId: Long): Item? {
            // Determine the collection hosting this list of video thumbnails
            val parentCollection = when (itemClass) {
                Video::class -> { null }
                else -> { (model.adapter.value?.items?.firstOrNull { it.id == rowId} as? ListRow)?.adapter?.let {
                    (it as? ItemArrayAdapter)?.item
                } ?: model.item.value}
            }
            return parentCollection
        }
    }

    /**
     * Nothing happens until both the image view and a blurred thumbnail URL exist. The request
     * uses the application context, so it is not bound to this fragment's lifecycle.
     */
    private fun loadBlurredBackground() = backgroundImageView?.let {
        val glide = GlideApp.with(it.context.applicationContext)

        model.item.value?.thumbnail?.blurred?.let { blurredUrl ->
            glide.load(blurredUrl)
                .placeholder(ThemeManager.getPlaceholderDrawable(it.context))
                .transition(DrawableTransitionOptions.with(BlurredBackgroundTransitionFactory))
                .addListener(BackgroundRequestListener())
                .into(it)
        }
    }

    private fun isDetailsRowCentered() : Boolean {
        return model.item.value is Video
    }

    private fun startSearchFragment(item: Metadata) {
        // Create an instance of the data source to back the search results
        val actor = (item as? Metadata.CastMember)?.actor
        val crewName = (item as? Metadata.CrewMember)?.name
        val tag = (item as? Metadata.Tag)?.name
        // The data source gets the genre keyword, while the title below uses the genre's display
        // name.
        val ds = MetadataSearchVideoDataSource(actor,
            crewName,
            (item as? Metadata.Genre)?.keyword,
            tag)
        // The title comes from the first non-null of actor, crew name, genre name and capitalized
        // tag. The grid gets an empty string when all are null.
        val searchTitle = actor ?: crewName ?: (item as? Metadata.Genre)?.name ?: tag?.capitalize()

        // Jump to a new search results view
        val categoryFragment = TvItemsGridFragment.newInstance(
            searchTitle ?: "",
            ds,
            Screen.METADATA_SEARCH,
            parentCollectionId ?: (model.item.value as? Video)?.canonicalCollection?.id,
            if (itemClass == Video::class) itemId else null,
            if (itemClass == Purchase::class) itemId else null)
        tvHomeActivity?.navigateToFragment(categoryFragment)
    }


    /**
     * A collection detail adapter verifies access. On completion it rebuilds its options and
     * redraws all rows, and on error it only redraws. Any other adapter is just redrawn.
     */
    private fun refreshPurchaseAccess(purchase: Purchase) {
        (adapter as? TvCollectionDetailAdapter)?.let { detailsAdapter ->
            purchaseAccessDisposable = detailsAdapter.verifyAccess(purchase)
                .subscribeBy(
                    onError = {
                        detailsAdapter.notifyItemRangeChanged(0, detailsAdapter.size())
                    },
                    onComplete = {
                        detailsAdapter.setupOptions()
                        detailsAdapter.notifyItemRangeChanged(0, detailsAdapter.size())
                    }
                )
        } ?: run {
            adapter?.notifyItemRangeChanged(0, adapter?.size() ?: 0)
        }
    }

    /**
     * The SKUs come from the adapter's last access response. A SKU with no matching in-app
     * subscription is passed as null, and results other than Completed are ignored. [home] opens
     * the screen, also after these details were closed.
     */
    fun triggerPurchaseDialog(home: TvHomeActivity? = tvHomeActivity) {
        (model.item.value as? Purchase)?.let { purchase ->
            val purchaseSku = (adapter as? TvCollectionDetailAdapter)?.purchaseAccessResponse?.purchaseSkus?.purchaseSku
            val rentalSku = (adapter as? TvCollectionDetailAdapter)?.purchaseAccessResponse?.purchaseSkus?.rentalSku
            home?.let {
                SubscriptionHandler.observeInAppsOnce(it) { result ->
                    (result as? SubscriptionHandler.RequestResult.Completed<List<Subscription>>)?.let { purchases ->
                        val purchaseSubscription = purchases.value.firstOrNull { it.getId() == purchaseSku }
                        val rentSubscription = purchases.value.firstOrNull { it.getId() == rentalSku }
                        val subscriptionFragment = TvSubscriptionFragment.newInstanceForBuyOrRent(
                            purchase = purchase,
                            purchaseSubscription = purchaseSubscription,
                            rentalSubscription = rentSubscription
                        )
                        home.navigateToFragment(subscriptionFragment)
                    }
                }
            }
        }
    }

    /**
     * Defaults for missing arguments: item id 0, class Collection, no parent collection. For
     * example, ITEM_CLASS Purchase, ITEM_ID 42 and no PURCHASE_ID give purchaseId 42.
     */
    private fun readArgs() {
        arguments?.let {
            this.itemId = it.getLong(ITEM_ID, 0)

            this.itemClass = when (it.getString(ITEM_CLASS)) {
                Video::class.java.canonicalName -> Video::class
                Purchase::class.java.canonicalName -> Purchase::class
                else -> Collection::class
            }

            // A value of 0 or below means no parent collection.
            this.parentCollectionId = it.getLong(PARENT_COLLECTION_ID, 0)
                .takeIf { collectionId -> collectionId > 0 }

            this.purchaseId = it.getLong(PURCHASE_ID, 0)
                .takeIf { purchaseId -> purchaseId > 0 }
                ?: itemId.takeIf { itemClass == Purchase::class }

            this.purchaseButtonText = it.getString(PURCHASE_BUTTON_TEXT)
        }
    }

    /**
     * One shared cross-fade of CROSS_FADE_DURATION ms with cross-fading enabled. It is returned
     * for every load whatever the data source, so cached images fade in too.
     */
    private object BlurredBackgroundTransitionFactory : TransitionFactory<Drawable> {

        private val transition = DrawableCrossFadeTransition(CROSS_FADE_DURATION, true)

        override fun build(dataSource: DataSource?, isFirstResource: Boolean): Transition<Drawable> =
            transition
    }

    /**
     * Shown for ACTION_PURCHASE_OPTIONS. It only informs the user, and its button just dismisses
     * it.
     */
    private fun showPurchaseOptionsDialog() {
        val title = getString(R.string.product_purchase_unavailable_error_title_text)
        val message = getString(R.string.product_purchase_unavailable_text)

        TvFullScreenDialog.newInstance(title, message)
            .apply {
                setupConfirmButton(R.string.general_ok_button)
            }
            .show(childFragmentManager)
    }

    companion object {
        /**
         * Bundle keys written by newInstance and read back by readArgs.
         */
        const val ITEM_ID = "TvItemDetailsFragment.ItemId"
        const val PURCHASE_ID = "TvItemDetailsFragment.PurchaseId"
        const val ITEM_CLASS = "TvItemDetailsFragment.ItemClass"
        const val PARENT_COLLECTION_ID = "TvItemDetailsFragment.CollectionId"
        const val PURCHASE_BUTTON_TEXT = "TvItemDetailsFragment.PurchaseButtonText"

        private const val CROSS_FADE_DURATION = 200
        /**
         * Passed to every TvPlaybackFragment opened here and matched in onActivityResult.
         */
        private const val IAS_GATE_REQUEST_CODE = 1000

        fun newInstance(
            item: Item,
            parentCollectionId: Long? = null,
            parentPurchaseId: Long? = null,
            purchaseButtonText: String? = null
        ): TvItemDetailsFragment {
            val fragment = TvItemDetailsFragment()

            val args = Bundle().apply {
                putLong(ITEM_ID, item.id)

                // An explicit parent purchase id wins. Otherwise a Purchase item uses its own id,
                // and other items store none.
                val purchaseId = parentPurchaseId ?: if (item is Purchase) item.id else null
                purchaseId?.let {
                    putLong(PURCHASE_ID, it)
                }

                // The class is stored by canonical name. readArgs maps unrecognised names to
                // Collection.
                putString(ITEM_CLASS, item::class.java.canonicalName)

                parentCollectionId?.let {
                    putLong(PARENT_COLLECTION_ID, it)
                }

                // A null text is stored as null, and readArgs reads it back as null.
                putString(PURCHASE_BUTTON_TEXT, purchaseButtonText)
            }

            fragment.arguments = args
            return fragment
        }
    }
}
