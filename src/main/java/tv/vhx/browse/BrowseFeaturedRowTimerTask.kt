package tv.vhx.browse

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Timer
import kotlin.concurrent.timerTask

/** Moves a featured row on by one cell at every tick, back to the first after the last. */
class BrowseFeaturedRowTimerTask private constructor(private val recyclerView: RecyclerView) {

    companion object {
        private const val INTERVAL_MS = 6000L

        fun create(recyclerView: RecyclerView): BrowseFeaturedRowTimerTask? =
            BrowseFeaturedRowTimerTask(recyclerView).apply { schedule() }
    }

    private var timer: Timer? = null

    private fun schedule() {
        timer = Timer(true).apply { schedule(timerTask { recyclerView.post { showNext() } }, INTERVAL_MS, INTERVAL_MS) }
    }

    private fun showNext() {
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val count = recyclerView.adapter?.itemCount ?: 0
        if (timer == null || count < 2) return
        recyclerView.smoothScrollToPosition((layoutManager.findLastCompletelyVisibleItemPosition() + 1) % count)
    }

    /** Starts the countdown again, e.g. after the user dragged the row. */
    fun invalidate() {
        destroy()
        schedule()
    }

    fun destroy() {
        timer?.cancel()
        timer = null
    }
}
