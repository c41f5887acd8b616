// Stand-in for the push service's registration token (Firebase Cloud Messaging is not used here):
// one token generated per install and kept in the app's private preferences.
package standin.push

import android.content.Context
import java.util.UUID

object PushTokenProvider {
    private const val FILE = "standin_push"
    private const val KEY = "token"

    @Synchronized
    fun getToken(context: Context): String {
        val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        return prefs.getString(KEY, null) ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY, it).apply() }
    }
}
