package tv.vhx.firebase

import android.app.Service
import android.content.Intent
import android.os.IBinder
import standin.push.PushTokenProvider
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient

/** The push service entry; the push provider delivers no messages here, so it only registers the token. */
class VHXFirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun sendRegistrationTokenToBackend() {
            AnalyticsClient.registerPushToken(PushTokenProvider.getToken(VHXApplication.context))
        }
    }
}
