/*
 * Holds search state for both result kinds. Each kind has its own data source factory and its own
 * network state LiveData. Each also exposes paged results built from its factory with the search
 * page size. search sends one query to both factories, and onCleared disposes both.
 */
package tv.vhx.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.paging.PagedList
import androidx.paging.toLiveData
import tv.vhx.api.ApiServices
import tv.vhx.lists.Listable
import tv.vhx.util.NetworkState

class SearchViewModel : ViewModel() {

    val videoNetworkState : MutableLiveData<NetworkState> = MutableLiveData()
    val collectionNetworkState : MutableLiveData<NetworkState> = MutableLiveData()

    private var videoDataSourceFactory = SearchDataSource.Factory(true, videoNetworkState)
    private var collectionDataSourceFactory = SearchDataSource.Factory(false, collectionNetworkState)

    /**
     * A new PagedList is emitted each time the factory's last source is invalidated, for example
     * by search.
     */
    val videoResults: LiveData<PagedList<Listable>> = videoDataSourceFactory.toLiveData(ApiServices.SEARCH_PAGE_SIZE)
    val collectionResults: LiveData<PagedList<Listable>> = collectionDataSourceFactory.toLiveData(ApiServices.SEARCH_PAGE_SIZE)

    override fun onCleared() {
        videoDataSourceFactory.dispose()
        collectionDataSourceFactory.dispose()
        super.onCleared()
    }

    fun search(query: String) {
        videoDataSourceFactory.updateQuery(query)
        collectionDataSourceFactory.updateQuery(query)
    }

    fun loadedBothFirstPages(): Boolean {
        // True when each kind either has at least one loaded item or has a successful last
        // request, which covers empty results; a null list or state counts as not loaded.
        return (videoResults.value?.isEmpty() == false || videoNetworkState.value == NetworkState.LOADED)
                && (collectionResults.value?.isEmpty() == false || collectionNetworkState.value == NetworkState.LOADED)
    }
}
