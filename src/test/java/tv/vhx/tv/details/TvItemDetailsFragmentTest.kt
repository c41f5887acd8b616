/*
 * Tests TvItemDetailsFragment on the TV home against the test server. The tests cover the overview
 * actions it offers for collections, videos and purchases under different sign-in and access
 * states, and what each action opens. They also cover the related and season rows, the screen
 * events, the loading overlay, the error and retry path, and the geo-block notice. Each test
 * launches TvHomeActivity, opens details through TvTest.open, waits with idleUntil for
 * asynchronous loads, dispatches actions with click, and reads the outcome from the fragment on
 * top. Purchase tests first fetch purchases while access is granted, so the purchase is stored,
 * and then revoke access.
 */
package tv.vhx.tv.details

import android.graphics.drawable.TransitionDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.leanback.widget.Action
import androidx.leanback.widget.ListRow
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tv.vhx.R
import tv.vhx.api.authentication.OAuthInterceptor
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video
import tv.vhx.inapp.PurchaseData
import tv.vhx.tv.TvErrorFragment
import tv.vhx.tv.TvTest
import tv.vhx.tv.details.ItemDetailsOverviewRow.Companion.ACTION_BUY_OR_RENT
import tv.vhx.tv.details.ItemDetailsOverviewRow.Companion.ACTION_CONTINUE_WATCHING
import tv.vhx.tv.details.ItemDetailsOverviewRow.Companion.ACTION_METADATA
import tv.vhx.tv.details.ItemDetailsOverviewRow.Companion.ACTION_MY_LIST
import tv.vhx.tv.details.ItemDetailsOverviewRow.Companion.ACTION_PURCHASE_OPTIONS
import tv.vhx.tv.details.ItemDetailsOverviewRow.Companion.ACTION_RESUME_REGISTRATION
import tv.vhx.tv.details.ItemDetailsOverviewRow.Companion.ACTION_START_OVER
import tv.vhx.tv.details.ItemDetailsOverviewRow.Companion.ACTION_START_WATCHING
import tv.vhx.tv.details.ItemDetailsOverviewRow.Companion.ACTION_TRAILER
import tv.vhx.tv.details.ItemDetailsOverviewRow.Companion.ACTION_UNABLE_TO_LOAD
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.subscription.TvSubscriptionFragment
import tv.vhx.util.download.manager.getProductApiClient

class TvItemDetailsFragmentTest : TvTest() {

    /**
     * Runs the block on a new thread and joins it, so a blocking API call does not run on the test
     * thread.
     */
    private fun inBackground(block: () -> Unit) = Thread(block).apply { start() }.join()

    /**
     * Reads the video id and the start-from-beginning flag from the arguments of the playback
     * fragment on top; the cast fails if anything else is on top.
     */
    private fun playbackArgs() = (top as TvPlaybackFragment).requireArguments()
        .let { it.getLong("TvPlaybackFragment.videoId") to it.getBoolean("TvPlaybackFragment.startFromBeginning") }

    /**
     * Returns the first child fragment of type T, or null if there is none.
     */
    private inline fun <reified T : Fragment> child(d: TvItemDetailsFragment) = d.childFragmentManager.fragments.filterIsInstance<T>().firstOrNull()

    @Test
    fun collectionDetailsShowOverviewRelatedRowAndScreenEvent() {
        launch()
        val d = open(11, Collection::class)
        // A null in related means a card that is not an Item yet, so the test waits until every
        // card holds one.
        idleUntil { actions(d).isNotEmpty() && related(d).none { it == null } }
        val row = d.adapter.get(0) as ItemDetailsOverviewRow
        assertEquals("Night Shift", row.detailItem.name)
        // A collection with free videos plays; signed out there is no My List, it has no trailer or metadata.
        assertEquals(listOf(ACTION_START_WATCHING), actions(d))
        // The related row holds collections 12 and 13, then 901.
        assertEquals(listOf(12L, 13L, 901L), related(d))
        assertEquals(11L, screenEvent("collection_detail").long("collection_id"))
        // The blurred picture cross-fades in over the placeholder.
        val background = d.requireView().findViewById<ImageView>(R.id.background)
        // The background is done once its drawable becomes a TransitionDrawable.
        idleUntil { background.drawable is TransitionDrawable }

        // The description opens in full in its dialog.
        var v: View? = find(d.requireView(), "A city precinct after dark.")
        // Walks up from the description text to the first ancestor that handles clicks.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as TvItemDescriptionDialog
        assertTrue(dialog.isShowing)
        assertEquals("A city precinct after dark.", dialog.findViewById<TextView>(R.id.text)!!.text.toString())
    }

    @Test
    fun startWatchingASeriesPlaysItsFirstEpisode() {
        launch()
        val d = open(11, Collection::class)
        // Each season gets a row of its episodes after the series' own row.
        idleUntil { d.adapter?.size() == 4 && (2..3).map { ids((d.adapter.get(it) as ListRow).adapter) } == listOf(listOf(111L, 112L, 113L), listOf(114L, 115L)) }
        click(d, ACTION_START_WATCHING)
        // Start watching plays the first episode, 111, without starting from the beginning.
        assertEquals(111L to false, playbackArgs())
    }

    @Test
    fun accessDecidesVideoActions() {
        signIn()
        launch()
        // Free: play; signed in: My List; with cast and genres: metadata.
        val free = open(102, Video::class)
        idleUntil { actions(free).size == 3 }
        assertEquals(listOf(ACTION_START_WATCHING, ACTION_MY_LIST, ACTION_METADATA), actions(free))
        // The screen event for video 102 reports collection 16.
        assertEquals(16L, screenEvent("video_detail").long("collection_id"))
        // Locked public video: subscribe takes the play slot, no start over.
        val locked = open(101, Video::class)
        idleUntil { ACTION_BUY_OR_RENT in actions(locked) }
        assertEquals(listOf(ACTION_BUY_OR_RENT, ACTION_MY_LIST, ACTION_METADATA), actions(locked))
        val subscribe = (locked.adapter.get(0) as ItemDetailsOverviewRow).actionsAdapter.get(0) as Action
        // On a locked video the first slot is labeled as subscribe.
        assertEquals(app.getString(R.string.subscription_subscribe_button), subscribe.label1)

    }

    @Test
    fun relatedCardOpensVideoWithinTheShownCollection() {
        launch()
        val d = open(10, Collection::class)
        // Collection 10's related row holds 102, 111, 121 and 201.
        idleUntil { related(d) == listOf(102L, 111L, 121L, 201L) }
        val row = d.adapter.get(1) as ListRow
        // A view holder from CardPresenter stands in for a clicked card; index 2 is video 121.
        d.onItemViewClickedListener.onItemClicked(CardPresenter().onCreateViewHolder(d.view as ViewGroup), row.adapter.get(2), null, row)
        idle()
        // A new details screen for 121 goes on top.
        assertEquals(121L, (top as TvItemDetailsFragment).requireArguments().getLong(TvItemDetailsFragment.ITEM_ID))
        // The collection shown, not the video's own canonical one (15), is reported.
        val event = screenEvent("video_detail")
        assertEquals(10L to 121L, event.long("collection_id") to event.long("video_id"))
    }

    @Test
    fun actionsDispatchById() {
        val user = signIn()
        launch()
        val d = open(12, Collection::class)
        idleUntil { related(d) == listOf(111L, 112L, 113L) && ACTION_MY_LIST in actions(d) }
        // Resume plays the last partly watched video; start over the first one from the beginning.
        click(d, ACTION_CONTINUE_WATCHING)
        // Continue watching plays 112 without starting from the beginning, while start over below
        // plays 111 from the beginning; back() removes playback each time.
        assertEquals(112L to false, playbackArgs())
        back()
        click(d, ACTION_START_OVER)
        assertEquals(111L to true, playbackArgs())
        back()
        click(d, ACTION_MY_LIST)
        // The first toggle puts 12 at the head of the server watchlist and updates the manager's
        // state; the second toggle removes it.
        idleUntil { server.watchlist(user).firstOrNull() == 12L && getProductApiClient().myListManager.isOnMyList(12) }
        click(d, ACTION_MY_LIST)
        idleUntil { 12L !in server.watchlist(user) }
        click(d, ACTION_METADATA)
        // The metadata dialog is found by a tag equal to its class name.
        assertTrue(d.childFragmentManager.findFragmentByTag(TvMetadataDialog::class.java.name) is TvMetadataDialog)
        // Buying outside a purchase closes the details for the subscription screen.
        click(d, ACTION_BUY_OR_RENT)
        assertTrue(top is TvSubscriptionFragment)
        // The details fragment itself is removed.
        assertFalse(d.isAdded)
    }

    /** Opens a purchase the user bought once (so it is stored) and has no access to now. */
    private fun openPurchase(id: Long, beforeOpen: () -> Unit = {}): TvItemDetailsFragment {
        signIn()
        server.setAccess(id, true)
        // This fetch stores the purchase while access is granted, and access is then revoked on
        // the server.
        inBackground { VimeoOTTApiClient.PurchaseApiClient.getPurchases().blockingGet() }
        server.setAccess(id, false)
        launch()
        // beforeOpen runs after launch and before the details open, so a test can change
        // preferences at that point.
        beforeOpen()
        return open(id, Purchase::class)
    }

    @Test
    fun purchaseActionsFollowAccess() {
        val d = openPurchase(501)
        // No access and no store product for its SKU: the purchase options notice, and the trailer.
        idleUntil { ACTION_PURCHASE_OPTIONS in actions(d) }
        // Purchase 501 without access shows the purchase options notice, followed by the trailer.
        assertEquals(listOf(ACTION_PURCHASE_OPTIONS, ACTION_TRAILER), actions(d))
        click(d, ACTION_PURCHASE_OPTIONS)
        assertTrue(child<TvFullScreenDialog>(d) != null)
        click(d, ACTION_TRAILER)
        // The trailer plays video 102.
        assertEquals(102L to false, playbackArgs())
        back()

        // A pending store purchase asks to resume registration.
        preferences.pendingSubscriptionPurchaseData = PurchaseData("purchase_item", "token", "order")
        // ACTION_UNABLE_TO_LOAD is dispatched although it is not shown, and the actions then
        // appear again with the pending purchase.
        click(d, ACTION_UNABLE_TO_LOAD)
        idleUntil { ACTION_RESUME_REGISTRATION in actions(d) }
        click(d, ACTION_RESUME_REGISTRATION)
        // Resuming registration opens the subscription screen with the resume title.
        assertEquals(app.getString(R.string.subscription_resume_registration_button),
            top.requireView().findViewById<TextView>(R.id.subscriptionTitle).text)
    }

    @Test
    fun tryAgainAfterAccessWasGrantedShowsAndPlaysThePurchasesVideos() {
        // A stale sign-in: the access check and the row's page are refused.
        val d = openPurchase(501) { preferences.setPrivateOAuthToken(OAuthToken("stale", "bearer", 7200, OAuthInterceptor.INVALID_TOKEN, "user")) }
        // The refused access check leaves only the unable-to-load action.
        idleUntil { ACTION_UNABLE_TO_LOAD in actions(d) }
        signIn()
        server.setAccess(501, true)
        // After signing in again and granting access, trying again reloads the actions and the
        // related row.
        click(d, ACTION_UNABLE_TO_LOAD)
        idleUntil { ACTION_START_WATCHING in actions(d) && related(d) == listOf(101L) }
        // The granted access is saved in preferences.
        assertTrue(preferences.getPurchaseAccess(501))
        click(d, ACTION_START_WATCHING)
        assertEquals(101L to false, playbackArgs())
    }

    @Test
    fun rentalOffersItsStorePriceAndRentingNeverCompletes() {
        val d = openPurchase(502)
        idleUntil { ACTION_BUY_OR_RENT in actions(d) }
        // The rent label includes the store price of $3.99.
        val rent = app.getString(R.string.product_rent_text, "$3.99")
        assertEquals(rent, ((d.adapter.get(0) as ItemDetailsOverviewRow).actionsAdapter.get(0) as Action).label1)
        click(d, ACTION_BUY_OR_RENT)
        val store = top.requireView()
        val offers = store.findViewById<ViewGroup>(R.id.subscriptionOffers)
        // The store screen lists exactly one offer, with the same label.
        idleUntil { offers.childCount == 1 }
        val offer = offers.getChildAt(0) as TextView
        assertEquals(rent, offer.text.toString())
        offer.performClick()
        idle()
        assertEquals(app.getString(R.string.tv_purchase_not_completed_text), store.findViewById<TextView>(R.id.subscriptionMessage).text.toString())
        // The rental does not complete, and no pending purchase data is kept.
        assertNull(preferences.pendingSubscriptionPurchaseData)
    }

    @Test
    fun lockedVideoInsidePurchaseOffersItsBuyOrRentAction() {
        val d = openPurchase(502)
        // The rented season's row holds its locked episodes; a card opens one with the rent text.
        idleUntil { ACTION_BUY_OR_RENT in actions(d) && d.adapter.size() == 3 && ids((d.adapter.get(2) as ListRow).adapter).none { it == null } }
        val row = d.adapter.get(2) as ListRow
        // Clicking the first card of the season row, at position 2, opens that episode.
        d.onItemViewClickedListener.onItemClicked(CardPresenter().onCreateViewHolder(d.view as ViewGroup), row.adapter.get(0), null, row)
        idle()
        val v = top as TvItemDetailsFragment
        idleUntil { ACTION_BUY_OR_RENT in actions(v) }
        val rent = app.getString(R.string.product_rent_text, "$3.99")
        assertEquals(rent, ((v.adapter.get(0) as ItemDetailsOverviewRow).actionsAdapter.get(0) as Action).label1)
        // The action closes the details for the rental's own offers.
        click(v, ACTION_BUY_OR_RENT)
        val offers = top.requireView().findViewById<ViewGroup>(R.id.subscriptionOffers)
        idleUntil { offers.childCount == 1 }
        assertEquals(rent, (offers.getChildAt(0) as TextView).text.toString())
        // Neither the purchase details nor the episode details are still added.
        assertFalse(d.isAdded || v.isAdded)
    }

    @Test
    fun privateVideoErrorRetryAndLockInsidePurchase() {
        signIn()
        launch()
        // A video inside a purchase is read from storage: not stored yet, it fails with a retry.
        val d = open(101, Video::class, purchaseId = 501)
        idleUntil { child<TvErrorFragment>(d) != null }
        // Fetching video 101 remotely stores it, so the retry can read it.
        inBackground { getProductApiClient().video(101).get(VimeoOTTApiClient.VideoApiClient.FetchPriorityStrategy.REMOTE).blockingFirst() }
        // The error fragment's retry button reloads the details.
        child<TvErrorFragment>(d)!!.buttonClickListener.onClick(null)
        // Waits until the error is gone and the actions are reported as loaded.
        idleUntil { child<TvErrorFragment>(d) == null && d.model.adapter.value?.actionsLoadedLiveData?.value == true }
        idle()
        // Locked inside a purchase without access: nothing to play, no My List; with access it plays.
        assertEquals(emptyList<Long>(), actions(d))
        preferences.setPurchaseAccess(501, true)
        d.model.refresh()
        // With access granted and a refresh, a single action with id 3 appears.
        idleUntil { actions(d) == listOf(3L) }
    }

    @Test
    fun loadingOverlayShowsOnlyWhileSlow() {
        launch()
        lateinit var d: TvItemDetailsFragment
        // The overlay is the last child of the fragment's root view.
        val overlay = { (d.requireView() as ViewGroup).let { it.getChildAt(it.childCount - 1) } }
        // Holding the server's monitor keeps it from answering until this block ends.
        synchronized(server) {
            d = open(11, Collection::class)
            assertEquals(View.GONE, overlay().visibility)
            // The server holds the answer: after three seconds the overlay shows.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
            assertEquals(View.VISIBLE, overlay().visibility)
        }
        // Once the server answers, the overlay hides again.
        idleUntil { overlay().visibility == View.GONE }
    }

    @Test
    fun geoBlockNoticeReportsAndLeaves() {
        launch()
        // The server refuses the geo-blocked video of Documentaries with 403.
        val d = open(225, Video::class, parentId = 15)
        // The geo-block screen event reports parent collection 15 and video 225.
        val event = screenEvent("unavailable_geoblocked")
        assertEquals(15L to 225L, event.long("collection_id") to event.long("video_id"))
        child<TvFullScreenDialog>(d)!!.requireView().findViewById<View>(R.id.dialogConfirmButton).performClick()
        idle()
        // Confirming the notice closes the details.
        assertFalse(d.isAdded)
    }
}
