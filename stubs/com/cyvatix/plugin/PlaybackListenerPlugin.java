// Stand-in for the host player's plug-in API: a plug-in that hears about the songs played and queued.
package com.cyvatix.plugin;

import java.util.List;

public interface PlaybackListenerPlugin extends Plugin {
    void onSongStarted(PlaybackEvent event);
    void onSongEnded();
    void onNextSongPrefetch(PlaybackEvent event);
    void onQueuePrefetch(List<PlaybackEvent> upcoming);
}
