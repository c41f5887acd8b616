/*
 * Lists the platform analytics event types, each with its wire name and an optional fixed screen
 * for the logged-out and logged-in states. fixedScreen picks the screen that matches the current
 * login state, and null means no fixed screen.
 */
package tv.vhx.api.analytics

internal enum class PlatformEventType(
    val value: String,
    private val fixedScreenWhenLoggedOut: Screen? = null,
    private val fixedScreenWhenLoggedIn: Screen? = null
) {
    /**
     * Only the logged-out screen is given, so fixedScreen(true) returns null for this event.
     */
    INSTALL("install", Screen.NONE),
    /**
     * With no screens given, fixedScreen returns null in both states.
     */
    SCREEN("view"),

    // Lead generation events
    BROWSE("browse", Screen.WELCOME_GATE),
    SIGN_UP("signup"),
    SIGN_UP_STARTED("signupstarted", Screen.ACCOUNT_CREATION),
    SIGN_IN("signin"),
    /**
     * For example, fixedScreen(false) gives PLAN_SELECTION and fixedScreen(true) gives
     * RENEWAL_GATE.
     */
    SUBSCRIBE_TAPPED("subscribetapped", Screen.PLAN_SELECTION, Screen.RENEWAL_GATE),
    PURCHASE_STARTED("purchasestarted", Screen.ACCOUNT_CREATION),
    PURCHASE_SELECTED("purchaseselected", Screen.COLLECTION_DETAIL, Screen.COLLECTION_DETAIL),
    PURCHASE_COMPLETED("purchasecompleted", Screen.COLLECTION_DETAIL, Screen.COLLECTION_DETAIL),
    CONVERSION("conversion", Screen.ACCOUNT_CREATION, Screen.RENEWAL_GATE),
    /**
     * The named argument skips the logged-out screen, so fixedScreen(false) returns null.
     */
    ACCOUNT_CREATED("accountcreated", fixedScreenWhenLoggedIn = Screen.LOGIN_SUCCESSFUL),
    REGISTRATION_COMPLETED("register", fixedScreenWhenLoggedIn = Screen.LOGIN_SUCCESSFUL),
    AUTHENTICATION("authentication", fixedScreenWhenLoggedIn = Screen.LOGIN_SUCCESSFUL),
    ADD_MY_LIST("addwatchlist"),
    RM_MY_LIST("removewatchlist"),

    // User's opt in to push notifications (browse screen)
    NOTIFICATION_PROMPT_TRIGGERED("notification_prompt_triggered", Screen.BROWSE, Screen.BROWSE),
    NOTIFICATION_PROMPT_CLOSED("notification_prompt_closed", Screen.BROWSE, Screen.BROWSE),
    NOTIFICATION_PROMPT_ACCEPTED("notification_prompt_accepted", Screen.BROWSE, Screen.BROWSE),

    // User's opt in to communications from creator
    COMMUNICATIONS_CONFIRMATION_VIEW("communications_confirmation_view", Screen.ACCOUNT_CREATION),
    COMMUNICATIONS_CONFIRMATION_OPT_OUT("communications_confirmation_opt_out", Screen.ACCOUNT_CREATION),

    EXTRA_VIEWED("extraviewed"),

    // Offline videos events
    VIDEO_DOWNLOAD_STARTED("videodownloadstarted", fixedScreenWhenLoggedIn = Screen.OFFLINE_VIDEOS),
    VIDEO_DOWNLOAD_COMPLETED("videodownloadcompleted", fixedScreenWhenLoggedIn = Screen.OFFLINE_VIDEOS),

    // Video comments
    VIDEO_COMMENT("video_comment", fixedScreenWhenLoggedIn = Screen.VIDEO_DETAIL);

    /**
     * Picks one of the two constructor screens by login state. For example, CONVERSION gives
     * ACCOUNT_CREATION when logged out and RENEWAL_GATE when logged in.
     */
    fun fixedScreen(isLoggedIn: Boolean): Screen? {
        return if (isLoggedIn) fixedScreenWhenLoggedIn else fixedScreenWhenLoggedOut
    }
}
