package tv.vhx.api.analytics

/**
 * The screens analytics events refer to; `value` is the name sent. NONE's value is its own name, so a
 * stored value or name both read back through valueOf.
 */
enum class Screen(val value: String) {
    NONE("NONE"),
    BROWSE("browse"),
    SEARCH("search"),
    WELCOME_GATE("welcome_gate"),
    ACCOUNT_CREATION("account_creation"),
    PLAN_SELECTION("plan_selection"),
    RENEWAL_GATE("renewal_gate"),
    LOGIN_SUCCESSFUL("login_successful"),
    COLLECTION_DETAIL("collection_detail"),
    VIDEO_DETAIL("video_detail"),
    METADATA_SEARCH("metadata_search"),
    MY_LIST("my_list"),
    OFFLINE_VIDEOS("offline_videos"),
    PURCHASES("purchases"),
    UNAVAILABLE_GEOBLOCKED("unavailable_geoblocked")
}
