package tv.vhx.api.analytics

import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient

/**
 * Holds the services the analytics integrations use; `inject { }` runs its block against it.
 */
object OTTComponent {

    /**
     * Built on first use against RestClient's base URL, with its authenticated client and Gson.
     */
    val analyticsService: AnalyticsService by lazy {
        val context = VHXApplication.context
        Retrofit.Builder()
            .baseUrl(RestClient.getBaseUrl(context))
            .client(RestClient.getDefaultClient(context))
            .addConverterFactory(GsonConverterFactory.create(RestClient.getBaseGsonBuilder().create()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build()
            .create(AnalyticsService::class.java)
    }

    fun <T> inject(block: OTTComponent.() -> T): T = block()
}
