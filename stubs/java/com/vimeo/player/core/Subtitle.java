// Stand-in for the player SDK's subtitle track (com.vimeo.player.core.Subtitle): only the id the app reads.
package com.vimeo.player.core;

public class Subtitle {
    private final String id;

    public Subtitle(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
