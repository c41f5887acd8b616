/*
 * Checks customer fetching and the clearing of local storage. The customer test reads the customer
 * of a signed-in user who has one subscription granted on the server, then round-trips it through
 * preferences. The storage test stores a video and an offline record with the same id, then clears
 * storage twice inside one onIo block: first keeping offline content, then not.
 */
package tv.vhx.api.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.vhx.AppTest
import tv.vhx.VHXApplication
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.util.download.manager.getProductApiClient

class VimeoOTTApiClientTest : AppTest() {

    @Test
    fun customerIsFetchedWithItsSubscriptionAndKeptInPreferences() {
        val userId = signIn()
        server.setAccess(42, true)
        // The signed-in user's id is passed as a string.
        val customer = VimeoOTTApiClient.CustomerApiClient("7", userId.toString()).get().blockingGet()
        assertEquals(EMAIL, customer.email)
        assertTrue(customer.hasSubscriptionFor(42))
        assertFalse(customer.hasSubscriptionFor(43))

        preferences.setCustomer(customer)
        assertEquals(customer, preferences.customer)
    }

    @Test
    fun clearingLocalStorageKeepsOfflineContentUnlessAsked() {
        val db = VHXApplication.database
        // A found row maps to true and a lookup error to false, so a missing video reads as false
        // instead of throwing.
        fun stored() = db.videos().get(102).map { true }.onErrorReturnItem(false).blockingGet()
        val counts = onIo {
            getProductApiClient().video(102).get(true).blockingGet()
            db.offlineVideos().save(OfflineVideo(id = 102))
            val before = stored()
            VimeoOTTLocalStorage.clear(false)
            val kept = db.offlineVideos().count().blockingGet()
            VimeoOTTLocalStorage.clear(true)
            listOf(before, stored(), kept, db.offlineVideos().count().blockingGet())
        }
        // The video is gone after clearing, the offline record survives clear(false), and
        // clear(true) removes it.
        assertEquals(listOf(true, false, 1, 0), counts)
    }
}
