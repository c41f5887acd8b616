// Stand-in for the player SDK's video info (com.vimeo.player.vhx.model.VHXVideoInfo), read from the API's video JSON.
package com.vimeo.player.vhx.model

import com.google.gson.annotations.SerializedName

class VHXVideoInfo(
    @SerializedName("id") val vhxId: Long,
    @SerializedName("name") val title: String?,
    @SerializedName("duration") val duration: Duration?
) {
    class Duration(@SerializedName("seconds") val seconds: Long)
}
