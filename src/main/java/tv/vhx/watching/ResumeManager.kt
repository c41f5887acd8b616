/*
 * Builds the Continue watching collection under a fixed id. Reading collection first tries local
 * collection storage; only when that read fails does it save a new DYNAMIC collection whose three
 * links all point at the watching URL. The URL is formatted anew on each read of collection, from
 * the base URL in preferences and the product's URI.
 */
package tv.vhx.watching

import io.reactivex.Single
import java.util.Locale
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionLinks
import tv.vhx.api.models.collection.CollectionType

/**
 * The dynamic "Continue watching" collection, whose items come from /me/watching (as My List's
 * come from /me/watchlist).
 */
class ResumeManager(private val productApiClient: VimeoOTTApiClient.ProductApiClient) {

    companion object {
        const val RESUME_COLLECTION_FAKE_ID = -1L
        /**
         * With base URL B and product URI P this becomes B/me/watching?product=P.
         */
        private const val WATCHING_URI = "%s/me/watching?product=%s"
    }

    private val collectionStorage = VimeoOTTLocalStorage.CollectionStorage(RESUME_COLLECTION_FAKE_ID)

    /**
     * The stored collection, or a new one saved on first use.
     */
    val collection: Single<Collection>
        get() {
            val watchingUrl = WATCHING_URI.format(Locale.US, VHXApplication.preferences.baseUrl,
                productApiClient.productRemoteAPIClient.productURI)

            return collectionStorage.get()
                .onErrorResumeNext {
                    collectionStorage.save(Collection(
                        RESUME_COLLECTION_FAKE_ID,
                        VHXApplication.getString(R.string.general_section_continue_watching_text),
                        slug = VHXApplication.getString(R.string.continue_watching_slug),
                        type = CollectionType.DYNAMIC,
                        links = CollectionLinks(watchingUrl, watchingUrl, watchingUrl)
                    ))
                }
        }
}
