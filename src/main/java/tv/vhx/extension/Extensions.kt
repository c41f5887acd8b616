/*
 * Small logging and conversion helpers. Info logs use the shared tag unless another is given, and
 * debug logs are written only in debug builds.
 */
package tv.vhx.extension

import android.util.Log
import tv.vhx.BuildConfig

private const val LOG_TAG = "VHX"

fun infoLog(message: String, tag: String = LOG_TAG) {
    Log.i(tag, message)
}

/**
 * Logs only in debug builds.
 */
fun debugLog(message: String, throwable: Throwable? = null) {
    if (BuildConfig.DEBUG) {
        Log.d(LOG_TAG, message, throwable)
    }
}

/**
 * "https://example.com" gives "example.com".
 */
fun String.removeHttp(): String = replaceFirst(Regex("^https?://"), "")

fun Boolean.asInt(): Int = if (this) 1 else 0

fun Long?.orZero(): Long = this ?: 0L
