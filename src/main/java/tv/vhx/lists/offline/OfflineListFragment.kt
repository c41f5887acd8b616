/*
 * The offline tab reads the stored offline videos and looks each one up in local storage. It shows
 * them in stored order and reloads the list when the app returns to the foreground.
 */
package tv.vhx.lists.offline

import io.reactivex.Flowable
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.VimeoOTTApiClient.VideoApiClient.FetchPriorityStrategy
import tv.vhx.lists.UserListFragment
import tv.vhx.util.download.manager.getProductApiClient

/** The downloaded and queued videos, as stored when their download began. */
class OfflineListFragment : UserListFragment(R.drawable.ic_empty_offline, R.string.library_empty_state_offline_text) {

    override fun loadContent() {
        val client = getProductApiClient()
        // concatMapMaybe keeps the stored order. A video with no local copy completes empty and is
        // skipped. A failed lookup is also skipped through onErrorComplete, so one bad video does
        // not fail the whole list.
        load(VimeoOTTApiClient.offlineContentApi.getAllVideos().flatMap { offlineVideos ->
            Flowable.fromIterable(offlineVideos)
                .concatMapMaybe { client.video(it.id).get(FetchPriorityStrategy.LOCAL).firstElement().onErrorComplete() }
                .toList()
        })
    }

    override fun onEnteredForeground() {
        super.onEnteredForeground()
        loadContent()
    }
}
