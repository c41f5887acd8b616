package tv.vhx.search

import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedList
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.legacy.ListReceiverError
import tv.vhx.extension.setPadding
import tv.vhx.lists.Listable
import tv.vhx.util.NetworkState

class SearchFragment : BaseFragment() {

    private lateinit var viewModel: SearchViewModel
    private var results = emptyList<Results>()
    private val pagerAdapter = SearchPagerAdapter()

    override val screen: Screen?
        get() = Screen.SEARCH

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflate(inflater, R.layout.fragment_search, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this).get(SearchViewModel::class.java)

        // The pager copies the listener into each page when it builds it, so it is set before the adapter.
        pagerAdapter.onSearchItemSelectedListener = { result ->
            when (result) {
                is SearchAdapter.SearchItemSelectedResult.Selected -> homeActivity?.onItemSelected(result.item)
                SearchAdapter.SearchItemSelectedResult.NetworkError ->
                    Toast.makeText(requireContext(), R.string.general_network_error_text, Toast.LENGTH_SHORT).show()
            }
        }
        val viewPager = view.findViewById<ViewPager>(R.id.search_view_pager)
        viewPager.adapter = pagerAdapter
        viewPager.setPadding(bottom = homeActivity?.tabBarHeight ?: 0)
        view.findViewById<TabLayout>(R.id.search_tab_layout).setupWithViewPager(viewPager)

        results = listOf(
            Results(pagerAdapter.videoAdapter, viewModel.videoResults, viewModel.videoNetworkState),
            Results(pagerAdapter.collectionAdapter, viewModel.collectionResults, viewModel.collectionNetworkState)
        )

        val query = view.findViewById<EditText>(R.id.search_query)
        onQueryChanged(query.text.toString())
        query.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = onQueryChanged(s.toString())
        })
    }

    private fun onQueryChanged(query: String) {
        viewModel.search(query)
        results.forEach {
            it.listPending = query.isNotBlank()
            if (query.isBlank()) it.adapter.clear()
            it.adapter.stage = if (query.isBlank()) SearchAdapter.Stage.NO_INPUT else SearchAdapter.Stage.SEARCHING
        }
    }

    /** Feeds one tab's adapter with its results, and its stage with their network state. */
    private inner class Results(
        val adapter: SearchAdapter,
        results: LiveData<PagedList<Listable>>,
        private val networkState: LiveData<NetworkState>
    ) {
        /**
         * A new search's list is on its way. The stage stays SEARCHING until it is in the adapter: the rows
         * the adapter counts beside the results must not change between a count and the list's own updates.
         */
        var listPending = false

        init {
            results.observe(viewLifecycleOwner, Observer {
                adapter.submitList(it) {
                    listPending = false
                    updateStage()
                }
            })
            // A failed load goes to the adapter: while a new search's list is pending it was the first page.
            networkState.observe(viewLifecycleOwner, Observer { state ->
                state?.exception?.let { adapter.onError(ListReceiverError(it), if (listPending) 1 else 2) } ?: updateStage()
            })
        }

        private fun updateStage() {
            if (adapter.stage == SearchAdapter.Stage.NO_INPUT) return
            val stage = if (listPending || networkState.value == NetworkState.LOADING) SearchAdapter.Stage.SEARCHING else SearchAdapter.Stage.LOADED
            if (adapter.stage != stage) adapter.stage = stage
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Tablets re-grid the result pages for the new orientation.
        pagerAdapter.notifyDataSetChanged()
    }

    override fun onBackPressed() = false
}
