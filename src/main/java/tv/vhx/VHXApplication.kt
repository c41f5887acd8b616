/*
 * Sets up the app's process-wide state when the application is created and exposes it through a
 * companion object that the rest of the app reads statically. The application's onCreate stores
 * the instance first, because context, res, preferences and everything built on them read that
 * instance, then runs a one-time init that creates the database, starts analytics, configures the
 * player client when a token is stored and installs the RxJava error handler. The companion also
 * holds sign-out and restart flows, store detection, version strings, resource and toast helpers,
 * and intents for support and the store page.
 */
package tv.vhx

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.multidex.MultiDexApplication
import com.vimeo.player.vhx.VHXClient
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.authentication.OAuthInterceptor
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.VimeoOttDatabase
import tv.vhx.api.client.remote.interceptors.VimeoOttHeadersInterceptor
import tv.vhx.firebase.VHXFirebaseMessagingService
import tv.vhx.support.ZendeskActivity
import tv.vhx.support.ZendeskTabletActivity
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.download.manager.getProductApiClient
import tv.vhx.util.versioning.AppVersionChecker

open class VHXApplication : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        // Must be assigned before init, since init reads preferences and the database factory
        // through context, which depends on this lateinit field.
        instance = this

        init()
    }

    private fun init() {
        // The initialized flag lives in the companion, so a second call in the same process
        // returns at once; only a process exit, as in fullRestart, clears it.
        if (initialized) {
            return
        }

        initialized = true

        // Support of VectorDrawable on pre-Lollipop devices
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        database = VimeoOttDatabase.create(this)

        // Initialize analytics
        AnalyticsClient.initLibraries()

        // Set up player SDK initialization
        val token = preferences.getPriorityOAuthToken()
        // The player client is configured only when a stored OAuth token exists; otherwise it
        // stays uninitialized, and the getInstance calls below are skipped.
        if (token != null) {
            VHXClient.initWithAccessToken(
                token.accessToken,
                preferences.getBaseUrl(),
                tokenRefresher(token, this),
                VimeoOttHeadersInterceptor.xOttHeaderValue
            )
            VHXClient.getInstance().setUserAgent(VimeoOttHeadersInterceptor.vimeoOttUserAgent)
            VHXClient.getInstance().setVhxUserId(preferences.getUserId())
        }

        AppVersionChecker.checkStoreAppVersion()

        preferences.updatePreferenceValues()

        VHXFirebaseMessagingService.sendRegistrationTokenToBackend()

        DLManager.onCreate()
        // Installing the global error handler gives undelivered RxJava errors a handler instead of
        // the default behaviour.
        setupReactiveExtensions()
    }

    override fun onTerminate() {
        super.onTerminate()

        // Paired with the DLManager.onCreate call in init.
        DLManager.onTerminate()
    }

    private fun setupReactiveExtensions() {
        RxJavaPlugins.setErrorHandler(reactiveErrorHandler())
    }

    enum class StoreType(val value: String) {
        GOOGLE("google"),
        AMAZON("amazon");

        companion object {
            /**
             * Infer the type of store to link to based on the device being a Fire TV or the
             * presence of the Amazon installer.
             *
             * @return The type of app store where this app was installed from.
             */
            fun inferStoreType(): StoreType {
                // getInstallerPackageName may return null; the safe call then yields null, which
                // is not equal to true, so the result falls back to GOOGLE unless the device is a
                // Fire TV.
                val isAmazon =
                    Device.isFireTv || context.packageManager.getInstallerPackageName(context.packageName)?.startsWith("com.amazon") == true

                return if (isAmazon) {
                    AMAZON
                } else {
                    GOOGLE
                }
            }
        }
    }

    companion object {
        /**
         * True when the build type name contains "universal", for example a type named
         * "universalRelease".
         */
        val isUniversal: Boolean = BuildConfig.BUILD_TYPE.contains("universal")

        lateinit var database: VimeoOttDatabase

        private lateinit var instance: VHXApplication

        private var initialized: Boolean = false

        /**
         * Computed once on first access and cached for the life of the process.
         */
        val wasInstalledFromAmazon: Boolean by lazy {
            val storeType = StoreType.inferStoreType()
            storeType == StoreType.AMAZON
        }

        /**
         * Cached on first access; reading it before onCreate has set the instance fails because of
         * the lateinit field.
         */
        val res: Resources by lazy {
            context.resources
        }

        /**
         * Built on the main looper, so runnables posted here run on the UI thread whatever thread
         * posts them.
         */
        val uiHandler = Handler(Looper.getMainLooper())

        val context: Context
            get() = (instance.applicationContext)

        /**
         * A new Preferences.with call is made on each access rather than cached here.
         */
        val preferences: Preferences
            get() = Preferences.with(context)

        fun getColor(resId: Int): Int {
            return ContextCompat.getColor(VHXApplication.context, resId)
        }

        fun getInt(resId: Int): Int {
            return res.getInteger(resId)
        }

        fun getBoolean(resId: Int): Boolean {
            return res.getBoolean(resId)
        }

        fun getString(resId: Int): String {
            return res.getString(resId)
        }

        /**
         * Note the argument order: quantity comes first here but second in the Resources call.
         */
        fun getQuantityString(quantity: Int, pluralsResId: Int): String {
            return res.getQuantityString(pluralsResId, quantity)
        }

        fun getQuantityString(formatResId: Int, quantity: Int, pluralsResId: Int): String {
            return res.getString(
                formatResId,
                quantity,
                res.getQuantityString(pluralsResId, quantity)
            )
        }

        /**
         * Locale.US fixes digit formatting; with format "%d %s" and quantity 3, the result is the
         * number followed by the plural string chosen for 3.
         */
        fun getQuantityString(format: String, quantity: Int, pluralsResId: Int): String {
            return java.lang.String.format(
                Locale.US,
                format,
                quantity,
                res.getQuantityString(pluralsResId, quantity)
            )
        }

        fun signOut() {
            // Read before clearAll, which would erase it, and written back in step 5 so the
            // logged-out email survives sign-out.
            val previousEmail = preferences.getUserEmail()

            // 1. Reset RestClient
            RestClient.reset()

            //   *. Clear stored cache from the MyListClient
            getProductApiClient().myListManager.clearCache()

            // 2. Clear prefs
            preferences.clearAll()

            // 3. Clear local storage of all the api client caches
            VimeoOTTApiClient.clearLocalStorage(false)

            // 4. Reset customer info
            preferences.setCustomer(null)

            // 5. Remember which email was logged out
            preferences.setPreviousEmail(previousEmail)

            // 6. Send the firebase registration token to the backend
            VHXFirebaseMessagingService.sendRegistrationTokenToBackend()

            // 7. Reset analytics client
            AnalyticsClient.reset()
        }

        /**
         * A home's start: a signed-in viewer's customer is fetched and stored (PermissionManager reads its
         * subscriptions), and a refresh token the server refused signs the viewer out and runs [restart].
         */
        fun startHome(owner: LifecycleOwner, restart: () -> Unit) {
            RestClient.getInvalidRefreshTokenLiveData().observe(owner) {
                // The value stays posted after sign-out: only a stored token with the marker is acted on.
                if (preferences.getPrivateOAuthToken()?.refreshToken == OAuthInterceptor.INVALID_TOKEN) {
                    signOut()
                    restart()
                }
            }
            // The customer is fetched only when a user id is stored, on the io scheduler; a
            // failure is logged to analytics and leaves the stored customer unchanged.
            preferences.getUserId()?.let { userId ->
                VimeoOTTApiClient.CustomerApiClient(Branded.siteId.toString(), userId).get()
                    .subscribeOn(Schedulers.io())
                    .subscribe({ preferences.setCustomer(it) }, { AnalyticsClient.logException(it) })
            }
        }

        fun restart(fromActivity: Activity) {
            // The launch intent gets CLEAR_TOP and a "fromSignOut" extra so the started activity
            // can tell it follows a sign-out; this activity is finished before the new one starts.
            var intent: Intent? =
                fromActivity.packageManager.getLaunchIntentForPackage(fromActivity.packageName)
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("fromSignOut", true)
            }
            fromActivity.finish()
            fromActivity.startActivity(intent)
        }

        /**
         * Does nothing when the package has no launch intent or component; otherwise the task is
         * rebuilt and the process exits, so all companion state, including initialized and
         * database, starts fresh on next launch.
         */
        fun fullRestart(context: Context) {
            (context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?.component)?.let {
                context.startActivity(Intent.makeRestartActivityTask(it))
                Runtime.getRuntime().exit(0)
            }
        }

        /**
         * Shows the version once when both values match, else both: versionName "2.3.1" with
         * ottVersion "5.0" gives "2.3.1 (5.0)", and version then reads "v2.3.1 (5.0) | 120" for
         * version code 120.
         */
        private val combinedVersionName: String
            get() = if (Branded.ottVersion == versionName) Branded.ottVersion
                .toString() else versionName + " (" + Branded.ottVersion + ")"
        val version: String
            get() {
                return "v" + combinedVersionName + " | " + BuildConfig.VERSION_CODE
            }
        val displayVersion: String
            get() {
                return getString(R.string.settings_app_version_title_text) + " " + combinedVersionName + " | " + BuildConfig.VERSION_CODE
            }
        val versionName: String
            get() {
                val s = BuildConfig.VERSION_NAME
                // Only a dash after index 0 cuts the name: "2.3.1-beta" gives index 5 and "2.3.1",
                // while "-x" or a name with no dash keeps the whole string.
                val idx: Int? = s.indexOf("-").let { if (it > 0) it else null }
                return if (idx == null) s else s.substring(0, idx)
            }
        /**
         * True only when the whole stored base URL matches the QA pattern, with one or more digits
         * after "qa".
         */
        val isUsingQaServer: Boolean
            get() = preferences.getBaseUrl().matches("https://api.qa[0-9]+\\.example".toRegex())

        fun debugToast(message: String, duration: Int = Toast.LENGTH_SHORT) {
        }

        fun showToast(message: String) {
            // Posting through uiHandler lets these helpers be called from background threads.
            uiHandler.post(showToastMessageRunnable(message))
        }

        fun showToast(messageRes: Int) {
            uiHandler.post(showToastResourceRunnable(messageRes))
        }

        fun openZendeskActivityOrEmail(context: Context) {
            try {
                // Phones get the phone support screen; tablets and TVs both get the tablet one.
                val intent =
                    if (Device.type === Device.Type.PHONE) Intent(
                        context,
                        ZendeskActivity::class.java
                    ) else Intent(context, ZendeskTabletActivity::class.java)
                context.startActivity(intent)
            } catch (e: Exception) {
                // Without the support screen, an email to the support address is offered instead.
                try {
                    // NEW_TASK is added so the mail intent can be started from a context that is
                    // not an activity.
                    context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Branded.supportEmail)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: ActivityNotFoundException) {
                }
            }
        }

        fun openAppPageOnGooglePlay() {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.packageName)
            )
            // NEW_DOCUMENT exists from Lollipop on; older releases use the deprecated
            // CLEAR_WHEN_TASK_RESET flag instead, and in both cases NO_HISTORY keeps the store
            // page out of the back stack.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                )
            } else {
                @Suppress("DEPRECATION")
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                )
            }

            try {
                // When nothing handles the market scheme, the same listing is opened as a web
                // page; an ActivityNotFoundException from that second start is not caught here.
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + context.packageName)
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }
}
