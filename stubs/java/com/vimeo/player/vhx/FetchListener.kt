// Stand-in for the player SDK's fetch callback (com.vimeo.player.vhx.FetchListener): only the members the app calls.
package com.vimeo.player.vhx

interface FetchListener<T> {
    fun onSuccess(info: T)
    fun onFailure(throwable: Throwable?)
}
