package tv.vhx

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.functions.Consumer
import java.io.IOException
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.authentication.OAuthToken

/**
 * The player SDK's token refresher: refreshes [token] and hands back the new access token.
 */
fun tokenRefresher(token: OAuthToken, context: Context): () -> String =
    { RestClient.refreshToken(context, token).accessToken }

/**
 * Global handler for errors that no subscriber can receive any more (e.g. after dispose).
 */
fun reactiveErrorHandler(): Consumer<Throwable> = Consumer { error ->
    val cause = (error as? UndeliverableException)?.cause ?: error
    // Network failures and interruptions of cancelled work are expected after a dispose.
    if (cause is IOException || cause is InterruptedException) return@Consumer
    AnalyticsClient.logException(cause)
}

fun showToastMessageRunnable(message: String) = Runnable {
    Toast.makeText(VHXApplication.context, message, Toast.LENGTH_SHORT).show()
}

fun showToastResourceRunnable(@StringRes messageRes: Int) = Runnable {
    Toast.makeText(VHXApplication.context, messageRes, Toast.LENGTH_SHORT).show()
}
