// Stand-in for the player SDK's text track (com.vimeo.player.core.TextTrack): only the id the app reads.
package com.vimeo.player.core;

public class TextTrack {
    private final String id;

    public TextTrack(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
