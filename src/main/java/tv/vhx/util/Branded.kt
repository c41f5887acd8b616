/*
 * Exposes the app's per-site build configuration as properties on one singleton, most of which
 * re-read bundled resources through VHXApplication on every access. Several flags use a resource
 * value only as the default passed to a stored preference, so the preference lookup decides the
 * result. Access type gates subscription IDs and trial lengths, and device type picks between
 * phone and TV variants of client credentials, platform ID and bar colors. Properties declared by
 * lazy are computed once on first read and then cached for the process, unlike the plain getters.
 */
package tv.vhx.util

import android.net.Uri
import tv.vhx.Preferences
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.Obfuscator
import tv.vhx.extension.removeHttp

object Branded {

  enum class AccessType { free, paid }

  enum class Theme { dark, light }

  val productId: Int
    get() = VHXApplication.getInt(R.integer.productId)

  val siteId: Int
    get() = VHXApplication.getInt(R.integer.siteId)

  val appName: String
    get() = VHXApplication.getString(R.string.appName)

  val appNameShort: String
    get() = VHXApplication.getString(R.string.appNameShort)

  val deviceId: String
    get() = VHXApplication.preferences.randomDeviceId

  val appId: String
    get() = VHXApplication.getString(R.string.appId)

  val ottVersion: String
    get() = VHXApplication.getString(R.string.ottVersion)

  /**
   * The access resource must be exactly free or paid, because AccessType.valueOf is case-sensitive
   * and throws otherwise. It is passed as the default to getAccessType, and only a free result
   * makes this true.
   */
  val isFree: Boolean
    get() = Preferences.with(VHXApplication.context)
      .getAccessType(AccessType.valueOf(VHXApplication.getString(R.string.access))) == AccessType.free

  val isPaid: Boolean
    get() = !isFree

  val disablePassword: Boolean
    get() {
      val defaultDisablePassword = VHXApplication.getBoolean(R.bool.disablePasswords)
      return Preferences.with(VHXApplication.context).getDisablePassword(defaultDisablePassword)
    }

  /**
   * ifEmpty maps only an empty resource to null, so callers can use a null check for "not
   * configured". A whitespace-only value stays as it is.
   */
  val facebookAppId: String?
    get() = VHXApplication.getString(R.string.facebookAppId).ifEmpty { null }

  val disableWelcomeGate: Boolean
    get() {
      val defaultDisableWelcomeGate = VHXApplication.getBoolean(R.bool.disableWelcomeGate)
      return VHXApplication.preferences.getDisableWelcomeGate(defaultDisableWelcomeGate)
    }

  /**
   * The value passes through removeHttp, and forgotPasswordUrlForEmail and activate_url each build
   * a URL around the result.
   */
  val siteDomain: String
    get() = VHXApplication.getString(R.string.siteDomain).removeHttp()

  /**
   * Free sites get an empty string rather than null, and subscriptionIds then holds that string as
   * an element.
   */
  val monthlySubscriptionId: String
    get() = if (isFree) "" else VHXApplication.getString(R.string.monthlySubscriptionId)

  /** Yearly subscription ID for a paid site, or empty for free sites. */
  val yearlySubscriptionId: String
    get() = if (isFree) "" else VHXApplication.getString(R.string.yearlySubscriptionId)

  /** Amazon parent subscription ID, or null for free sites or installs not from Amazon. */
  val amazonParentSubscriptionId: String?
    get() = if (isFree || !VHXApplication.wasInstalledFromAmazon) null
            else VHXApplication.getString(R.string.amazonParentSubscriptionId)

  val autoplay: Boolean
    get() = VHXApplication.getBoolean(R.bool.autoplay)

  val backgroundAudioEnabled: Boolean
    get() = VHXApplication.getBoolean(R.bool.backgroundAudio)

  val enableLoopPlaybackUi: Boolean
    get() = VHXApplication.getBoolean(R.bool.enableLoopPlaybackUI)

  val enableThemeSwitch: Boolean
    get() = VHXApplication.getBoolean(R.bool.enableThemeSwitch)

  /**
   * The theme resource must read exactly dark or light, or valueOf throws on each read.
   */
  val theme: Theme
    get() = Theme.valueOf(VHXApplication.getString(R.string.theme))

  val isLightThemeDefault: Boolean
    get() = theme == Theme.light

  val enableAnalyticsTools: Boolean
    get() {
      // Analytics default to off for apps marked madeForKids. The preference lookup still decides
      // the final value.
      val defaultEnableAnalytics = !madeForKids
      return VHXApplication.preferences.getEnableAnalytics(defaultEnableAnalytics)
    }

  val zendeskOptOut: Boolean
    get() {
      // Opting out is the default whenever supportEmail is non-blank.
      val defaultOptOut = !supportEmail.isBlank()
      return VHXApplication.preferences.getZendeskOptOut(defaultOptOut)
    }

  val madeForKids: Boolean
    get() = VHXApplication.getBoolean(R.bool.madeForKids)

  val disableSignUp: Boolean
    get() {
      val defaultDisableSignUp = VHXApplication.getBoolean(R.bool.disableSignUp)
      return VHXApplication.preferences.getDisableSignUp(defaultDisableSignUp)
    }

  /**
   * This is true only for a paid site with sign-up allowed. For example, paid with disableSignUp
   * false gives true, and free gives false whatever the flag says.
   */
  val hasRestoreButton: Boolean
    get() = isPaid && !disableSignUp

  /**
   * Unlike facebookAppId, whitespace-only values also become null here.
   */
  val branchKey: String?
    get() = VHXApplication.getString(R.string.branchKey).ifBlank { null }

  val segmentWriteKey: String?
    get() = VHXApplication.getString(R.string.segmentWriteKey).ifBlank { null }

  val freeTrial: Boolean
    get() = VHXApplication.getBoolean(R.bool.freeTrial)

  /**
   * The setter stores the value, but the getter reports 0 on free sites whatever was set. The
   * check runs on each read.
   */
  var svodMonthlyFreeTrialLength: Int = 0
    get() = if (isFree) 0 else field

  var svodYearlyFreeTrialLength: Int = 0
    get() = if (isFree) 0 else field

  val continuousPlaybackEnabled: Boolean
    get() = VHXApplication.getBoolean(R.bool.continuousPlayback)

  val activateUrl: String
    get() = VHXApplication.res.getString(R.string.activate_url, siteDomain)

  /** Privacy policy URL. On TV the query string is dropped. */
  val privacyPolicyUrl: String
    get() {
      val base = VHXApplication.getString(R.string.privacyPolicyUrl)
      return when (Device.type) {
        Device.Type.TV -> base.substringBefore("?", base)
        else -> base
      }
    }

  /** Terms of service URL. On TV the query string is dropped. */
  val termsOfServiceUrl: String
    get() {
      val base = VHXApplication.getString(R.string.termsOfServiceUrl)
      return when (Device.type) {
        Device.Type.TV -> base.substringBefore("?", base)
        else -> base
      }
    }

  val helpUrl: String
    get() = VHXApplication.res.getString(R.string.helpUrl)

  val subdomain: String
    get() = VHXApplication.getString(R.string.subdomain)

  fun forgotPasswordUrlForEmail(email: String): String {
    val urlTemplate = "https://$siteDomain/forgot_password?app_redirect=1&email=%s"
    // The email is URI-encoded before substitution so it survives as one query value. For example,
    // a+b@c becomes a%2Bb%40c.
    return String.format(urlTemplate, Uri.encode(email))
  }

  val supportEmail: String
    get() = VHXApplication.getString(R.string.supportEmail)

  val enableVimeoBranding: Boolean
    get() = VHXApplication.res.getBoolean(R.bool.enableVimeoBranding)

  val focusColor: Int
    get() = VHXApplication.getColor(R.color.focusColor)

  val menuColor: Int
    get() = VHXApplication.getColor(R.color.menuColor)

  val sidebarColor: Int
    get() = VHXApplication.getColor(R.color.sidebarColor)

  val progressBarColor: Int
    get() = VHXApplication.getColor(R.color.progressBarColor)

  /**
   * The light action bar color applies only when the light-theme preference is set on a non-TV
   * device. TV always gets the dark color.
   */
  val actionBarColor: Int
    get() = if (VHXApplication.preferences.useLightTheme && Device.type != Device.Type.TV) {
      VHXApplication.getColor(R.color.lightActionBarColor)
    } else {
      VHXApplication.getColor(R.color.darkActionBarColor)
    }

  /**
   * The pairing is opposite to actionBarColor: the light-theme case uses darkStatusBarColor, and
   * every other case uses lightStatusBarColor.
   */
  val statusBarColor: Int
    get() = if (VHXApplication.preferences.useLightTheme && Device.type != Device.Type.TV) {
      VHXApplication.getColor(R.color.darkStatusBarColor)
    } else {
      VHXApplication.getColor(R.color.lightStatusBarColor)
    }

  /**
   * The TV variant is chosen when Device.isFireTv is true or Device.type is TV. Because of lazy,
   * that choice is made once on first read. oauthClientSecret and platformId use the same test.
   */
  val oauthClientId: String by lazy {
    if (!Device.isFireTv && Device.type != Device.Type.TV) {
      VHXApplication.getString(R.string.oauthClientId)
    } else {
      VHXApplication.getString(R.string.tvOauthClientId)
    }
  }

  val oauthClientSecret: String by lazy {
    val encryptedClientSecret = if (!Device.isFireTv && Device.type != Device.Type.TV) {
      VHXApplication.getString(R.string.oauthClientSecret)
    } else {
      VHXApplication.getString(R.string.tvOauthClientSecret)
    }
    // The chosen resource is run through decrypt, and the resulting bytes are read as UTF-8. The
    // string is cached after the first read.
    String(Obfuscator.decrypt(encryptedClientSecret), Charsets.UTF_8)
  }

  val platformId: Int by lazy {
    if (!Device.isFireTv && Device.type != Device.Type.TV) {
      VHXApplication.getInt(R.integer.platformId)
    } else {
      VHXApplication.getInt(R.integer.tvPlatformId)
    }
  }

  val segmentHeartbeatFrequency: Int by lazy {
    VHXApplication.getInt(R.integer.segmentHeartbeatFrequency)
  }

  val segmentSendUserId: Boolean by lazy {
    VHXApplication.getBoolean(R.bool.segmentSendUserId)
  }

  /**
   * The set is built once from the two getters, so it keeps whatever access type applied at first
   * read. On a free site both IDs are empty, so the set holds a single empty string.
   */
  val subscriptionIds: Set<String> by lazy {
    setOf(
      monthlySubscriptionId,
      yearlySubscriptionId
    )
  }

  /** Null when the color resource can't be resolved. */
  val tvIasGateTextColor: Int? by lazy {
    // Catching Throwable turns an unresolvable color into null, and lazy keeps that null for the
    // process.
    try {
      VHXApplication.getColor(R.color.tvIasGateTextColor)
    } catch (e: Throwable) {
      null
    }
  }

  /** Null when the color resource can't be resolved. */
  val tvSidebarTextColor: Int? by lazy {
    try {
      VHXApplication.getColor(R.color.menuTextColor)
    } catch (e: Throwable) {
      null
    }
  }

  /**
   * This is true when the configured cast receiver ID equals the bundled receiver ID resource. The
   * comparison is made once and cached.
   */
  val isUsingVhxReceiver: Boolean by lazy {
    VHXApplication.getString(R.string.googleCastReceiverId) ==
      VHXApplication.getString(R.string.chromecast_vhx_receiver_id)
  }
}
