/*
 * Tests Preferences: what clearAll keeps, how the app review prompt is counted, and fallbacks to
 * old keys and default values. State is written through the Preferences API or, for old keys,
 * straight into the "default" shared preferences file. After each write, the values are read back
 * through Preferences properties.
 */
package tv.vhx.api

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.vhx.AppTest
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.api.models.video.Video
import tv.vhx.inapp.PurchaseData

class PreferencesTest : AppTest() {

    @Test
    fun clearAllDropsTheSessionButKeepsDeviceAndPendingPurchase() {
        // signIn stores a private token and returns the user id, which Preferences exposes as a
        // string.
        val userId = signIn()
        preferences.setPublicOAuthToken(OAuthToken("public-1", "bearer", 7200, null, "public"))
        // With both tokens stored, the private token has priority.
        assertEquals(preferences.privateOAuthToken, preferences.priorityOAuthToken)
        assertEquals(userId.toString(), preferences.userId)
        val deviceId = preferences.randomDeviceId
        // Stores all three pending-purchase values that clearAll must keep.
        preferences.setPendingSubscriptionPurchaseData(PurchaseData("monthly_subscription", "token-1", "order-1"))
        preferences.setPendingSubscriptionUser(SubscriptionUser("Ada", EMAIL))
        preferences.setPendingProductId(42)

        preferences.clearAll()
        assertFalse(preferences.isLoggedIn)
        // The elvis operator makes this assert that both values are null.
        assertNull(preferences.userId ?: preferences.priorityOAuthToken)
        // The random device id survives clearAll unchanged.
        assertEquals(deviceId, preferences.randomDeviceId)
        assertEquals("order-1", preferences.pendingSubscriptionPurchaseData!!.orderId)
        assertEquals(SubscriptionUser("Ada", EMAIL), preferences.pendingSubscriptionUser)
        assertEquals(42L, preferences.pendingProductId)
        // Setting the pending user to null removes it rather than storing an empty value.
        preferences.setPendingSubscriptionUser(null)
        assertNull(preferences.pendingSubscriptionUser)
    }

    @Test
    fun appReviewAfterThreeDistinctVideosOncePerVersion() {
        signIn()
        // Each call to increaseVideoViews records one view; repeated ids count once toward the
        // prompt.
        fun view(vararg ids: Long) = ids.forEach { preferences.increaseVideoViews(it) }
        // Videos 1, 1 and 2 are only two distinct videos, so no prompt yet; a third distinct video
        // triggers it.
        view(1, 1, 2)
        assertFalse(preferences.showAppReview())
        view(3)
        assertTrue(preferences.showAppReview())
        // Once saved for this version, the prompt stays off.
        preferences.saveAppReviewVersion()
        assertFalse(preferences.showAppReview())

        // Writes a stored review version other than the one just saved; views counted before the
        // change no longer count, so three new distinct videos are needed.
        app.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putInt("app_review_version", 500).commit()
        assertFalse(preferences.showAppReview())
        view(4, 5, 6)
        assertTrue(preferences.showAppReview())
    }

    @Test
    fun settingsFallBackToLegacyKeysAndBrandedDefaults() {
        // Old keys only: index 0 maps to HIGH quality, and show_continue_watching=false turns into
        // hideContinueWatching=true.
        app.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putInt("sync_quality_index", 0).putBoolean("show_continue_watching", false).commit()
        assertEquals(Video.DownloadQuality.HIGH, preferences.downloadQuality)
        // A value set by name replaces the value from the old index.
        preferences.setDownloadQuality("low")
        assertEquals(Video.DownloadQuality.LOW, preferences.downloadQuality)
        assertTrue(preferences.hideContinueWatching)
        // Autoplay defaults to on and light theme to off, as long as nothing is stored.
        assertTrue(preferences.autoplay)
        preferences.autoplay = false
        assertFalse(preferences.autoplay)
        assertFalse(preferences.useLightTheme)
    }
}
