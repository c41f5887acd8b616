// Stand-in for the player SDK's picture-in-picture adapter (com.vimeo.player.core.VimeoPictureInPictureAdapter).
package com.vimeo.player.core

import android.app.PictureInPictureParams
import android.app.RemoteAction

interface VimeoPictureInPictureAdapter {
    fun shouldEnterPictureInPictureMode(): Boolean
    fun getPictureInPictureParams(builderAction: PictureInPictureParams.Builder.() -> Unit = {}): PictureInPictureParams
    fun getRemoteActionsList(): List<RemoteAction>
}
