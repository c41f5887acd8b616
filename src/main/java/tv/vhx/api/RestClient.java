/*
 * Builds and hands out the app's Retrofit service interfaces and manages the OAuth tokens their
 * requests carry. init creates four OkHttp clients, one per service, each built with a headers
 * interceptor, a retry interceptor and an OAuth interceptor that reads either the private
 * (default) or the public token from Preferences. When a token is missing or expired, the
 * interceptors call refreshToken, which asks for a refresh or client-credentials grant through the
 * legacy public service and stores the result. init and refreshToken are static synchronized, so
 * they share the class lock. A live data value tells observers when the stored refresh token has
 * been marked invalid.
 */
package tv.vhx.api;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import com.google.gson.GsonBuilder;
import com.vimeo.player.vhx.tls.EnableTls12;

import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import tv.vhx.EspressoIdlingResource;
import tv.vhx.Preferences;
import tv.vhx.VHXApplication;
import tv.vhx.api.authentication.OAuthInterceptor;
import tv.vhx.api.client.remote.interceptors.RetryInterceptor;
import tv.vhx.api.client.remote.interceptors.VimeoOttHeadersInterceptor;
import tv.vhx.api.models.ItemListPage;
import tv.vhx.api.models.authentication.AuthenticationResponse;
import tv.vhx.api.models.authentication.OAuthToken;
import tv.vhx.api.models.authentication.OAuthTokenRequestInfo;
import tv.vhx.api.models.collection.CollectionType;
import tv.vhx.api.models.collection.ThumbnailType;
import tv.vhx.api.models.video.Metadata;
import tv.vhx.util.Branded;

public class RestClient {

    public static final String PRODUCTION_SERVER = "https://api.vhx.tv";
    public static final String QA_SERVER = "https://api.vhxqa%d.com";
    /**
     * Fills the %d in QA_SERVER with 1; Locale.US keeps the digit ASCII on any device locale.
     */
    public static final String QA1_SERVER = String.format(Locale.US, QA_SERVER, 1);

    private static final int TIME_OUT_IN_SECONDS = 20;
    private static final String AUTHENTICATE_URL = "/login";

    /**
     * Order is default legacy, public legacy, default Rx, public Rx, matching the services built
     * in init.
     */
    private static ArrayList<OkHttpClient> clients;
    private static LegacyApiServices defaultLegacyApiServices;
    private static LegacyPublicAPIServices legacyPublicApiServices;
    private static ApiServices apiServices;
    private static PublicApiService publicApiServices;
    /**
     * Created on the first init and kept across reset, so observers stay attached.
     */
    private static MutableLiveData<String> invalidRefreshTokenLiveData;
    private static AtomicBoolean isInitialized = new AtomicBoolean(false);

    /**
     * When set, replaces the stored base URL for the services built by the next init.
     */
    public static String TEST_URL = null;

    public enum Scope {
        DEFAULT,
        PUBLIC
    }

    public static String getBaseUrl(Context context) {
        String baseUrl;
        if (TEST_URL != null) {
            baseUrl = TEST_URL;
        }
        else {
            baseUrl = Preferences.with(context).getBaseUrl();
        }
        return baseUrl;
    }

    public static GsonBuilder getBaseGsonBuilder() {
        // The quoted 'Z' is matched as literal text, not read as a zone offset; serializeNulls
        // writes null fields as JSON null instead of dropping them.
        return new GsonBuilder()
                .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                .excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC)
                .registerTypeAdapter(ItemListPage.class, new CustomJsonDeserializers.ItemListPageDeserializer())
                .registerTypeAdapter(Metadata.Tag.class, new MetadataTagDeserializer())
                .registerTypeAdapter(Metadata.Genre.class, new MetadataGenreDeserializer())
                .registerTypeAdapter(CollectionType.class, new CollectionTypeDeserializer())
                .registerTypeAdapter(ThumbnailType.class, new ThumbnailTypeDeserializer())
                .serializeNulls();
    }

    private static OkHttpClient.Builder createOkHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(0, 5L, TimeUnit.MINUTES))
                .connectTimeout(TIME_OUT_IN_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIME_OUT_IN_SECONDS, TimeUnit.SECONDS)
                .addInterceptor(new VimeoOttHeadersInterceptor());
        EnableTls12.onPreApi22(builder);
        return builder;
    }

    /**
     * Sends the priority token and refreshes with DEFAULT scope, so a stored refresh token is used
     * when present, otherwise client credentials.
     */
    public static OkHttpClient getDefaultClient(Context context) {
        return createOkHttpClient()
                .addInterceptor(new OAuthInterceptor() {

                    @Override
                    public OAuthToken getOAuthToken() {
                        OAuthToken oAuthToken = Preferences.with(context).getPriorityOAuthToken();
                        if (oAuthToken == null) {
                          // With no stored token it fetches a client-credentials token, which
                          // refreshToken also saves in the public slot.
                          oAuthToken = RestClient.refreshToken(Scope.PUBLIC, context, null);
                        }
                        return oAuthToken;
                    }

                    @Override
                    public OAuthToken refreshToken(OAuthToken expiredToken) {
                        return RestClient.refreshToken(context, expiredToken);
                    }

                    @Override
                    public void clearToken() {
                        // Only the private token is cleared; the public one stays.
                        Preferences.with(context).setPrivateOAuthToken(null);
                    }

                    @Override
                    public void onInvalidRefreshToken() {
                        OAuthToken oAuthToken = getOAuthToken();
                        // The refresh token is overwritten with the INVALID_TOKEN marker while
                        // the access token is kept. Checking for the marker first posts the event
                        // only once per stored token.
                        if (oAuthToken != null && !OAuthInterceptor.INVALID_TOKEN.equals(oAuthToken.getRefreshToken())) {
                            OAuthToken invalidToken = new OAuthToken(oAuthToken.getAccessToken(),
                                    oAuthToken.getTokenType(),
                                    oAuthToken.getExpiresIn(),
                                    OAuthInterceptor.INVALID_TOKEN,
                                    oAuthToken.getScope(),
                                    null);
                            Preferences.with(context).setPrivateOAuthToken(invalidToken);
                            if (invalidRefreshTokenLiveData != null) {
                                invalidRefreshTokenLiveData.postValue(OAuthInterceptor.INVALID_TOKEN);
                            }
                        }
                    }
                }).addInterceptor(new RetryInterceptor())
                .build();
    }

    /**
     * Its token is always obtained and stored through the PUBLIC scope, that is, a
     * client-credentials grant.
     */
    private static OkHttpClient getPublicClient(Context context) {
        return createOkHttpClient().addInterceptor(new OAuthInterceptor() {

            @Override
            public OAuthToken getOAuthToken() {
                OAuthToken oAuthToken = Preferences.with(context).getPublicOAuthToken();
                if (oAuthToken == null) {
                    oAuthToken = refreshToken(null);
                }
                return oAuthToken;
            }

            @Override
            public OAuthToken refreshToken(OAuthToken expiredToken) {
                return RestClient.refreshToken(Scope.PUBLIC, context, expiredToken);
            }

            @Override
            public void clearToken() {
                Preferences.with(context).setPublicOAuthToken(null);
            }

            @Override
            public void onInvalidRefreshToken() {
                // There is no refresh token to mark here, so a new client-credentials token is
                // fetched; refreshToken stores it, so the return value is not needed.
                RestClient.refreshToken(Scope.PUBLIC, context, null);
            }

        }).addInterceptor(new RetryInterceptor()).build();
    }

    /**
     * The base URL is read only in init, so this is how a new TEST_URL or stored URL takes effect.
     */
    public static void reset() {
        isInitialized.set(false);
        init();
    }

    /**
     * The isInitialized check under the lock means concurrent first calls from the getters build
     * the services only once.
     */
    private static synchronized void init() {
        if (isInitialized.get()) {
            return;
        }

        Context context = VHXApplication.Companion.getContext();

        if (invalidRefreshTokenLiveData == null) {
            OAuthToken privateToken = Preferences.with(context).getPrivateOAuthToken();
            invalidRefreshTokenLiveData = new MutableLiveData<>();
            // A marker left in storage from earlier is posted at once, so observers see the
            // invalid state without a new failure.
            if (privateToken != null && OAuthInterceptor.INVALID_TOKEN.equals(privateToken.getRefreshToken())) {
                invalidRefreshTokenLiveData.postValue(OAuthInterceptor.INVALID_TOKEN);
            }
        }

        final Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(getBaseUrl(context))
                .addConverterFactory(GsonConverterFactory.create(getBaseGsonBuilder().create()));

        // Running and queued calls on the old clients are cancelled before they are replaced.
        if (clients != null) {
            for (OkHttpClient client : clients) {
                client.dispatcher().cancelAll();
            }
        }

        clients = new ArrayList<>(4);
        clients.add(getDefaultClient(context));
        clients.add(getPublicClient(context));
        // Separate instances give each service its own interceptors and dispatcher.
        clients.add(getDefaultClient(context));
        clients.add(getPublicClient(context));

        int clientId = 0;
        for (OkHttpClient client : clients) {
            String clientName = "RestClient_" + clientId++;
            // Failures are ignored and the counter still advances, so names stay RestClient_0 to
            // RestClient_3 in list order.
            try {
                EspressoIdlingResource.INSTANCE.registerHttpClient(clientName, client);
            }
            catch (Exception e) {
                // ignore
            }
        }

        defaultLegacyApiServices = builder.client(clients.get(0)).build().create(LegacyApiServices.class);
        legacyPublicApiServices = builder.client(clients.get(1)).build().create(LegacyPublicAPIServices.class);

        // Added after the legacy services are built, so only the two later services return Rx
        // types, on the io scheduler; the builder is shared, so this order matters.
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()));
        apiServices = builder.client(clients.get(2)).build().create(ApiServices.class);
        publicApiServices = builder.client(clients.get(3)).build().create(PublicApiService.class);
        // Set last, so if anything above throws, the next getter call runs init again.
        isInitialized.set(true);
    }

    @Deprecated
    public static LegacyApiServices getApiServices() {
        // Built lazily on first use; after that init returns early.
        if (defaultLegacyApiServices == null) {
            init();
        }
        return defaultLegacyApiServices;
    }

    public static ApiServices apiServices() {
        if (apiServices == null) {
            init();
        }
        return apiServices;
    }

    public static LegacyPublicAPIServices getLegacyPublicApiServices() {
        if (legacyPublicApiServices == null) {
            init();
        }
        return legacyPublicApiServices;
    }

    public static PublicApiService publicApiService() {
        if (publicApiServices == null) {
            init();
        }
        return publicApiServices;
    }

    public static Call<AuthenticationResponse> authenticate(Context context, RequestBody requestBody) {
        final String url = getSubDomainUrl(context, AUTHENTICATE_URL);
        return getLegacyPublicApiServices().authenticate(url, requestBody);
    }

    private static String getSubDomainUrl(Context context, String path) {
        // Every "api" in the base URL is replaced by the branded subdomain, so a host starting
        // with "api." becomes that subdomain with the path such as "/login" appended.
        return getBaseUrl(context).replace("api", Branded.INSTANCE.getSubdomain()) + path;
    }

    public static synchronized OAuthToken refreshToken(Context context, OAuthToken expiredToken) {
        return refreshToken(Scope.DEFAULT, context, expiredToken);
    }

    /**
     * Returns the newest stored token for the scope, fetching one first when needed; on any
     * failure it prints the exception and returns the stored token unchanged.
     */
    private static synchronized OAuthToken refreshToken(Scope scope, Context context, OAuthToken expiredToken) {
        Preferences prefs = Preferences.with(context);
        OAuthToken lastToken = prefs.getPrivateOAuthToken();
        // DEFAULT falls back to the public token when no private one is stored.
        if (lastToken == null || scope == Scope.PUBLIC) {
            lastToken = prefs.getPublicOAuthToken();
        }

        // Check if the token was already refreshed while awaiting the lock
        if (expiredToken == null || expiredToken.getAccessToken().equals(lastToken.getAccessToken())) {
            // A null expiredToken always forces a request.
            try {
                OAuthTokenRequestInfo requestInfo = getTokenRequestInfo(scope, context);

                RequestBody body = RequestBody.create(MediaType.parse("application/json"), requestInfo.toJsonFormat().getBytes("UTF-8"));
                Call<OAuthToken> oauthCall = getLegacyPublicApiServices().fetchOAuthToken(body);
                // Runs synchronously while holding the class lock, so other refreshes and init
                // wait for it.
                Response<OAuthToken> response = oauthCall.execute();

                // A failed response has a null body, so the stored token is returned.
                OAuthToken token = response.body();
                if (token != null) {
                    // Storage follows the grant type, not the scope: client credentials go to the
                    // public slot, a refresh result to the private slot.
                    switch (requestInfo.getType()) {
                        case CLIENT_CREDENTIALS:
                            Preferences.with(context).setPublicOAuthToken(token);
                            break;
                        case REFRESH:
                            Preferences.with(context).setPrivateOAuthToken(token);
                            break;
                    }
                    lastToken = token;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return lastToken;
    }

    /**
     * A new mutable map on each call, so getDisplayNameMap can add to it freely.
     */
    public static Map<String, String> getClientCredentials() {
        Map<String, String> map = new HashMap<>();
        map.put("client_id", Branded.INSTANCE.getOauthClientId());
        map.put("client_secret", Branded.INSTANCE.getOauthClientSecret());
        return map;
    }

    /**
     * Null until init has run once.
     */
    public static MutableLiveData<String> getInvalidRefreshTokenLiveData() {
        return invalidRefreshTokenLiveData;
    }

    private static OAuthTokenRequestInfo getTokenRequestInfo(Scope scope, Context context) {
        OAuthTokenRequestInfo result = getRefreshRequestInfo(context);
        // Example: DEFAULT with a stored private token holding a refresh token yields a refresh
        // grant; PUBLIC, or no such token, yields client credentials.
        if (result == null || scope == Scope.PUBLIC) {
            Map<String, String> clientCredentials = getClientCredentials();
            result = OAuthTokenRequestInfo.Companion.fromClientCredentials(clientCredentials.get("client_id"), clientCredentials.get("client_secret"));
        }
        return result;
    }

    private static OAuthTokenRequestInfo getRefreshRequestInfo(Context context) {
        OAuthTokenRequestInfo info = null;
        OAuthToken oAuthToken = Preferences.with(context).getPrivateOAuthToken();
        if (oAuthToken != null && oAuthToken.getRefreshToken() != null) {
            info = OAuthTokenRequestInfo.Companion.fromRefreshToken(oAuthToken.getRefreshToken());
        }
        return info;
    }

    public static Map<String, String> getDisplayNameMap(String displayName) {
        Map<String, String> map = getClientCredentials();
        map.put("name", displayName);
        return map;
    }
}
