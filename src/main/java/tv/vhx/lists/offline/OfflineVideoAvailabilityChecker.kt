package tv.vhx.lists.offline

import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import java.io.File
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.tvod.PurchaseManager

object OfflineVideoAvailabilityChecker {

    /**
     * Removes, off the main thread, the downloads that can no longer be played: those whose
     * licence has expired and those unlocked by a purchase that has expired.
     */
    fun check() {
        val offlineContentApi = VimeoOTTApiClient.offlineContentApi
        val purchaseApi = VimeoOTTApiClient.PurchaseApiClient

        val itemsOfExpiredPurchases = purchaseApi.getExpiredPurchases()
            .flattenAsObservable { it }
            .doOnNext { PurchaseManager.sethasAccessFor(it, false) }
            .concatMapSingle { purchaseApi.getPurchaseInfos(it.id) }
            .flatMapIterable { it }
            .map { it.itemId }
            .collectInto(HashSet<Long>()) { ids, id -> addWithStoredChildren(ids, id) }

        Single.zip(offlineContentApi.getAllVideos(), itemsOfExpiredPurchases,
            BiFunction { videos: List<OfflineVideo>, expiredItemIds: Set<Long> ->
                val now = System.currentTimeMillis()
                videos.filter { (it.expirationDate in 1 until now) || it.id in expiredItemIds }
            })
            .subscribeOn(Schedulers.io())
            .subscribe({ unavailable ->
                unavailable.forEach { offlineVideo ->
                    offlineVideo.path?.let { File(it).delete() }
                    offlineContentApi.delete(offlineVideo)
                }
            }, AnalyticsClient::logException)
    }

    /** Adds [id] and, when it is a stored collection, the items stored under it (a series' seasons and their videos). */
    private fun addWithStoredChildren(ids: MutableSet<Long>, id: Long) {
        if (ids.add(id)) VimeoOTTLocalStorage.itemRelationshipDao.getChildren(id, 1)
            .forEach { if (it is Collection) addWithStoredChildren(ids, it.id) else ids.add(it.id) }
    }
}
