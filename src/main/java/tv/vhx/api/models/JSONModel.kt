package tv.vhx.api.models

import com.google.gson.GsonBuilder

/**
 * Base of the models kept as JSON (Preferences). Dates are written in the pattern that
 * Preferences.getCustomer reads back.
 */
abstract class JSONModel {

    fun toJsonFormat(): String = GsonBuilder().setDateFormat(DATE_FORMAT).create().toJson(this)

    companion object {
        const val DATE_FORMAT = "MMM' 'dd', 'yyyy' 'HH':'mm':'ss"
    }
}
