package tv.vhx

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.home.HomeActivity
import tv.vhx.lists.offline.OfflineVideoAvailabilityChecker
import tv.vhx.tablet.HomeTabletActivity
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.util.Device
import android.content.Intent

/**
 * This class acts as launcher activity to allow for deep linking integration. In here, a specific activity is launched
 * according to the current device configuration. It simply starts the corresponding launching activity and acts as an
 * entry point for said activity, receiving any intent extras and passing them to the new activity.
 *
 */
class LauncherActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (VHXApplication.preferences.firstTimeLaunchingApp()) {
            AnalyticsClient.sendEvent(PlatformEventType.INSTALL)
        }

        val restartIntent = when (Device.type) {
            Device.Type.PHONE -> {
                // Only phones are locked to portrait, and the lock is set before handing off to
                // the phone home screen.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Intent(this, HomeActivity::class.java)
            }
            Device.Type.TABLET -> Intent(this, HomeTabletActivity::class.java)
            Device.Type.TV -> Intent(this, TvHomeActivity::class.java)
        }

        // Get any intent data that we need to pass in to the new activity using the restart intent.
        // Deep link data and extras are copied to the home activity, because this launcher
        // finishes right away and is never shown.
        val data = intent.data
        if (data != null) {
            restartIntent.data = data
        }

        val extras = getIntent().extras
        if (extras != null) {
            restartIntent.putExtras(extras)
        }

        startActivity(restartIntent)
        OfflineVideoAvailabilityChecker.check()
        // Finishing after starting the target keeps the launcher out of the back stack.
        finish()
    }
}
