// Stand-in for the player SDK's on-screen controls: a profile, a config and shown/hidden state. Nothing is drawn.
package com.vimeo.player.controls

class PlayerControls {
    data class Config(val isControlBarShowing: Boolean = true)

    var profile = VimeoPlayerControlProfile.DEFAULT
    var config = Config()
    var isShowing = false
        private set

    fun show(animate: Boolean) {
        isShowing = true
    }

    fun hide() {
        isShowing = false
    }
}
