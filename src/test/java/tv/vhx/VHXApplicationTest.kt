/*
 * Tests VHXApplication's process-wide behavior: the start-up sequence, signing out and
 * relaunching, and its static helpers for support, the store page, toasts and plural strings. Each
 * test builds its state through AppTest helpers and the local API server, then calls the
 * VHXApplication companion directly. Start-up is replayed in place by closing the database and
 * clearing the once-only flag before calling onCreate again. Waits on background work go through
 * idleUntil rather than fixed delays.
 */
package tv.vhx

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.vimeo.player.vhx.FetchListener
import com.vimeo.player.vhx.VHXClient
import com.vimeo.player.vhx.model.VHXVideoInfo
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tv.vhx.api.client.local.VimeoOTTLocalStorage.CollectionStorage
import tv.vhx.api.client.onIo
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.support.ZendeskActivity
import tv.vhx.util.download.manager.getProductApiClient

class VHXApplicationTest : AppTest() {

    @Test
    fun startUpSetsUpThePlayerWithTheStoredTokenMigratesPreferencesAndChecksTheStore() {
        // A signed-in user gives start-up a stored token to hand to the player client.
        signIn()
        // The player client starts out with a stale token and an unreachable address, so loading
        // video 102 later succeeds only if onCreate sets the client up again with the stored
        // token.
        VHXClient.initWithAccessToken("stale", "http://127.0.0.1:1/", { "stale" }, "")
        // Writes the setting under its old key in the "default" file; after start-up it must be
        // readable through Preferences and gone from the old key.
        app.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putBoolean("receive_notifications", true).commit()
        // Clears the Rx error handler so that the non-null check after onCreate shows start-up
        // installed one.
        RxJavaPlugins.setErrorHandler(null)

        // The sandbox outlives a process: start the app again as a new process would.
        VHXApplication.database.close()
        // Resets the private static flag through reflection; without this, onCreate would skip the
        // one-time setup, and the database closed above would stay closed.
        VHXApplication::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        app.onCreate()

        // Start-up must have installed a handler for Rx errors.
        assertNotNull(RxJavaPlugins.getErrorHandler())
        // The old "receive_notifications" value was carried over into Preferences.
        assertTrue(preferences.receiveNotifications)
        assertFalse(app.getSharedPreferences("default", Context.MODE_PRIVATE).contains("receive_notifications"))
        var loaded: VHXVideoInfo? = null
        VHXClient.getInstance().loadVHXVideoInfo(102, object : FetchListener<VHXVideoInfo> {
            override fun onSuccess(info: VHXVideoInfo) { loaded = info }
            override fun onFailure(throwable: Throwable?) {}
        })
        // Both arrive asynchronously: the video info through the set-up client, and the store
        // version from the store check.
        idleUntil { loaded != null && preferences.appStoreVersion != null }
    }

    @Test
    fun signOutKeepsOnlyThePreviousEmailAndRestartRelaunches() {
        // Fills every kind of state that sign-out must handle: the session, the email, purchase
        // access, stored collection items and the My List cache.
        signIn()
        preferences.setUserEmail(EMAIL)
        preferences.setPurchaseAccess(501, true)
        val client = getProductApiClient()
        onIo { client.items(1).blockingGet() }
        client.myListManager.fetchMyListItems(1).blockingGet()

        // Sign-out clears the login and purchases and keeps only the email, stored as
        // previousEmail.
        VHXApplication.signOut()
        assertFalse(preferences.isLoggedIn || preferences.hasPurchases())
        assertNull(preferences.getUserEmail(null) ?: preferences.customer)
        assertEquals(EMAIL, preferences.previousEmail)
        // The in-memory My List cache of the same client instance is emptied.
        assertTrue(client.myListManager.cache.isEmpty())
        // Stored collections are deleted in the background; CollectionStorage(10).get() failing is
        // what signals that collection 10 is gone.
        idleUntil { onIo { CollectionStorage(10).get().map { false }.onErrorReturnItem(true).blockingGet() } }
        // Browse stores My List again for the next viewer: none of the previous viewer's items come with it.
        onIo { client.items(1).blockingGet() }
        // The My List collection is read by its fixed id in storage.
        assertTrue(onIo { CollectionStorage(MyListManager.MY_LIST_COLLECTION_FAKE_ID).items().blockingGet() }.isEmpty())

        val screen = Robolectric.buildActivity(ZendeskActivity::class.java).setup().get()
        // restart must start LauncherActivity marked fromSignOut with FLAG_ACTIVITY_CLEAR_TOP and
        // finish the calling screen.
        VHXApplication.restart(screen)
        val relaunch = shadowOf(screen).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name, relaunch.component!!.className)
        assertTrue(relaunch.getBooleanExtra("fromSignOut", false) && relaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun supportStorePageToastsAndQuantityStrings() {
        val screen = Robolectric.buildActivity(ZendeskActivity::class.java).setup().get()
        // With support available, the call opens ZendeskActivity rather than falling back to
        // email.
        VHXApplication.openZendeskActivityOrEmail(screen)
        assertEquals(ZendeskActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        VHXApplication.openAppPageOnGooglePlay()
        // The store intent is started from the application context, which is why it must carry
        // FLAG_ACTIVITY_NEW_TASK.
        val market = shadowOf(app).nextStartedActivity
        assertEquals("market://details?id=tv.vhx", market.dataString)
        assertTrue(market.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Without a store app the web page opens.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=tv.vhx"))
        // Registers a browser only for the web URL; together with checkActivities(true), starting
        // the market intent then fails, which exercises the fallback.
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        shadowOf(app).checkActivities(true)
        VHXApplication.openAppPageOnGooglePlay()
        assertEquals(web.data, shadowOf(app).nextStartedActivity.data)

        // Each toast is requested from a background thread and only shows once the main looper
        // runs, hence the idleUntil that follows.
        Thread { VHXApplication.showToast("Saved") }.apply { start() }.join()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Saved" }
        Thread { VHXApplication.showToast(R.string.general_network_error_text) }.apply { start() }.join()
        idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.general_network_error_text) }

        val attempts = app.resources.getIdentifier("pinpuk_attempts", "plurals", "android")
        // Uses a framework plural because the app's own plurals are not needed here; the quantity
        // selects the singular or plural form.
        assertEquals("You have %d remaining attempt before SIM is locked.", VHXApplication.getQuantityString(1, attempts))
        // With a format, the quantity and the plural text are filled into "%d: %s", giving "3:
        // ..."; the plural's own %d stays literal, so the plural text is fetched without format
        // arguments.
        assertEquals("3: You have %d remaining attempts before SIM is locked.", VHXApplication.getQuantityString("%d: %s", 3, attempts))
    }
}
