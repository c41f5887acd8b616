package tv.vhx

import tv.vhx.server.ApiServer

/**
 * The app for tests and StartApp (`@Config(application = TestApplication::class)`): points the base URL at the
 * API stand-in before VHXApplication starts, so no request leaves 127.0.0.1.
 */
class TestApplication : VHXApplication() {
    override fun onCreate() {
        Preferences.with(this).setBaseUrl(baseUrl ?: ApiServer.shared.baseUrl)
        super.onCreate()
    }

    companion object {
        /** Set by ApiServer.start(); while null, the shared server is started and used. */
        @JvmStatic
        var baseUrl: String? = null
    }
}
