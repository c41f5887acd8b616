/*
 * A Leanback vertical grid shows cards from a paged data source passed in the arguments, fetches
 * more pages as the selection nears the loaded end, and sends a screen analytics event whenever it
 * is shown. newInstance stores the title, the data source, the screen name and any given ids in
 * the arguments. Missing ids read back as 0 and are turned into null by takeIf { it > 0 }.
 * onCreate installs the presenter and listeners, and onViewCreated builds the adapter, whose
 * LOADED state starts the entrance transition. Cards are bound again whenever the host activity's
 * authentication LiveData emits.
 */
package tv.vhx.tv.details

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.OnItemViewSelectedListener
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.tv.DefaultItemViewClickedListener
import tv.vhx.tv.data.PagedDataSource
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.utils.PagedTypedArrayAdapter
import tv.vhx.tv.utils.TvCustomTopPaddingGridPresenter
import tv.vhx.util.NetworkState

class TvItemsGridFragment : VerticalGridSupportFragment() {

    companion object {
        private const val ARG_TITLE = "arg_title"
        private const val ARG_DATA_SOURCE = "arg_data_source"
        private const val ARG_PARENT_COLLECTION_ID = "arg_parent_collection_id"
        private const val ARG_VIDEO_ID = "arg_video_id"
        private const val ARG_SCREEN = "arg_screen"
        private const val ARG_PURCHASE_ID = "arg_purchase_id"

        /**
         * The distance, in grid rows from the last loaded row, within which a selection requests
         * the next page.
         */
        private const val VISIBLE_THRESHOLD = 8

        fun newInstance(
            title: String,
            dataSource: PagedDataSource,
            screen: Screen? = Screen.NONE,
            parentCollectionId: Long? = null,
            videoId: Long? = null,
            purchaseId: Long? = null
        ) = TvItemsGridFragment().apply {
            // The data source is read back with getParcelable, so it must be stored as a
            // Parcelable.
            arguments = bundleOf(
                ARG_DATA_SOURCE to dataSource,
                ARG_TITLE to title
            ).apply {
                parentCollectionId?.let  { this.putLong(ARG_PARENT_COLLECTION_ID, it) }
                videoId?.let  { this.putLong(ARG_VIDEO_ID, it) }
                // The screen is stored by enum name so that Screen.valueOf can rebuild it in
                // sendScreenEvent.
                screen?.let { this.putString(ARG_SCREEN, it.name) }
                purchaseId?.let { this.putLong(ARG_PURCHASE_ID, it) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState == null) {
            // The transition is prepared only on a fresh creation, so a restored fragment does not
            // wait for startEntranceTransition.
            prepareEntranceTransition()
        }

        setupFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // set title
        title = requireArguments().getString(ARG_TITLE)

        // create adapter
        val purchaseId: Long? = requireArguments().getLong(ARG_PURCHASE_ID).takeIf { it > 0 }
        val pageSize = VimeoOTTApiClient.settings.collectionsPageSize
        // fetchPage reads the data source from the arguments again on each call, so the adapter
        // holds no reference of its own to it.
        val adapter = object : PagedTypedArrayAdapter(
            pageSize,
            purchaseId,
            false,
            pageSize,
            CardPresenter(purchaseId = purchaseId)
        ) {
            // Pages come from the data source passed in the fragment arguments
            override fun fetchPage(page: Int, perPage: Int) =
                requireArguments().getParcelable<PagedDataSource>(ARG_DATA_SOURCE)!!.fetchPage(page, perPage)
        }.apply {
            networkState.observe(viewLifecycleOwner) {
                // A completed load, empty or not, starts the entrance transition; later calls do
                // nothing.
                if (it == NetworkState.LOADED) {
                    startEntranceTransition()
                }
            }
        }
        setAdapter(adapter)
        (activity as? TvHomeActivity)?.authenticationLiveData?.observe(
            viewLifecycleOwner
        ) {
            // Marks every loaded item as changed, so each card is bound again after authentication
            // changes.
            getAdapter()?.let { gridAdapter ->
                gridAdapter.notifyItemRangeChanged(0, gridAdapter.size())
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // send screen analytics
        sendScreenEvent()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // send screen analytics
        if (!hidden) {
            sendScreenEvent()
        }
    }

    private fun sendScreenEvent() {
        // onResume also runs while the fragment is hidden. This check keeps a hidden fragment
        // silent, and onHiddenChanged sends the event once it is shown. Not isVisible: on the first
        // resume the window is not attached yet.
        if (!isHidden) {
            arguments?.let {
                // getLong returns 0 for a missing key, so ids that newInstance left out come out
                // as null here.
                val parentCollectionId = it.getLong(ARG_PARENT_COLLECTION_ID).takeIf { num -> num > 0 }
                val videoId = it.getLong(ARG_VIDEO_ID).takeIf { num -> num > 0 }

                AnalyticsClient.sendScreenEvent(
                    Screen.valueOf(it.getString(ARG_SCREEN, Screen.NONE.value)),
                    parentCollectionId,
                    videoId
                )
            }
        }
    }

    private fun setupFragment() {
        gridPresenter = TvCustomTopPaddingGridPresenter()

        onItemViewClickedListener = object : DefaultItemViewClickedListener {
            // Hands the listener the host only when it is a TvHomeActivity, otherwise null.
            override fun getActivity() = this@TvItemsGridFragment.activity as? TvHomeActivity
        }

        setOnItemViewSelectedListener(OnItemViewSelectedListener { _, item, _, _ ->
            val pagedAdapter = adapter as? PagedTypedArrayAdapter
            if (pagedAdapter != null) {
                val itemPosition = pagedAdapter.items.indexOf(item)
                // For example, with 5 columns and 100 items loaded, rowsLoaded is 20. Selecting
                // item 50 gives row 10, and 20 - 10 = 10 is above 8, so nothing is fetched.
                // Selecting item 60 gives row 12, and 20 - 12 = 8, which triggers fetchNextPage.
                val row = itemPosition / gridPresenter.numberOfColumns
                val rowsLoaded = pagedAdapter.size() / gridPresenter.numberOfColumns

                if (rowsLoaded - row <= VISIBLE_THRESHOLD) {
                    // This runs on each qualifying selection, so several selections near the end
                    // can each call fetchNextPage.
                    pagedAdapter.fetchNextPage()
                }
            }
        })
    }
}
