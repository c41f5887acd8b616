/*
 * Refreshes one row. After start, every five minutes it fetches the row's collection items again
 * with forceUpdate, then sets any non-empty result on the row on the main thread. stop ends this.
 */
package tv.vhx.browse

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import tv.vhx.api.client.VimeoOTTApiClient

/** Fetches a row's items again at every period while started, and hands them to the row. */
class BrowseRowUpdateTask(private val adapter: BrowseRowAdapter) {

    companion object {
        private const val PERIOD_MINUTES = 5L
    }

    private var disposable: Disposable? = null

    fun start() {
        // A refresh already running is kept, so start may be called repeatedly.
        if (disposable?.isDisposed == false) return
        // Ticks that come while a fetch is running are dropped. A failed fetch ends the refresh
        // silently, and a later start begins a new one.
        disposable = Flowable.interval(PERIOD_MINUTES, PERIOD_MINUTES, TimeUnit.MINUTES)
            .onBackpressureDrop()
            .concatMap { VimeoOTTApiClient.product(adapter.product).collection(adapter.collection).items(forceUpdate = true) }
            .filter { it.items.isNotEmpty() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ adapter.items = it.items }, {})
    }

    fun stop() {
        disposable?.dispose()
    }
}
