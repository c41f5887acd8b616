// Stand-in for the app store's latest-version lookup (no store here): it reports the installed app's own version name.
package standin.appstore

import android.content.Context

object StoreVersionLookup {
    fun latestVersion(context: Context): String? =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
}
