// Stand-in for the player SDK's control profiles (com.vimeo.player.controls.VimeoPlayerControlProfile).
package com.vimeo.player.controls

enum class VimeoPlayerControlProfile { DEFAULT, PICTURE_IN_PICTURE }
