package tv.vhx.api.client.remote.interceptors

import okhttp3.Response

private const val ID_PLACEHOLDER = ":id"

/**
 * The path with every numeric segment replaced by a placeholder: "/videos/42/files" gives "/videos/:id/files".
 */
internal fun String.getGeneralized(): String =
    split("/").joinToString("/") { segment ->
        if (segment.isNotEmpty() && segment.all { it.isDigit() }) ID_PLACEHOLDER else segment
    }

/**
 * True when there is no response yet or the server failed (5xx), i.e. when another attempt is worth making.
 */
internal fun Response?.isServerFailureOrNull(): Boolean = this == null || code >= 500

/**
 * The status code to report for an unsuccessful response, or null. Polling an activation code
 * ("codes" paths) fails until the code is used, so those responses are not failures to report.
 */
internal fun Response.errorCode(path: String): Int? =
    if (isSuccessful || path.contains("codes")) null else code
