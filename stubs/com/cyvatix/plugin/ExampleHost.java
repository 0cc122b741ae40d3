// Stand-in for the host karaoke player: a short example host that loads MusicVideoPlugin and does the host's part
// (context, settings window, playback events, video requests, visualization feed), driven by commands on standard input.
package com.cyvatix.plugin;

import com.cyvatix.plugins.musicvideo.MusicVideoPlugin;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class ExampleHost {

    private static final String COMMANDS = "settings | play ARTIST - TITLE | next ARTIST - TITLE"
            + " | queue ARTIST - TITLE | ARTIST - TITLE ... | video | frame FILE.png | end | quit";

    public static void main(String[] args) throws Exception {
        File dataDir = new File(args.length > 0 ? args[0] : "host", "plugins/data/com.cyvatix.musicvideo");
        dataDir.mkdirs();
        Logger logger = Logger.getLogger("host");
        MusicVideoPlugin plugin = new MusicVideoPlugin();
        plugin.init(new PluginContext() {
            @Override public Logger getLogger() { return logger; }
            @Override public File getPluginDataDir() { return dataDir; }
        });
        System.out.println("Loaded " + plugin.getName() + " " + plugin.getVersion() + ". Commands: " + COMMANDS);

        String playing = null;
        boolean feed = false;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !(line = line.trim()).equals("quit"); ) {
            String cmd = line.split("\\s+", 2)[0];
            String arg = line.substring(cmd.length()).trim();
            switch (cmd) {
                case "settings" -> SwingUtilities.invokeAndWait(() -> {
                    JDialog dialog = new JDialog((Frame) null, plugin.getName(), true);
                    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                    dialog.setContentPane(plugin.getConfigPanel());
                    dialog.pack();
                    dialog.setLocationRelativeTo(null);
                    dialog.setVisible(true);
                    plugin.onConfigPanelClosed();
                });
                case "play" -> {
                    PlaybackEvent song = song(arg);
                    playing = song.getSongHash();
                    plugin.onSongStarted(song);
                    System.out.println("playing " + playing);
                }
                case "next" -> plugin.onNextSongPrefetch(song(arg));
                case "queue" -> {
                    List<PlaybackEvent> songs = new ArrayList<>();
                    for (String s : arg.split("\\|")) songs.add(song(s));
                    plugin.onQueuePrefetch(songs);
                }
                case "video" -> {
                    File video = plugin.getVideoForSong(playing);
                    System.out.println("video provider: " + plugin.isVideoProvider()
                            + ", video: " + (video != null ? video.getPath() : "none")
                            + ", start with audio: " + plugin.startVideoWithAudio()
                            + ", dim level: " + plugin.getVideoDimLevel());
                }
                case "frame" -> {
                    if (!feed) { plugin.onVisualizationStart(640, 360); feed = true; }
                    BufferedImage frame = plugin.renderFrame(640, 360, 0.5); // no audio here: a fixed energy
                    if (frame == null) { System.out.println("no frame"); break; }
                    File out = new File(arg.isEmpty() ? "frame.png" : arg);
                    ImageIO.write(frame, "png", out);
                    System.out.println("frame " + frame.getWidth() + "x" + frame.getHeight() + " written to " + out);
                }
                case "end" -> { plugin.onSongEnded(); playing = null; }
                default -> System.out.println("Commands: " + COMMANDS);
            }
        }
        if (feed) plugin.onVisualizationStop();
        plugin.shutdown();
        System.exit(0);
    }

    /** "ARTIST - TITLE" as the host's song, hashed from artist and title. */
    private static PlaybackEvent song(String text) throws Exception {
        String[] parts = text.split(" - ", 2);
        String artist = parts.length > 1 ? parts[0].trim() : "";
        String title = parts[parts.length - 1].trim();
        byte[] digest = MessageDigest.getInstance("MD5").digest((artist + "\n" + title).getBytes(StandardCharsets.UTF_8));
        return new PlaybackEvent(String.format("%032x", new BigInteger(1, digest)), artist, title);
    }
}
