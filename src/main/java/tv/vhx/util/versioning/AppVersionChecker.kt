/*
 * Schedules one io-thread task that fetches the store's latest version and saves it in
 * preferences; any exception there is logged to analytics rather than thrown.
 */
package tv.vhx.util.versioning

import io.reactivex.schedulers.Schedulers
import standin.appstore.StoreVersionLookup
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient

object AppVersionChecker {
    /** Stores the version the store reports, off the UI thread. */
    fun checkStoreAppVersion() {
        Schedulers.io().scheduleDirect {
            try {
                VHXApplication.preferences.saveAppStoreVersion(StoreVersionLookup.latestVersion(VHXApplication.context))
            } catch (e: Exception) {
                AnalyticsClient.logException(e)
            }
        }
    }
}
