/*
 * Builds the list of analytics integrations in initLibraries and forwards identify, reset,
 * push-token and event calls to every integration in that list. initLibraries must run first,
 * because until then the list is empty and each forwarding call does nothing. sendEvent fills one
 * AnalyticsPlatformEvent from the preferences, Branded settings and Device, then hands it to each
 * integration. sendCheckout and sendScreenEvent both end in sendEvent. The environment string that
 * initSentry stores prefixes every log line.
 */
package tv.vhx.api.analytics

import android.util.Log
import com.facebook.FacebookSdk
import io.branch.referral.Branch
import java.util.UUID
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.extension.removeHttp
import tv.vhx.inapp.Subscription
import tv.vhx.util.Branded
import tv.vhx.util.Device

/**
 * Fans analytics out to the integrations: the OTT one always, Branch and Facebook when their keys are
 * set. Exceptions and API failures are written to the log, tagged with the base URL's environment.
 */
object AnalyticsClient {

    private const val TAG = "AnalyticsClient"

    private var integrations: List<AnalyticsIntegration<*>> = emptyList()
    /**
     * Created once when the object is first used, so every event sent until the process restarts
     * carries the same session id.
     */
    private val sessionId: String = UUID.randomUUID().toString()
    /**
     * Stays null until initSentry runs, and also when it gets a null base URL; log lines then show
     * "[null]".
     */
    private var environment: String? = null

    fun initLibraries() {
        val context = VHXApplication.context
        initSentry(VHXApplication.preferences.baseUrl)

        // The OTT integration is added with no condition and comes first, so it receives each call
        // before Branch and Facebook.
        val list = mutableListOf<AnalyticsIntegration<*>>(OTTAnalyticsIntegration())
        Branded.branchKey?.let {
            // The Branch instance is set up with the key before its integration is added.
            Branch.getAutoInstance(context, it)
            list.add(BranchAnalyticsIntegration(context, null))
        }
        Branded.facebookAppId?.let {
            // The application id is set before sdkInitialize, and both happen before the Facebook
            // integration is created.
            FacebookSdk.setApplicationId(it)
            FacebookSdk.sdkInitialize(context)
            list.add(FacebookAnalyticsIntegration(context, context.packageName))
        }
        val trackingEnabled = Branded.enableAnalyticsTools
        // One flag is applied to every integration, including the OTT one.
        list.forEach { it.isTrackingEnabled = trackingEnabled }
        // The field is replaced in one assignment only after the list is complete.
        integrations = list
    }

    /**
     * Tells the integrations who the signed-in user is; does nothing without a stored user id.
     */
    fun identify() {
        val preferences = VHXApplication.preferences
        val userId = preferences.userId ?: return
        // An email that is not stored is passed as an empty string here, while sendEvent passes
        // null.
        integrations.forEach { it.identify(userId, preferences.getUserEmail(""), preferences.userName) }
    }

    fun reset() {
        integrations.forEach { it.reset() }
    }

    fun registerPushToken(token: String) {
        integrations.forEach { it.registerPushToken(token) }
    }

    fun initSentry(baseUrl: String?) {
        environment = baseUrl?.removeHttp()
        Log.i(TAG, "Error reporting for environment $environment")
    }

    fun logException(throwable: Throwable?) {
        Log.e(TAG, "[$environment] exception", throwable)
    }

    fun logApiFailure(path: String, errorCode: Int) {
        Log.w(TAG, "[$environment] API failure $errorCode on $path")
    }

    /**
     * The event type's fixed screen for the current login state wins over the given screen.
     */
    internal fun sendEvent(type: PlatformEventType, screen: Screen? = null, collectionId: Long? = null, videoId: Long? = null) {
        val preferences = VHXApplication.preferences
        val event = AnalyticsPlatformEvent().apply {
            name = type.value
            // If fixedScreen returns a screen for the current login state, it is used and the
            // given screen is ignored. If fixedScreen returns null, the given screen is used, and
            // with no screen at all, view stays null.
            view = (type.fixedScreen(preferences.isLoggedIn) ?: screen)?.value
            this.collectionId = collectionId
            this.videoId = videoId
            userId = preferences.userId
            userEmail = preferences.getUserEmail(null)
            device = Device.name
            platform = Device.type.name.lowercase()
            deviceId = preferences.randomDeviceId
            platformId = Branded.platformId
            sessionId = this@AnalyticsClient.sessionId
            timestamp = System.currentTimeMillis()
            siteId = Branded.siteId.toLong()
            productId = Branded.productId.toLong()
        }
        // The same event object goes to each integration in list order.
        integrations.forEach { it.trackEvent(event) }
    }

    /**
     * Tells each integration which offer the viewer tapped, then sends the checkout event.
     */
    internal fun sendCheckout(inApp: Subscription, inAppType: AnalyticsIntegration.InAppType) {
        integrations.forEach {
            // These are set before the event is sent, so every integration already holds the
            // tapped offer when it handles the event.
            it.lastTappedInApp = inApp
            it.inAppType = inAppType
        }
        // For example, SUBSCRIPTION sends SUBSCRIBE_TAPPED, and every other InAppType sends
        // PURCHASE_SELECTED.
        sendEvent(if (inAppType == AnalyticsIntegration.InAppType.SUBSCRIPTION) PlatformEventType.SUBSCRIBE_TAPPED else PlatformEventType.PURCHASE_SELECTED)
    }

    fun sendScreenEvent(screen: Screen, collectionId: Long? = null, videoId: Long? = null) {
        // The values sent are read back from a ScreenEvent built from the arguments.
        val screenEvent = ScreenEvent(screen, collectionId, videoId)
        sendEvent(PlatformEventType.SCREEN, screenEvent.screen, screenEvent.collectionId, screenEvent.videoId)
    }
}
