// Stand-in for the player SDK's cast listener (com.vimeo.player.chromecast.SimpleCastManagerListener): every callback has an empty default.
package com.vimeo.player.chromecast

interface SimpleCastManagerListener {
    fun onSessionStarted() {}
    fun onSessionEnding() {}
    fun onSessionEnded() {}
}
