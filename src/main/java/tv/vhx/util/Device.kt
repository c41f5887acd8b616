/*
 * Device is a singleton that answers questions about the running device using system services,
 * build constants and app resources, all reached through VHXApplication's context. Some answers
 * are computed once and cached lazily on first read, while others are recomputed on every call.
 * Device type combines the UI mode, the leanback feature and a universal-app flag. 4K capability
 * combines vendor feature flags with the physical panel height. Screen sizes come from the default
 * display's real metrics.
 */
package tv.vhx.util

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Display
import android.view.ViewConfiguration
import android.view.WindowManager
import com.google.android.exoplayer2.util.Util
import tv.vhx.R
import tv.vhx.VHXApplication
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Methods for determining various characteristics of the device.
 */
object Device {
    enum class Type { PHONE, TABLET, TV }

    // device info
    val osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
    /**
     * Capitalizes the manufacturer's first letter, lowercases the rest and appends the model, so
     * "SAMSUNG" with model "SM-G973F" gives "Samsung SM-G973F".
     */
    val name by lazy {
        Build.MANUFACTURER.let {
            "${it[0].uppercaseChar()}${it.substring(1).lowercase(Locale.getDefault())} ${Build.MODEL}"
        }
    }
    /**
     * Cached on first access, so later UI mode changes are not reflected. TV needs all three
     * checks to pass; otherwise the is_tablet resource chooses between TABLET and PHONE.
     */
    val type by lazy {
        // Whether the device offers the leanback (TV) user interface
        fun hasLeanbackFeature(): Boolean =
            VHXApplication.context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

        when {
            isTv && VHXApplication.isUniversal && hasLeanbackFeature() -> Type.TV
            VHXApplication.context.resources.getBoolean(R.bool.is_tablet) -> Type.TABLET
            else -> Type.PHONE
        }
    }

    /**
     * Unlike type, this is queried from UiModeManager on every read.
     */
    internal val isTv: Boolean
        get() {
            val uiModeManager = VHXApplication.context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        }

    /**
     * Any one signal is enough: either vendor feature flag, or a physical height of at least 2160
     * px. A 3840x2160 panel qualifies; a 1920x1080 one does not.
     */
    fun plays4kStreams(): Boolean {
        val wm = VHXApplication.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // Sony TVs must have their support for 4k playback
        // detected using the proprietary qfhd panel feature.
        val hasQfhdPanelSupport = VHXApplication.context.packageManager.hasSystemFeature("com.sony.dtv.hardware.panel.qfhd")

        val isAmazon = VHXApplication.context.packageManager.hasSystemFeature("amazon.hardware.uhd_capable") // Fire TVs

        // The display height check is a very poor substitute for the queries as shown for Sony devices and Fire TVs.
        // Only the queries should be used whenever possible, not the check below.
        return hasQfhdPanelSupport || isAmazon || getDisplayHeight(wm.defaultDisplay) >= 2160
    }

    val isFireTv by lazy { computeIsFireTv() }

    val hasNavBar by lazy { computeHasNavBar() }

    val actionBarHeight by lazy { computeActionBarHeight() }

    private fun computeIsFireTv(): Boolean =
        VHXApplication.context.packageManager.hasSystemFeature("amazon.hardware.fire_tv") ||
            (Build.MANUFACTURER.equals("Amazon", true) && Build.MODEL.startsWith("AFT"))

    /**
     * A zero id means the framework's config_showNavigationBar resource was not found, so the
     * method falls back to assuming a navigation bar whenever there is no hardware menu key.
     */
    private fun computeHasNavBar(): Boolean {
        val res = VHXApplication.res
        val id = res.getIdentifier("config_showNavigationBar", "bool", "android")
        return if (id != 0) res.getBoolean(id) else !ViewConfiguration.get(VHXApplication.context).hasPermanentMenuKey()
    }

    /**
     * Uses the theme's actionBarSize when it resolves. Otherwise it falls back to 56dp scaled by
     * density, so a density of 2.75 gives 154 px.
     */
    private fun computeActionBarHeight(): Int {
        val value = TypedValue()
        return if (VHXApplication.context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            TypedValue.complexToDimensionPixelSize(value.data, VHXApplication.res.displayMetrics)
        } else {
            (56 * VHXApplication.res.displayMetrics.density).toInt()
        }
    }

    /**
     * The margin is removed from both sides, so a width of 1080 with a margin of 16 gives 1048.
     */
    fun getScreenWidth(margin: Int = 0): Int {
        return displayMetrics.widthPixels - (margin * 2)
    }

    fun getLargerScreenDimension(): Int {
        return displayMetrics.run { max(widthPixels, heightPixels) }
    }

    fun getSmallerScreenDimension(): Int {
        return displayMetrics.run { min(widthPixels, heightPixels) }
    }

    val orientation: Int
        get() = VHXApplication.res.configuration.orientation

    /**
     * From API 23, this uses the display mode's physical panel height, which does not depend on
     * the current rotation. Older devices use getRealSize, whose y value follows the current
     * rotation.
     */
    private fun getDisplayHeight(display: Display): Int {
        val point = Point()
        return if (Util.SDK_INT >= Build.VERSION_CODES.M) {
            display.mode.physicalHeight
        } else {
            @Suppress("DEPRECATION")
            display.getRealSize(point)
            point.y
        }
    }

    /**
     * A new DisplayMetrics is built on each read, so the values follow rotation rather than being
     * cached.
     */
    private val displayMetrics: DisplayMetrics
        get() {
            val displayMetrics = DisplayMetrics()
            val wm = VHXApplication.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.defaultDisplay.getRealMetrics(displayMetrics)
            return displayMetrics
        }

    /**
     * Returns true only when using the QA server and the build looks like an emulator.
     */
    fun isEmulator(): Boolean {
        // The QA-server flag gates everything: outside QA, no build property is checked.
        return if (!VHXApplication.isUsingQaServer) {
            false
        } else (Build.FINGERPRINT.startsWith("generic")
            || Build.FINGERPRINT.startsWith("unknown")
            || Build.MODEL.contains("google_sdk")
            || Build.MODEL.contains("sdk_google")
            || Build.MODEL.contains("Emulator")
            || Build.MODEL.contains("Android SDK built for x86")
            || Build.MANUFACTURER.contains("Genymotion")
            || Build.PRODUCT == "sdk_google"
            || Build.PRODUCT == "google_sdk")
    }
}
