package tv.vhx

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient

/**
 * Tells UI tests when the app is busy: screens count their pending work up and down, and the
 * registered HTTP clients count while they have calls running. Needs no test library at run time.
 */
object EspressoIdlingResource {

    private val counter = AtomicInteger(0)
    private val httpClients = ConcurrentHashMap<String, OkHttpClient>()

    val isIdleNow: Boolean
        get() = counter.get() == 0 && httpClients.values.all { it.dispatcher.runningCallsCount() == 0 }

    fun increment() {
        counter.incrementAndGet()
    }

    fun decrement() {
        counter.decrementAndGet()
    }

    /**
     * A client registered again under the same name replaces the earlier one.
     */
    fun registerHttpClient(name: String, client: OkHttpClient) {
        httpClients[name] = client
    }
}
