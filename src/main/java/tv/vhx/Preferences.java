/*
 * Keeps the app's session, playback, theme, notification, purchase and debug settings in Android
 * SharedPreferences, split across several named preference files. Most accessors go through the
 * private get, put and remove overloads, and the rest call getPreferences directly; in most cases
 * a missing Context makes reads return the caller's default and writes do nothing. Several reads
 * convert older layouts on first access: separate token keys become one JSON token, stored
 * subtitle positions become track ids, and old notification keys move to their own file. Writing
 * an OAuth token also reconfigures the shared VHXClient, so the token setters do more than store
 * data. An instance holds nothing but the application Context, so every instance from with() sees
 * the same stored values.
 */
package tv.vhx;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.vimeo.player.core.Subtitle;
import com.vimeo.player.core.TextTrack;
import com.vimeo.player.vhx.VHXClient;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import tv.vhx.api.Obfuscator;
import tv.vhx.api.RestClient;
import tv.vhx.api.analytics.AnalyticsClient;
import tv.vhx.api.client.remote.interceptors.VimeoOttHeadersInterceptor;
import tv.vhx.api.models.Customer;
import tv.vhx.api.models.User;
import tv.vhx.api.models.authentication.AuthenticationUser;
import tv.vhx.api.models.authentication.OAuthToken;
import tv.vhx.api.models.subscription.SubscriptionUser;
import tv.vhx.api.models.video.Video;
import tv.vhx.inapp.PurchaseData;
import tv.vhx.util.Branded;
import tv.vhx.util.Device;

/**
 * The file name chosen at each call decides which of clearAll or clearPersistentSettings can wipe
 * a value, so moving a key between files changes when it is lost.
 */
public class Preferences {

    /**
     * These seven names are preference file names rather than keys, and together they are the set
     * that clearAll empties. DEFAULT also receives every value written through the overloads that
     * take no file argument.
     */
    private static final String DEFAULT = "default";
    private static final String SUBS = "subtitles";
    private static final String TEXT_TRACK = "text_track";
    private static final String CUSTOMER_ID = "customer_id";
    private static final String PUBLIC_TOKEN = "public_token";
    private static final String NAVBAR_NOTIFICATION = "navbar_notification";
    private static final String PURCHASE_ACCESS = "purchase_access";

    /**
     * A key inside the CUSTOMER_ID file rather than the default file, so clearAll removes it with
     * the rest of the session.
     */
    public static final String USER_ID_KEY = "X-User-Id";
    public static final String PENDING_USER_ID_KEY = "pending_user_id";
    public static final String DATABASE_NAME = "database_name";
    /**
     * The same key name is used in two files: DEFAULT holds the private token and PUBLIC_TOKEN
     * holds the public one.
     */
    private final String OAUTH_TOKEN_KEY = "OAuthToken";

    public final static String HIDE_CONTINUE_WATCHING = "hide_continue_watching";

    public static final String SWITCH_THEME_TIP = "light_theme_tip";

    public static final String USE_LIGHT_THEME = "use_light_theme";

    /**
     * Stored under CHOSEN_THEME_KEY to mean that no theme resource has been picked. getChosenTheme
     * also returns it when nothing is stored, so the two cases read the same.
     */
    public static final int NO_THEME = -1;

    // Purchase preference keys
    public static final String SUBSCRIPTION_PURCHASE_DATA = "subscription_purchase_data";
    /**
     * Held in PERSISTENT_SETTINGS as a long, where 0 or below is read back as no pending product.
     */
    public static final String SUBSCRIPTION_PURCHASE_PRODUCT_ID = "subscription_purchase_product_id";
    public static final String SUBSCRIPTION_PURCHASE_USER = "subscription_purchase_user";

    public static final String SIGN_UP_EVEN_WITH_SUBSCRIPTION = "sign_up_even_with_subscription";

    /**
     * Key in PERSISTENT_SETTINGS for the UUID that getRandomDeviceId creates on its first call.
     */
    public static final String RANDOM_DEVICE_ID = "random_device_id";

    public static final String LOOP_VIDEOS = "loop_videos";

    public static final String SUBSCRIPTION_FAILURE_REASON = "subscription_failure_reason";

    /**
     * Names a file rather than a key. Values in it survive clearAll and are wiped only by
     * clearPersistentSettings, which is why the forced flags, the device id and the pending
     * purchase data are kept here.
     */
    public static final String PERSISTENT_SETTINGS = "persistent_settings";
    public static final String DISABLE_PASSWORD = "disable_password";
    public static final String ACCESS_TYPE = "access_type";

    public static final String ALLOW_PIP_MODE = "allow_pip_mode";

    public static final String DETECTED_PIP_ERROR = "detected_pip_error";

    public static final String DISABLE_SIGN_UP = "disable_sign_up";

    public static final String ENABLE_ANALYTICS = "enable_analytics";
    public static final String ZENDESK_OPT_OUT = "zendesk_opt_out";

    public static final String DISABLE_SUBSCRIPTION_WELCOME_GATE = "disable_subscription_welcome_gate";

    public static final String NOTIFICATIONS = "notifications";

    /**
     * Used as a file name for the base URL and the install flag, so both outlive clearAll.
     */
    public static final String QA_SERVER = "QA_server";

    public static final String SEASONS = "seasons";

    public static final String PURCHASES_TIP = "purchases_tip";

    public static final String MARKETING_OPT_IN_DEFAULT = "marketing_opt_in_default";

    public static final String DOWNLOAD_QUALITY = "download_quality";

    public static final String STREAM_QUALITY = "stream_quality";

    /**
     * The number of distinct video ids increaseVideoViews keeps. showAppReview needs at least this
     * many before it can return true.
     */
    private final int MAX_VIDEO_VIEWS_UNTIL_REVIEW = 3;

    private final String VIDEO_VIEWS_COUNT_KEY = "video_views";

    private final String REVIEWED_APP_VERSION_KEY = "app_review_version";

    /**
     * Separates the video ids in the single string stored under VIDEO_VIEWS_COUNT_KEY, for example
     * "12,40,7".
     */
    private final String VIDEO_VIEWS_LIST_SEPARATOR = ",";

    private final String APP_STORE_VERSION_KEY = "app_store_version";

    private final String AUTOPLAY = "AUTOPLAY";

    /**
     * Set to true once setAutoplay has run. Until then getAutoplay ignores the AUTOPLAY value and
     * uses the brand default.
     */
    private final String USER_CHOICE_AUTOPLAY = "USER_CHOICE_AUTOPLAY";

    private final String BACKGROUND_AUDIO = "BACKGROUND_AUDIO";

    private final String USER_CHOICE_BACKGROUND_AUDIO = "USER_CHOICE_BACKGROUND_AUDIO";

    private final String SUBSCRIPTION_STEP_KEY = "subscriptionStepJson";

    private final String CUSTOMER_INFO_KEY = "CustomerInfo";

    private final String CHOSEN_THEME_KEY = "CHOSEN_THEME";

    private final Context context;

    private Preferences(Context context) {
        // Holding the application Context rather than the caller's Context means the instance does
        // not keep a short-lived screen alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Builds a new wrapper on every call. Nothing is cached because all state lives in the
     * preference files.
     */
    public static Preferences with(Context context) {
        return new Preferences(context);
    }

    public Context getContext() {
        // Falls back to the application-wide Context when the field is null. If both are null,
        // most readers return their defaults and most writers do nothing.
        return context == null ? VHXApplication.Companion.getContext() : context;
    }

    /**
     * Leaves PERSISTENT_SETTINGS, QA_SERVER, SEASONS and NOTIFICATIONS untouched, so forced flags,
     * the base URL, the device id, season choices and pending purchases survive this wipe.
     */
    public void clearAll() {
        clear(DEFAULT);
        clear(SUBS);
        clear(TEXT_TRACK);
        clear(CUSTOMER_ID);
        clear(PUBLIC_TOKEN);
        clear(NAVBAR_NOTIFICATION);
        clear(PURCHASE_ACCESS);
    }

    /**
     * Covers only the four files that clearAll leaves alone; a full reset needs both methods.
     */
    public void clearPersistentSettings() {
        clear(QA_SERVER);
        clear(PERSISTENT_SETTINGS);
        clear(SEASONS);
        clear(NOTIFICATIONS);
    }

    private void clear(String file) {
        SharedPreferences preferences = getPreferences(file);
        if (preferences != null) {
            // apply() updates the in-memory copy at once and writes to disk in the background, so
            // a read straight after already sees the cleared file.
            preferences.edit().clear().apply();
        }
    }

    public Resources getResources() {
        if (getContext() == null) return null;

        return getContext().getResources();
    }

    /**
     * A null type is mapped to the DEFAULT file, so no caller can request a file with a null name.
     * MODE_PRIVATE limits the file to this app.
     */
    private SharedPreferences getPreferences(String type) {
        if (getContext() == null) return null;

        if (type == null) {
            return getContext().getSharedPreferences(DEFAULT, Context.MODE_PRIVATE);
        } else {
            return getContext().getSharedPreferences(type, Context.MODE_PRIVATE);
        }
    }

    /**
     * The overloads without a file argument all target DEFAULT; the three-argument ones take the
     * file name explicitly.
     */
    private String get(String key, String def) {
        return get(DEFAULT, key, def);
    }

    private String get(String type, String key, String def) {
        SharedPreferences preferences = getPreferences(type);
        if (preferences == null) return def;

        // getString throws ClassCastException if the key was stored with another type; only the
        // callers that wrap the call in try/catch recover from it.
        return preferences.getString(key, def);
    }

    private boolean get(String type, String key, boolean def) {
        SharedPreferences preferences = getPreferences(type);
        if (preferences == null) return def;

        return preferences.getBoolean(key, def);
    }

    private int get(String type, String key, int def) {
        SharedPreferences preferences = getPreferences(type);
        return preferences != null ? preferences.getInt(key, def) : def;
    }

    private long get(String type, String key, long def) {
        SharedPreferences preferences = getPreferences(type);
        return preferences != null ? preferences.getLong(key, def) : def;
    }

    private int get(String key, int def) {
        return get(DEFAULT, key, def);
    }

    private long get(String key, long def) {
        return get(DEFAULT, key, def);
    }

    private boolean get(String key, boolean def) {
        return get(DEFAULT, key, def);
    }

    private void remove(String type, String key) {
        SharedPreferences preferences = getPreferences(type);
        if (preferences != null) {
            preferences.edit().remove(key).apply();
        }
    }

    private void remove(String key) {
        remove(DEFAULT, key);
    }

    /**
     * Each put opens its own editor and applies it, so a method that calls put twice writes two
     * separate commits.
     */
    private void put(String type, String key, String value) {
        SharedPreferences preferences = getPreferences(type);
        if (preferences != null) {
            preferences.edit().putString(key, value).apply();
        }
    }

    private void put(String key, String value) {
        put(DEFAULT, key, value);
    }

    private void put(String type, String key, int value) {
        SharedPreferences preferences = getPreferences(type);
        if (preferences != null) {
            preferences.edit().putInt(key, value).apply();
        }
    }

    private void put(String key, int value) {
        put(DEFAULT, key, value);
    }

    private void put(String type, String key, long value) {
        SharedPreferences preferences = getPreferences(type);
        if (preferences != null) {
            preferences.edit().putLong(key, value).apply();
        }
    }

    private void put(String key, long value) {
        put(DEFAULT, key, value);
    }

    private void put(String type, String key, boolean value) {
        SharedPreferences preferences = getPreferences(type);
        if (preferences != null) {
            preferences.edit().putBoolean(key, value).apply();
        }
    }

    private void put(String key, boolean value) {
        put(DEFAULT, key, value);
    }

    public void setBrowsingEnabled(boolean browsingEnabled) {
        put("browsingEnabled", browsingEnabled);
    }

    public boolean isBrowsingEnabled() {
        boolean browsingEnabled;
        try {
            // getBoolean throws ClassCastException when the key holds another type. The catch
            // turns such a value into false instead of a crash.
            browsingEnabled = get("browsingEnabled", false);
        } catch (Exception e) {
            browsingEnabled = false;
        }
        return browsingEnabled;
    }

    public void setStatusUrl(String url) {
        put("status_url", url);
    }

    public String getStatusUrl() {
        return get("status_url", null);
    }

    private String getTrackIdFromIndex(long videoId, List<Subtitle> subs, TextTrack autogenerated) {
        SharedPreferences preferences = getPreferences(SUBS);
        String key = String.valueOf(videoId);
        if (preferences != null && preferences.contains(key)) {
            int defaultOffset = (Device.INSTANCE.getType() != Device.Type.TV) ? 1 : 0;
            // The fallback value is never used here because contains(key) was already checked. If
            // it were used, it would give index -1, which matches no branch.
            int index = preferences.getInt(key, defaultOffset - 1) - defaultOffset;
            // The old entry is deleted before the index is checked. An out-of-range index is
            // therefore dropped for good, and the lookup falls back to the TEXT_TRACK file.
            preferences.edit().remove(key).apply();
            if (index >= 0 && index < subs.size()) {
                return subs.get(index).getId();
            } else if (index == -2 && autogenerated != null) { // Autogenerated subtitle
                return autogenerated.getId();
            }
        }
        return null;
    }

    /**
     * Prefers a converted SUBS entry and copies its id into the TEXT_TRACK file. The next call for
     * the same video then finds nothing in SUBS and reads the copy through
     * getTextTrackId(videoId).
     */
    public String getTextTrackId(long videoId, List<Subtitle> subs, TextTrack autogenerated) {
        String id = getTrackIdFromIndex(videoId, subs, autogenerated);
        if (id != null) {
            setTextTrackId(videoId, id);
            return id;
        } else {
            return getTextTrackId(videoId);
        }
    }

    public String getTextTrackId(long videoId) {
        SharedPreferences preferences = getPreferences(TEXT_TRACK);
        // Keyed by the video id written as a decimal string; returns null when no track was saved.
        return preferences != null ? preferences.getString(String.valueOf(videoId), null): null;
    }

    public void setTextTrackId(long videoId, String trackId) {
        SharedPreferences preferences = getPreferences(TEXT_TRACK);
        if (preferences != null) {
            // A null trackId makes putString remove the key, which clears the saved choice.
            preferences.edit().putString(String.valueOf(videoId), trackId).apply();
        }
    }

    /**
     * Uses the hd_downloads flag when it exists. Otherwise it falls back to the older
     * sync_quality_index, where 0 means HD; with nothing stored the default index 1 gives false.
     */
    public boolean isHdDownloadsEnabled() {
        SharedPreferences preferences = getPreferences(DEFAULT);
        if (preferences == null) return false;

        if (!preferences.contains("hd_downloads")) {
            int quality = get("sync_quality_index", 1);
            return (quality == 0);
        } else {
            return preferences.getBoolean("hd_downloads", false);
        }
    }

    public void setUserEmail(String email) {
        put("email", email);
    }

    public String getUserEmail() {
        // The default "@" means getValidUserName always has an @ to work with. Unlike
        // getUserEmail(String), the result is lowercased.
        return get("email", "@").toLowerCase();
    }

    /**
     * Returns the stored value as saved, not lowercased, with the caller's own default.
     */
    public String getUserEmail(String def) {
        return get("email", def);
    }

    public void setSubscriptionName(String name) {
        put("subscription_name", name);
    }

    public String getSubscriptionName() {
        return get("subscription_name", "");
    }

    public void setSubscriptionEmail(String email) {
        put("subscription_email", email);
    }

    public String getSubscriptionEmail() {
        return get("subscription_email", "").toLowerCase();
    }

    // Setup user info with data saved in a 'User' object
    public void setUserDetails(final User user) {
        put("user_name", user.getName());
        // Only this overload writes the email; the AuthenticationUser overload below keeps
        // whatever email is already stored.
        setUserEmail(user.getEmail());

        // All three thumbnail sizes are stored, though getThumbnail reads only the medium one.
        put("thumb_small", user.getThumbnail().getSmall());
        put("thumb_medium", user.getThumbnail().getMedium());
        put("thumb_large", user.getThumbnail().getLarge());
    }

    public void setUserDetails(AuthenticationUser user) {
        put("user_name", user.getName());

        put("thumb_small", user.getThumbnail().getSmall());
        put("thumb_medium", user.getThumbnail().getMedium());
        put("thumb_large", user.getThumbnail().getLarge());
    }

    public String getUserName() {
        return get("user_name", "");
    }

    public String getValidUserName() {
        String userName = getUserName();
        if (userName == null || userName.isEmpty()) {
            String email = getUserEmail();
            return email.replaceFirst("([^@]+)@.*", "$1");
        }
        return userName;
    }

    public void setUserName(String user_name) {
        put("user_name", user_name);
    }

    public String getThumbnail() {
        return get("thumb_medium", null);
    }

    public void setPrivateOAuthToken(final OAuthToken oAuthToken) {
        setToken(DEFAULT, oAuthToken);
    }

    public void setPublicOAuthToken(final OAuthToken oAuthToken) {
        setToken(PUBLIC_TOKEN, oAuthToken);
    }

    /**
     * Writes the token as JSON into the given file, where null removes the key, and deletes the
     * old separate token keys in the same edit. It then reinitialises VHXClient with whichever
     * token getPriorityOAuthToken now returns.
     */
    private void setToken(String type, final OAuthToken oAuthToken) {
        SharedPreferences preferences = getPreferences(type);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (oAuthToken != null) {
                editor.putString(OAUTH_TOKEN_KEY, oAuthToken.toJsonFormat());
            } else {
                editor.putString(OAUTH_TOKEN_KEY, null);
            }
            // Deleting the old keys in the same commit keeps getLegacyOAuthToken from rebuilding a
            // token the caller has just cleared.
            clearLegacyToken(editor);
            editor.apply();
        }

        // The private token outranks the public one, so clearing the private token moves VHXClient
        // back to a stored public token. If neither token exists, VHXClient is not touched.
        OAuthToken token = getPriorityOAuthToken();
        if (token != null) {
            // VHXClient runs the refresh callback when it needs a new access token. The callback
            // captures this token and passes it to RestClient.refreshToken.
            VHXClient.initWithAccessToken(
                    token.getAccessToken(),
                    getBaseUrl(),
                    () -> RestClient.refreshToken(context, token).getAccessToken(),
                    VimeoOttHeadersInterceptor.Companion.getXOttHeaderValue()
            );
            VHXClient.getInstance().setUserAgent(VimeoOttHeadersInterceptor.Companion.getVimeoOttUserAgent());
            // getUserId reads the CUSTOMER_ID file, so the client gets the id from the last
            // successful setUserId.
            VHXClient.getInstance().setVhxUserId(getUserId());
        }
    }

    @Nullable
    public OAuthToken getPrivateOAuthToken() {
        return getOAuthToken(DEFAULT);
    }

    @Nullable
    public OAuthToken getPublicOAuthToken() {
        return getOAuthToken(PUBLIC_TOKEN);
    }

    /**
     * Tries the private (signed-in) token first and falls back to the public one. Returns null
     * only when neither file holds a token in either layout.
     */
    @Nullable
    public OAuthToken getPriorityOAuthToken() {
        OAuthToken oAuthToken = getPrivateOAuthToken();
        if (oAuthToken == null) {
            oAuthToken = getPublicOAuthToken();
        }
        return oAuthToken;
    }

    @Nullable
    private OAuthToken getOAuthToken(String type) {
        SharedPreferences preferences = getPreferences(type);
        if (preferences != null) {
            // When the JSON key is absent, the separate keys of the older layout are tried next.
            String json = preferences.getString(OAUTH_TOKEN_KEY, null);
            if (json != null) {
                Gson gson = new Gson();
                return gson.fromJson(json, OAuthToken.class);
            }
        }
        // Also reached without a Context. In that case every get returns its null default, so the
        // result is null.
        return getLegacyOAuthToken(type);
    }

    /**
     * Rebuilds a token from the older separate keys and at once rewrites it through setToken,
     * which stores the JSON form and deletes those keys, so the conversion runs once per file. The
     * read inside setToken then finds JSON for this file and does not come back here for it.
     */
    @Nullable
    private OAuthToken getLegacyOAuthToken(String type) {
        String accessToken = get(type, "access_token", null);
        if (accessToken != null) {
            // token_expires_in is read with the int overload and defaults to 0. The last
            // constructor argument is passed as null.
            OAuthToken oAuthToken = new OAuthToken(
                    accessToken,
                    get(type, "token_type", ""),
                    (get(type, "token_expires_in", 0)),
                    get(type, "refresh_token", null),
                    get(type, "token_scope", ""),
                    null
            );
            setToken(type, oAuthToken);
            return oAuthToken;
        }
        return null;
    }

    private void clearLegacyToken(SharedPreferences.Editor editor) {
        editor.remove("access_token");
        editor.remove("refresh_token");
        editor.remove("token_scope");
        editor.remove("token_type");
        editor.remove("token_expires_in");
    }

    public boolean isLoggedIn() {
        // Only the private token counts, so a stored public token alone does not make the user
        // logged in.
        return getPrivateOAuthToken() != null ;
    }

    public void setSyncOverWifiOnly(boolean syncOverWifi) {
        put("sync_over_wifi_only", syncOverWifi);
    }

    public boolean isToSyncOverWifiOnly() {
        // Defaults to true, so syncing stays limited to Wi-Fi until the user turns it off.
        return get("sync_over_wifi_only", true);
    }

    public void setSubscribed(boolean subscribed) {
        put("is_subscribed", subscribed);
    }

    public boolean isSubscribed() {
        return get("is_subscribed", false);
    }

    public void setSkipSubscriptionSelection(boolean skip) {
        put("skip_subscription_selection", skip);
    }

    public boolean isSkipSubscriptionSelection() {
        return get("skip_subscription_selection", false);
    }

    /**
     * Moves notification keys from the DEFAULT file into NOTIFICATIONS. Because of the else-if, at
     * most one key moves per call; if both were present, a second call handles the timestamp.
     */
    public void updatePreferenceValues() {
        SharedPreferences preferences = getPreferences(DEFAULT);
        if (preferences == null) return;

        if (preferences.contains("receive_notifications")) {
            // The fallback matches getReceiveNotifications: true only below Android 5.0
            // (Lollipop).
            setReceiveNotifications(preferences.getBoolean("receive_notifications", Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP));
            preferences.edit().remove("receive_notifications").apply();

        } else if (preferences.contains("closed_notification_timestamp")) {
            // The old timestamp is not copied. The closed time is set to now instead, so the
            // 30-day quiet period restarts from this call.
            setClosedNotificationTime();
            preferences.edit().remove("closed_notification_timestamp").apply();
        }
    }

    public void setReceiveNotifications(boolean receiveNotifications) {
        SharedPreferences preferences = getPreferences(NOTIFICATIONS);
        if (preferences != null) {
            preferences.edit().putBoolean("receive_notifications", receiveNotifications).apply();
        }
    }

    public boolean getReceiveNotifications() {
        // With no stored choice, notifications count as on only below Lollipop.
        return get(NOTIFICATIONS, "receive_notifications", Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
    }

    @SuppressWarnings("ConstantConditions")
    public void setUserId(String userId) {
        SharedPreferences preferences = getPreferences(CUSTOMER_ID);
        if (preferences != null) {
            // A null id or one of length 0 or 1 removes the key. Only an id that is stored
            // notifies AnalyticsClient and VHXClient; removing the id notifies neither.
            if (userId != null && userId.length() > 1) {
                preferences.edit().putString(USER_ID_KEY, userId).apply();
                AnalyticsClient.INSTANCE.identify();
                VHXClient.getInstance().setVhxUserId(userId);
            } else {
                preferences.edit().remove(USER_ID_KEY).apply();
            }
        }
    }

    public String getUserId() {
        SharedPreferences preferences = getPreferences(CUSTOMER_ID);
        return preferences != null ? preferences.getString(USER_ID_KEY, null) : null;
    }

    @SuppressWarnings("ConstantConditions")
    public void setPendingUserId(String userId) {
        SharedPreferences preferences = getPreferences(CUSTOMER_ID);
        if (preferences != null) {
            // Follows the same length rule as setUserId but makes no analytics or client call.
            if (userId != null && userId.length() > 1) {
                preferences.edit().putString(PENDING_USER_ID_KEY, userId).apply();
            } else {
                preferences.edit().remove(PENDING_USER_ID_KEY).apply();
            }
        }
    }

    public String getPendingUserId() {
        SharedPreferences preferences = getPreferences(CUSTOMER_ID);
        return preferences != null ? preferences.getString(PENDING_USER_ID_KEY, null) : null;
    }

    public String getUserIdOrNone() {
        String id = getUserId();
        // Returns "0" when no id is stored, so callers always get a non-null string.
        return id == null ? "0" : id;
    }

    // Returns the stored count and increments it
    public int getDownloadCount() {
        SharedPreferences preferences = getPreferences(DEFAULT);
        if (preferences != null) {
            // The first call returns 0 and stores 1; the next returns 1 and stores 2. Without a
            // Context it returns 0 and stores nothing.
            int previous = preferences.getInt("download_count", 0);
            preferences.edit().putInt("download_count", previous + 1).apply();
            return previous;
        }
        return 0;
    }

    /**
     * All four checks must pass: browsing is enabled or the user is logged in, notifications are
     * off, the device runs Lollipop or later, and the cell was not closed in the last 30 days.
     */
    public boolean shouldShowNotificationCell() {
        return (isBrowsingEnabled() || isLoggedIn())
                && !getReceiveNotifications()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !userClosedNotificationRecently();
    }

    /**
     * Works in seconds, the same unit setClosedNotificationTime stores. With no stored time the
     * default -1 makes the duration larger than the 2,592,000-second threshold, so the cell is not
     * held back. A close 10 days ago gives 864,000 s, which is below the threshold, so it is.
     */
    private boolean userClosedNotificationRecently() {
        long currentTime = System.currentTimeMillis() / 1000;
        long closedNotificationsTime = getClosedNotificationTime();
        long duration = currentTime - closedNotificationsTime;
        long threshold = TimeUnit.DAYS.toSeconds(30);
        return  duration < threshold;
    }

    private Set<String> getVideoViewsList() {
        String videoViewsListString = get(VIDEO_VIEWS_COUNT_KEY, "");
        // TextUtils.split returns an empty array for an empty string, so an empty stored value
        // gives an empty set rather than a set holding "". The HashSet drops order and duplicates.
        return new HashSet<>(Arrays.asList(TextUtils.split(videoViewsListString, VIDEO_VIEWS_LIST_SEPARATOR)));
    }

    public void clearVideoViews() {
        put(VIDEO_VIEWS_COUNT_KEY, "");
    }

    /**
     * Records each video id once and stops at three distinct ids. With "5,9" stored, id 9 is
     * ignored, id 12 raises the set to three ids, and every later id is ignored.
     */
    public void increaseVideoViews(long videoId) {
        Set<String> videoViews = getVideoViewsList();
        // We increase only if we have not reached the maximum views & if the current one haven't register already
        if (!videoViews.contains(Long.toString(videoId)) && videoViews.size() < MAX_VIDEO_VIEWS_UNTIL_REVIEW) {
            videoViews.add(Long.toString(videoId));
            // The order in the stored string follows HashSet iteration, not viewing order; only
            // the size is read back by getVideoViewsCount.
            put(VIDEO_VIEWS_COUNT_KEY, TextUtils.join(VIDEO_VIEWS_LIST_SEPARATOR, videoViews));
        }
    }

    private int getVideoViewsCount() {
        return getVideoViewsList().size();
    }

    /**
     * Shown only when logged in, when the stored review value differs from VERSION_CODE, and
     * after at least MAX_VIDEO_VIEWS_UNTIL_REVIEW distinct videos. Calling getLastAppReviewVersion
     * may reset the view list first.
     */
    public boolean showAppReview() {
        // isLoggedIn is checked first, so a logged-out call returns before getLastAppReviewVersion
        // can reset anything.
        return this.isLoggedIn() &&
        this.getLastAppReviewVersion() != BuildConfig.VERSION_CODE &&
        getVideoViewsCount() >= MAX_VIDEO_VIEWS_UNTIL_REVIEW;
    }

    public void saveAppReviewVersion() {
        // Once this is saved, the stored value equals VERSION_CODE and showAppReview returns false
        // until a build with a higher VERSION_CODE resets it.
        put(REVIEWED_APP_VERSION_KEY, BuildConfig.VERSION_CODE);
    }

    /**
     * A stored value from 1 to below VERSION_CODE is reset to 0 and the view list is cleared, so
     * counting restarts from zero. A value of 0, or VERSION_CODE and above, is returned unchanged.
     */
    private int getLastAppReviewVersion() {
        // With VERSION_CODE 42, a stored 40 is reset to 0, the view list is cleared, and 0 is
        // returned. A stored 42 is returned as it is.
        int appVersionCode = get(REVIEWED_APP_VERSION_KEY, 0);
        if (appVersionCode > 0 && appVersionCode < BuildConfig.VERSION_CODE) {
            // clear video views count and restart appVersionCode
            appVersionCode = 0;
            put(REVIEWED_APP_VERSION_KEY, appVersionCode);
            clearVideoViews();
        }
        // Reads the value back from storage instead of returning the local variable. When a
        // Context exists both are the same; without one the default 0 comes back.
        return get(REVIEWED_APP_VERSION_KEY, 0);
    }

    public void saveAppStoreVersion(String version) {
        put(APP_STORE_VERSION_KEY, version);
    }

    public String getAppStoreVersion() {
        return get(APP_STORE_VERSION_KEY, null);
    }

    public void setClosedNotificationTime() {
        SharedPreferences preferences = getPreferences(NOTIFICATIONS);
        if (preferences != null) {
            long time = System.currentTimeMillis() / 1000;
            // Seconds since the epoch, the unit userClosedNotificationRecently compares against.
            preferences.edit().putLong("closed_notification_timestamp", time).apply();
        }
    }

    private long getClosedNotificationTime() {
        // -1 means the notification was never closed.
        return get(NOTIFICATIONS, "closed_notification_timestamp", -1L);
    }


    public void setContinuousPlayback(boolean autoplay) {
        put("continuous_playback", autoplay);
    }

    public boolean getContinuousPlayback() {
        // The brand setting is the default until the user saves a choice.
        return get("continuous_playback", Branded.INSTANCE.getContinuousPlaybackEnabled());
    }

    /**
     * The URL is kept in the QA_SERVER file, so it outlives clearAll. AnalyticsClient.initSentry
     * is called with the new URL, but only when a Context exists.
     */
    public void setBaseUrl(String baseUrl) {
        SharedPreferences preferences = getPreferences(QA_SERVER);
        if (preferences != null) {
            preferences.edit().putString("base_url", baseUrl).apply();
            AnalyticsClient.INSTANCE.initSentry(baseUrl);
        }
    }

    /**
     * Returns true once per install, because the first call sets the flag. clearPersistentSettings
     * clears QA_SERVER, after which it can return true again.
     */
    public boolean firstTimeLaunchingApp() {
        SharedPreferences preferences = getPreferences(QA_SERVER);
        if (preferences == null) return false;
        boolean sentInstall = preferences.getBoolean("sent_installed", false);
        if (sentInstall) return false;

        preferences.edit().putBoolean("sent_installed", true).apply();
        return true;
    }

    public String getBaseUrl() {
        // Returns the built-in URL when no base URL was saved.
        return get(QA_SERVER, "base_url", "https://api.ott-platform.example");
    }

    public int getSelectedSeason(long id) {
        SharedPreferences preferences = getPreferences(SEASONS);
        // Keyed by the id written as a string; returns 0 when no season was chosen.
        return preferences != null ? preferences.getInt(String.valueOf(id), 0) : 0;
    }

    public void setSelectedSeason(long id, int seasonID) {
        SharedPreferences preferences = getPreferences(SEASONS);
        if (preferences != null) {
            preferences.edit().putInt(String.valueOf(id), seasonID).apply();
        }
    }

    public void setAdsEnabled(boolean enable) {
        put("ads_enabled", enable);
    }

    public boolean getAdsEnabled() {
        // Needs both the stored flag and a free brand, so setAdsEnabled(true) changes nothing on a
        // brand that is not free.
        return get("ads_enabled", false) && Branded.INSTANCE.isFree();
    }

    public boolean getAutoplay() {
        // The stored AUTOPLAY value is used only after setAutoplay has run. Before that the brand
        // default applies, even if AUTOPLAY already holds a value.
        return get(USER_CHOICE_AUTOPLAY, false) ? get(AUTOPLAY, false) : Branded.INSTANCE.getAutoplay();
    }

    public void setAutoplay(boolean autoplay) {
        put(AUTOPLAY, autoplay);
        put(USER_CHOICE_AUTOPLAY, true);
    }

    public boolean getBackgroundAudio() {
        // Follows the same pattern as getAutoplay: the brand default applies until
        // setBackgroundAudio has been called.
        return get(USER_CHOICE_BACKGROUND_AUDIO, false) ? get(BACKGROUND_AUDIO, false) : Branded.INSTANCE.getBackgroundAudioEnabled();
    }

    public void setBackgroundAudio(boolean backgroundAudio) {
        put(BACKGROUND_AUDIO, backgroundAudio);
        put(USER_CHOICE_BACKGROUND_AUDIO, true);
    }
    public boolean getLoopVideos() {
        return get(LOOP_VIDEOS, false);
    }

    public void setLoopVideos(boolean value) {
        put(LOOP_VIDEOS, value);
    }

    public boolean getHideContinueWatching() {
        // The older show_continue_watching flag, inverted, is the default for the newer hide flag,
        // and it is ignored once setHideContinueWatching has run. For example, show=false with no
        // hide key gives true.
        boolean show = get("show_continue_watching", true);
        return get(HIDE_CONTINUE_WATCHING, !show);
    }

    public void setHideContinueWatching(boolean value) {
        put(HIDE_CONTINUE_WATCHING, value);
    }

    // Subscription Step related utils

    public void setSubscriptionStep (String subscriptionStep){
        // Null removes the key instead of storing a value, so getSubscriptionStep returns null
        // afterwards.
        if (subscriptionStep != null) {
            put(SUBSCRIPTION_STEP_KEY, subscriptionStep);
        } else {
            remove(SUBSCRIPTION_STEP_KEY);
        }
    }

    public String getSubscriptionStep(){
        String subscriptionStep = null;
        try {
            // The catch covers a ClassCastException when the key holds a non-string, and null is
            // returned instead.
            subscriptionStep = get(SUBSCRIPTION_STEP_KEY, null);
        } catch (Exception ignored) {}

        return subscriptionStep;
    }

    // Customer related utils

    public void setCustomer(@Nullable Customer customer) {
        if (customer != null) {
            // Stored as the JSON from toJsonFormat, which getCustomer parses back with Gson.
            put(CUSTOMER_INFO_KEY, customer.toJsonFormat());
        } else {
            remove(CUSTOMER_INFO_KEY);
        }
    }

    @Nullable
    public Customer getCustomer() {
        String json = get(CUSTOMER_INFO_KEY, null);
        if (json != null) {
            // The date format lets Gson read date fields written as abbreviated month, day, year
            // and 24-hour time.
            Gson gson = new GsonBuilder().setDateFormat("MMM' 'dd', 'yyyy' 'HH':'mm':'ss").create();
            return gson.fromJson(json, Customer.class);
        }
        return null;
    }

    public void setPreviousEmail(@Nullable String email) {
        // A null email makes putString remove the key.
        put("previous_email", email);
    }

    @Nullable
    public String getPreviousEmail() {
        // Returns "" when nothing is stored.
        return get("previous_email", "");
    }

    public void clearTheme() {
        // Stores NO_THEME rather than removing the key; getChosenTheme reads it the same way as a
        // missing key.
        setChosenTheme(NO_THEME);
    }

    public void setChosenTheme(int resId) {
        put(CHOSEN_THEME_KEY, resId);
    }

    public int getChosenTheme() {
        return get(CHOSEN_THEME_KEY, NO_THEME);
    }

    public void setUseLightTheme(boolean useLightTheme) {
        // Kept in PERSISTENT_SETTINGS, so this choice survives clearAll, while CHOSEN_THEME_KEY in
        // the DEFAULT file does not.
        put(PERSISTENT_SETTINGS, USE_LIGHT_THEME, useLightTheme);
    }

    public boolean getUseLightTheme() {
        return get(PERSISTENT_SETTINGS, USE_LIGHT_THEME, Branded.INSTANCE.isLightThemeDefault());
    }

    public void setStreamQuality(String quality) {
        put(STREAM_QUALITY, quality);
    }

    public Video.StreamQuality getStreamQuality() {
        // Stored as the enum's string and read back through StreamQuality.Companion.from; HIGH is
        // used when nothing is saved.
        String qualityStr = get(STREAM_QUALITY, Video.StreamQuality.HIGH.toString());
        return Video.StreamQuality.Companion.from(qualityStr);
    }

    public void setDownloadQuality(String quality) {
        put(DOWNLOAD_QUALITY, quality);
    }

    public Video.DownloadQuality getDownloadQuality() {
        // Set only by setDownloadQuality; the string is turned back into the enum by
        // DownloadQuality.Companion.from.
        String downloadQualityStr = get(DOWNLOAD_QUALITY, null);
        if (downloadQualityStr != null) {
            return Video.DownloadQuality.Companion.from(downloadQualityStr);
        } else {
            // No DOWNLOAD_QUALITY saved: fall back to the HD downloads setting
            return (isHdDownloadsEnabled()) ? Video.DownloadQuality.HIGH : Video.DownloadQuality.LOW;
        }
    }

    public void setShowBadgeForTab(String tabName, boolean value) {
        // Each tab name is its own boolean key in NAVBAR_NOTIFICATION, a file that clearAll
        // empties.
        SharedPreferences preferences = getPreferences(NAVBAR_NOTIFICATION);
        if (preferences != null) {
            preferences.edit().putBoolean(tabName, value).apply();
        }
    }

    public boolean getShowBadgeForTab(String tabName) {
        return get(NAVBAR_NOTIFICATION, tabName, false);
    }

    // If this is set, it overrides the default passed to the getter
    public void forceDisablePassword(boolean disable) {
        put(PERSISTENT_SETTINGS, DISABLE_PASSWORD, disable);
    }

    // Returns the forced value if set, otherwise the given default
    public boolean getDisablePassword(boolean disableFlagFromConfig) {
        return get(PERSISTENT_SETTINGS, DISABLE_PASSWORD, disableFlagFromConfig);
    }

    public void forceAccessType(Branded.AccessType accessType) {
        // Stored by enum name and read back with valueOf. Renaming an AccessType constant would
        // make an old stored name throw IllegalArgumentException there.
        put(PERSISTENT_SETTINGS, ACCESS_TYPE, accessType.name());
    }

    public Branded.AccessType getAccessType(Branded.AccessType accessTypeFlagFromConfig) {
        return Branded.AccessType.valueOf(get(PERSISTENT_SETTINGS, ACCESS_TYPE, accessTypeFlagFromConfig.name()));
    }

    public void forceDisableSignUp(boolean disable) {
        put(PERSISTENT_SETTINGS, DISABLE_SIGN_UP, disable);
    }

    public boolean getDisableSignUp(boolean disable) {
        // The parameter is the default used when no value has been forced.
        return get(PERSISTENT_SETTINGS, DISABLE_SIGN_UP, disable);
    }

    // If this is set, it overrides the default passed to the getter
    public void forceEnableAnalytics(boolean disable) {
        put(PERSISTENT_SETTINGS, ENABLE_ANALYTICS, disable);
    }

    // Returns the forced value if set, otherwise the given default
    public boolean getEnableAnalytics(boolean analyticsFlagFromConfig) {
        return get(PERSISTENT_SETTINGS, ENABLE_ANALYTICS, analyticsFlagFromConfig);
    }

    // If this is set, it overrides the default passed to the getter
    public void forceZendeskOptOut(boolean optOut) {
        put(PERSISTENT_SETTINGS, ZENDESK_OPT_OUT, optOut);
    }

    // Returns the forced value if set, otherwise the given default
    public boolean getZendeskOptOut(boolean optOutFlagFromConfig) {
        return get(PERSISTENT_SETTINGS, ZENDESK_OPT_OUT, optOutFlagFromConfig);
    }

    public void setIsPipModeAllowed(boolean isPipModeAllowed) {
        put(PERSISTENT_SETTINGS, ALLOW_PIP_MODE, isPipModeAllowed);
    }

    public boolean getIsPipModeAllowed() {
        // A recorded PiP error overrides the allow flag. With neither stored, PiP is allowed.
        return !getDetectedPipError() && get(PERSISTENT_SETTINGS, ALLOW_PIP_MODE, true);
    }

    public void setDetectedPipError(boolean detectedPipError) {
        put(PERSISTENT_SETTINGS, DETECTED_PIP_ERROR, detectedPipError);
    }

    public boolean getDetectedPipError() {
        return get(PERSISTENT_SETTINGS, DETECTED_PIP_ERROR, false);
    }

    public void setShowPurchasesTip(boolean show) {
        put(PURCHASES_TIP, show);
    }

    public boolean getShowPurchasesTip() {
        // Show banner only if it is flagged 'true', the user is logged in and no customer info is stored
        return get(PURCHASES_TIP, true) && isLoggedIn() && (getCustomer() == null);
    }

    public void setShowSwitchThemeTip(boolean show) {
        put(PERSISTENT_SETTINGS, SWITCH_THEME_TIP, show);
    }

    public boolean getShowSwitchThemeTip() {
        return false;
    }

    public String getRandomDeviceId() {
        // Created on the first call and kept in PERSISTENT_SETTINGS, so the same UUID comes back
        // after clearAll until clearPersistentSettings runs. Without a Context the put does
        // nothing, so each call makes a new UUID.
        String deviceId = get(PERSISTENT_SETTINGS, RANDOM_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            put(PERSISTENT_SETTINGS, RANDOM_DEVICE_ID, deviceId);
        }

        return deviceId;
    }

    public String getDatabaseName() {
        return get(PERSISTENT_SETTINGS, DATABASE_NAME, null);
    }

    public void setDatabaseName(String name) {
        put(PERSISTENT_SETTINGS, DATABASE_NAME, name);
    }

    public boolean getSignUpEvenWithSubscription() {
        return get(PERSISTENT_SETTINGS, SIGN_UP_EVEN_WITH_SUBSCRIPTION, false);
    }

    public void setSignUpEvenWithSubscription(boolean value) {
        put(PERSISTENT_SETTINGS, SIGN_UP_EVEN_WITH_SUBSCRIPTION, value);
    }

    // Purchase related utils

    public void setPendingSubscriptionPurchaseData(@Nullable PurchaseData data) {
        // The purchase JSON is encoded with strEncrypt before it is stored and decoded with
        // strDecrypt when read. A null input, or a null result from strEncrypt, removes the entry
        // instead.
        String store = data != null ? Obfuscator.INSTANCE.strEncrypt(data.toJsonFormat()) : null;
        if (store != null) {
            put(PERSISTENT_SETTINGS, SUBSCRIPTION_PURCHASE_DATA, store);
        } else {
            remove(PERSISTENT_SETTINGS, SUBSCRIPTION_PURCHASE_DATA);
        }
    }

    @Nullable
    public PurchaseData getPendingSubscriptionPurchaseData() {
        String savedPurchase = get(PERSISTENT_SETTINGS, SUBSCRIPTION_PURCHASE_DATA, null);
        // An empty stored string counts as no data, so strDecrypt and Gson are never given "".
        if (savedPurchase != null && !savedPurchase.isEmpty()) {
            savedPurchase = Obfuscator.INSTANCE.strDecrypt(savedPurchase);
            Gson gson = new Gson();
            return gson.fromJson(savedPurchase, PurchaseData.class);
        }

        return null;
    }

    public void setPendingSubscriptionUser(@Nullable SubscriptionUser user) {
        String store = user != null ? Obfuscator.INSTANCE.strEncrypt(user.toJsonFormat()) : null;
        // Unlike the purchase data, a null user is passed to putString as null, which also removes
        // the key.
        put(PERSISTENT_SETTINGS, SUBSCRIPTION_PURCHASE_USER, store);
    }

    @Nullable
    public SubscriptionUser getPendingSubscriptionUser() {
        String savedUser = get(PERSISTENT_SETTINGS, SUBSCRIPTION_PURCHASE_USER, null);
        if (savedUser != null && !savedUser.isEmpty()) {
            savedUser = Obfuscator.INSTANCE.strDecrypt(savedUser);
            Gson gson = new Gson();
            return gson.fromJson(savedUser, SubscriptionUser.class);
        }
        return null;
    }

    public void setPendingProductId(@Nullable Long id) {
        if (id != null) {
            // Stored as a long. getPendingProductId treats 0 or below as no product, so storing 0
            // reads back as null.
            put(PERSISTENT_SETTINGS, SUBSCRIPTION_PURCHASE_PRODUCT_ID, id.longValue());
        } else {
            remove(PERSISTENT_SETTINGS, SUBSCRIPTION_PURCHASE_PRODUCT_ID);
        }
    }

    @Nullable
    public Long getPendingProductId() {
        long id = get(PERSISTENT_SETTINGS, SUBSCRIPTION_PURCHASE_PRODUCT_ID, 0L);
        // A stored 0, or no value, returns null; a stored 123 returns 123.
        return id > 0 ? Long.valueOf(id) : null;
    }

    public void setFailSubscription(@Nullable String status) {
        // null is stored as "", and getFailSubscription returns that empty string.
        put(PERSISTENT_SETTINGS, SUBSCRIPTION_FAILURE_REASON, status == null ? "" : status);
    }

    @Nullable
    public String getFailSubscription() {
        // The stored reason is returned only while the app uses the QA server; otherwise the
        // result is null.
        return VHXApplication.Companion.isUsingQaServer() ? get(PERSISTENT_SETTINGS, SUBSCRIPTION_FAILURE_REASON, "") : null;
    }

    public void forceDisableWelcomeGate(boolean disable) {
        put(PERSISTENT_SETTINGS, DISABLE_SUBSCRIPTION_WELCOME_GATE, disable);
    }

    public boolean getDisableWelcomeGate(boolean disableFlagFromConfig) {
        return get(PERSISTENT_SETTINGS, DISABLE_SUBSCRIPTION_WELCOME_GATE, disableFlagFromConfig);
    }

    public void setMarketingOptInDefault(boolean defaultValue) {
        put(PERSISTENT_SETTINGS, MARKETING_OPT_IN_DEFAULT, defaultValue);
    }

    public boolean getMarketingOptInDefault() {
        // Defaults to true when nothing is stored.
        return get(PERSISTENT_SETTINGS, MARKETING_OPT_IN_DEFAULT, true);
    }

    // Access rights related utils

    public void setPurchaseAccess(long productId, boolean access) {
        // Only granted products are stored, and revoking access removes the key. The file
        // therefore holds one true entry for each product with access.
        String idStr = productId + "";
        if (access) {
            put(PURCHASE_ACCESS, idStr, true);
        } else {
            remove(PURCHASE_ACCESS, idStr);
        }
    }

    public boolean getPurchaseAccess(long productId) {
        // The product id, written as a decimal string, is the key.
        return get(PURCHASE_ACCESS, productId + "", false);
    }

    public boolean hasPurchases() {
        // Every entry is a granted product, so a non-empty map means at least one purchase.
        Map<String, ?> purchasesMap = getPreferences(PURCHASE_ACCESS).getAll();
        return !purchasesMap.isEmpty();
    }

    public int purchasesCount() {
        Map<String, ?> purchasesMap = getPreferences(PURCHASE_ACCESS).getAll();
        // The number of stored keys is the number of products the user has access to.
        return purchasesMap.size();
    }
}
