// Stand-in for the host player's plug-in API: a song, as the host describes it to playback listeners.
package com.cyvatix.plugin;

public class PlaybackEvent {
    private final String songHash;
    private final String songArtist;
    private final String songTitle;

    public PlaybackEvent(String songHash, String songArtist, String songTitle) {
        this.songHash = songHash;
        this.songArtist = songArtist;
        this.songTitle = songTitle;
    }

    public String getSongHash() { return songHash; }
    public String getSongArtist() { return songArtist; }
    public String getSongTitle() { return songTitle; }
}
