// Stand-in for the player SDK's cast manager (com.vimeo.player.chromecast.CastManager). There is no cast device here,
// so no session ever starts and the listeners are only kept.
package com.vimeo.player.chromecast

import java.util.concurrent.CopyOnWriteArraySet

class CastManager {
    private val listeners = CopyOnWriteArraySet<SimpleCastManagerListener>()

    fun addCastManagerListener(listener: SimpleCastManagerListener) {
        listeners.add(listener)
    }

    fun removeCastManagerListener(listener: SimpleCastManagerListener) {
        listeners.remove(listener)
    }
}
