// Stand-in for the player SDK's picture-in-picture host activity (com.vimeo.player.core.VimeoPictureInPictureActivity):
// when the user leaves, it enters picture-in-picture if the adapter asks for it.
package com.vimeo.player.core

import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity

abstract class VimeoPictureInPictureActivity : AppCompatActivity() {
    private var pipAdapter: VimeoPictureInPictureAdapter? = null

    fun setVimeoPictureInPictureAdapter(adapter: VimeoPictureInPictureAdapter) {
        pipAdapter = adapter
    }

    fun supportPictureInPicture(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val adapter = pipAdapter ?: return
        if (supportPictureInPicture() && adapter.shouldEnterPictureInPictureMode()) {
            enterPictureInPictureMode(adapter.getPictureInPictureParams())
        }
    }
}
