package tv.vhx

import android.content.Context
import tv.vhx.server.ApiServer

/**
 * The app for tests and StartApp (`@Config(application = TestApplication::class)`): points the base URL at the
 * API stand-in before VHXApplication starts, so no request leaves 127.0.0.1.
 */
class TestApplication : VHXApplication() {
    // Each test gets a new app with its own preferences, but what VHXApplication builds once (API clients, analytics)
    // keeps the first one: every app answers with the current test's.
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        current = this
    }

    override fun getApplicationContext(): Context = current ?: this

    override fun onCreate() {
        Preferences.with(this).setBaseUrl(baseUrl ?: ApiServer.shared.baseUrl)
        super.onCreate()
    }

    companion object {
        /** Set by ApiServer.start(); while null, the shared server is started and used. */
        @JvmStatic
        var baseUrl: String? = null

        @Volatile
        private var current: TestApplication? = null
    }
}
