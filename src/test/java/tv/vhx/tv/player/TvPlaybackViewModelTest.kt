/*
 * Tests of the TV playback view model. Each test starts from collection 12's details, waits for
 * its related videos 111, 112 and 113, and presses Start Watching. The tests check that the first
 * video plays and up next is fetched and prefetched into videoInfoCache. They check that remote
 * keys move to up next and play it, and that leaving playback rebinds the details rows. They also
 * cover an up next chosen while its prefetch is still pending, a refused video being requested
 * again, and looping that turns up next off.
 */
package tv.vhx.tv.player

import android.view.KeyEvent
import android.widget.TextView
import androidx.leanback.widget.ObjectAdapter
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.tv.TvTest
import tv.vhx.tv.details.ItemDetailsOverviewRow.Companion.ACTION_START_WATCHING

class TvPlaybackViewModelTest : TvTest() {

    /**
     * Returns the playback fragment now on top and the view model stored for it by
     * ViewModelProvider.
     */
    private fun startPlayback(): Pair<TvPlaybackFragment, TvPlaybackViewModel> {
        signIn()
        launch()
        val d = open(12, Collection::class)
        idleUntil { related(d) == listOf(111L, 112L, 113L) }
        click(d, ACTION_START_WATCHING)
        val p = top as TvPlaybackFragment
        return p to ViewModelProvider(p).get(TvPlaybackViewModel::class.java)
    }

    @Test
    fun playsFetchesUpNextPrefetchesAndReturnsToDetails() {
        val (p, m) = startPlayback()
        // Settled means 112's info is cached and no request is left in videoInfoRequestMap.
        idleUntil { m.videoInfoCache.containsKey(112L) && m.videoInfoRequestMap.isEmpty() }
        assertEquals(111L, m.currentVideoInfo!!.vhxId)
        assertEquals(listOf(112L, 113L), m.upNextVideos.map { it.id })
        assertEquals("Pilot", p.requireView().findViewById<TextView>(R.id.playbackTitle).text.toString())
        idleUntil { p.requireView().findViewById<TextView>(R.id.playbackUpNext).text.contains("The Second Call") }

        // Down takes the remote to up next, and select there plays the prefetched next video at once; its own up next
        // follows.
        val upNext = p.requireView().findViewById<TextView>(R.id.playbackUpNext)
        for (key in listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)) {
            // Each key is sent as a press followed by a release.
            listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { home.dispatchKeyEvent(KeyEvent(it, key)) }
            if (key == KeyEvent.KEYCODE_DPAD_DOWN) assertTrue(upNext.isFocused)
        }
        assertEquals(112L, m.currentVideoInfo!!.vhxId)
        idleUntil { m.upNextVideos.map { it.id } == listOf(113L) && m.videoInfoCache.containsKey(113L) }
        assertEquals("The Second Call", p.requireView().findViewById<TextView>(R.id.playbackTitle).text.toString())

        // Leaving playback rebinds the details rows.
        val details = p.targetFragment!!
        // The observer is registered before back(), so the change notification from rebinding the
        // rows sets this flag.
        var rebound = false
        (details as tv.vhx.tv.details.TvItemDetailsFragment).adapter.registerObserver(object : ObjectAdapter.DataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) { rebound = true }
        })
        back()
        assertTrue(rebound)
        assertTrue(top === details)
    }

    @Test
    fun upNextChosenDuringItsPrefetchPlaysAndAFailedVideoCanBeLoadedAgain() {
        val (_, m) = startPlayback()
        idleUntil { m.videoInfoCache.containsKey(112L) && m.videoInfoRequestMap.isEmpty() }
        // The prefetch of up next is still on its way when it is chosen.
        m.videoInfoCache.remove(112L)
        // Holding the server's monitor, which its synchronized request handler also takes, keeps
        // the prefetch of 112 unanswered until loadVideo(112) has been called, so the two overlap.
        synchronized(server) {
            m.prefetchNextVideoInfo()
            m.loadVideo(112L, 12L)
        }
        idleUntil { m.currentVideoInfo?.vhxId == 112L }

        // The geo-blocked video is refused; loading it again asks again.
        val refused = m.videoInfoObservable.test()
        // Video 225 is answered with a 403, which reaches the test observer as one error.
        m.loadVideo(225L, null)
        val first = m.videoInfoRequestMap[225L]!!
        idleUntil { refused.errorCount() == 1 }
        m.loadVideo(225L, null)
        // A different entry for 225 shows that the second load made a new request instead of
        // reusing the failed one.
        assertNotSame(first, m.videoInfoRequestMap[225L])
    }

    @Test
    fun loopingVideosFetchNoUpNext() {
        preferences.loopVideos = true
        val (_, m) = startPlayback()
        idleUntil { m.currentVideoInfo != null }
        // The real sleep and idle() give any up next request time to start and finish before
        // asserting that none was made.
        Thread.sleep(500)
        idle()
        assertFalse(m.hasUpNext)
        // Only the playing video 111 was fetched: no up next list and no prefetch.
        assertTrue(m.videoInfoCache.keys == setOf(111L))
    }
}
