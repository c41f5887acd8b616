/*
 * Reports whether the active network is connected, asking ConnectivityManager afresh on every
 * read.
 */
package tv.vhx.util.download

import android.content.Context
import android.net.ConnectivityManager
import tv.vhx.VHXApplication

object ConnectivityHelper {

    val hasNetworkAccess: Boolean
        get() {
            val manager = VHXApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network the left side is null, and null == true is false.
            @Suppress("DEPRECATION")
            return manager.activeNetworkInfo?.isConnected == true
        }
}
