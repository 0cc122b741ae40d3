/*
 * Exercises MusicVideoPlugin through the calls a host makes. Each test builds a plug-in data
 * folder under a JUnit temporary directory and marks the licence as accepted. It can also write
 * settings lines, then it calls init with a context that points at that folder. Tiny one-colour
 * mp4 clips encoded with jcodec act as cached videos, or as the files a copied yt-dlp script hands
 * back. The Swing panel from getConfigPanel is walked to find controls by their row label or
 * button text, and background downloads are awaited by polling for files with waitFor.
 */
package com.cyvatix.plugins.musicvideo;

import com.cyvatix.plugin.PlaybackEvent;
import com.cyvatix.plugin.PluginContext;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import static org.junit.jupiter.api.Assertions.*;

/** The plug-in's jobs, driven the way the example host drives them: a context on a temporary host folder. */
class MusicVideoPluginTest {

    /**
     * A new folder for each test method, so every test starts with an empty cache and no settings
     * file.
     */
    @TempDir Path home;

    /**
     * The same layout ExampleHost builds under its host folder, so the plug-in reads its settings
     * and licence marker from here.
     */
    private File dataDir() { return home.resolve("plugins/data/com.cyvatix.musicvideo").toFile(); }
    /**
     * The panel is expected to show this folder as the default cache directory.
     */
    private File cache() { return new File(dataDir(), "music-videos"); }

    /** Agreed licence and the given settings lines, then init as the host does. */
    private MusicVideoPlugin load(String... settings) throws Exception {
        // The folder must exist before createNewFile. Calling mkdirs again on a second load within
        // one test does no harm.
        dataDir().mkdirs();
        new File(dataDir(), "license_accepted").createNewFile();
        // With no arguments no properties file is written, so the plug-in starts on its defaults
        // or on what an earlier instance stored.
        if (settings.length > 0) Files.write(new File(dataDir(), "musicvideo.properties").toPath(), List.of(settings));
        MusicVideoPlugin plugin = new MusicVideoPlugin();
        plugin.init(new PluginContext() {
            @Override public Logger getLogger() { return Logger.getLogger("test"); }
            @Override public File getPluginDataDir() { return dataDir(); }
        });
        return plugin;
    }

    /** yt-dlp's stand-in beside its own videos/ folder, holding a clip for each name. */
    private String ytDlp(String... clipNames) throws Exception {
        // createDirectories returns yt/videos, so getParent gives the yt folder, where the script
        // is copied beside videos/.
        Path bin = Files.createDirectories(home.resolve("yt/videos")).getParent();
        // Each name becomes name.mp4. The tests pass the hyphenated name they expect the script to
        // pick for a song, for example artist-one for Artist / One.
        for (String name : clipNames) clip(bin.resolve("videos/" + name + ".mp4").toFile(), Color.RED);
        // The source path is relative, so it is resolved against the working directory and the
        // tests must run from the folder that holds stubs/.
        return Files.copy(Path.of("stubs/yt-dlp"), bin.resolve("yt-dlp"), StandardCopyOption.COPY_ATTRIBUTES).toString();
    }

    private static void clip(File file, Color color) throws Exception {
        // 25 frames per second and three frames: a clip of 64 by 48 pixels in one colour, so any
        // pixel of a scaled frame shows that colour.
        AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(file, 25);
        for (int i = 0; i < 3; i++) {
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g = image.createGraphics();
            g.setColor(color);
            g.fillRect(0, 0, 64, 48);
            g.dispose();
            encoder.encodeImage(image);
        }
        // finish completes the mp4. Without it the file could not be opened as a video.
        encoder.finish();
    }

    private static PlaybackEvent song(String hash, String artist, String title) {
        return new PlaybackEvent(hash, artist, title);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 100 ms, up to 300 times (about 30 seconds), and stops early once done holds.
        // The last check turns a timeout into a failed assertion.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean(), "timed out");
    }

    /** The first component of the type that passes the test, anywhere in the panel. */
    private static <T extends Component> T find(Container in, Class<T> type, Predicate<T> test) {
        // Depth first, in component order. A matching child wins over anything inside it or after
        // it, and every Container is searched, Swing components included.
        for (Component c : in.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
            if (c instanceof Container) { T found = find((Container) c, type, test); if (found != null) return found; }
        }
        return null;
    }

    /** The control that stands beside the label in its row. */
    private static <T extends Component> T row(JPanel panel, String label, Class<T> type) {
        // Needs a label whose text equals the given text exactly. If there is none, l is null and
        // getParent throws.
        JLabel l = find(panel, JLabel.class, x -> label.equals(x.getText()));
        // Only the label's own container is searched, and the first control of the type there is
        // taken, so each row must hold one such control.
        return find(l.getParent(), type, x -> true);
    }

    private static AbstractButton button(JPanel panel, String text) {
        // A prefix match, so Enable also finds a button whose text goes on after that word. The
        // first match in panel order wins.
        return find(panel, AbstractButton.class, b -> b.getText().startsWith(text));
    }

    @Test
    void visualizationFeedGivesThePlayingSongsFramesAtTheSizeAsked() throws Exception {
        // The path names a file that is never created, so frames can only come from clips placed
        // in the cache by hand.
        MusicVideoPlugin plugin = load("enabled=true", "ytdlp.path=" + home.resolve("no-yt-dlp"));
        // Clips are named after the song hash, so the song with hash red is expected to play
        // red.mp4.
        clip(new File(cache(), "red.mp4"), Color.RED);
        clip(new File(cache(), "blue.mp4"), Color.BLUE);

        plugin.onSongStarted(song("red", "A", "Red"));
        plugin.onVisualizationStart(640, 360);
        BufferedImage frame = plugin.renderFrame(320, 180, 0.5);
        assertEquals(320, frame.getWidth());
        assertEquals(180, frame.getHeight());
        // This is the centre pixel of the 320x180 frame. A red value above 200 shows the red clip
        // was decoded and scaled, with room left for codec colour loss.
        assertTrue(new Color(frame.getRGB(160, 90)).getRed() > 200);

        // A new song without onSongEnded must switch the feed to that song's clip.
        plugin.onSongStarted(song("blue", "A", "Blue"));
        assertTrue(new Color(plugin.renderFrame(320, 180, 0.5).getRGB(160, 90)).getBlue() > 200);

        // After the song ends, and for a song with no cached clip, renderFrame must give null.
        plugin.onSongEnded();
        assertNull(plugin.renderFrame(320, 180, 0.5));
        plugin.onSongStarted(song("none", "A", "No video"));
        assertNull(plugin.renderFrame(320, 180, 0.5));
        plugin.onVisualizationStop();
        plugin.shutdown();
    }

    @Test
    void settingsShowTheLoadedValuesAndAreStoredWhenThePanelCloses() throws Exception {
        // An empty file in the shared plugins/bin folder. With no settings file, the panel is
        // expected to show it as the yt-dlp path.
        File sharedYtDlp = home.resolve("plugins/bin/yt-dlp").toFile();
        sharedYtDlp.getParentFile().mkdirs();
        sharedYtDlp.createNewFile();
        MusicVideoPlugin plugin = load();
        // init alone must create the cache folder.
        assertTrue(cache().isDirectory());
        JPanel panel = plugin.getConfigPanel();
        assertEquals(sharedYtDlp.getAbsolutePath(), row(panel, "yt-dlp path:", JTextField.class).getText());
        assertEquals(cache().getAbsolutePath(), row(panel, "Cache directory:", JTextField.class).getText());

        // Values are changed through the controls, and only onConfigPanelClosed is expected to
        // store them.
        button(panel, "Enable").doClick();
        row(panel, "yt-dlp path:", JTextField.class).setText("/opt/yt-dlp");
        row(panel, "Max cache (MB):", JSpinner.class).setValue(1500);
        row(panel, "Video quality:", JComboBox.class).setSelectedItem("720");
        // Slider value 30 is expected back as a dim level of 0.3.
        row(panel, "Video brightness:", JSlider.class).setValue(30);
        plugin.onConfigPanelClosed();
        plugin.shutdown();

        // A new instance on the same folder, so every value checked below must come from the
        // stored settings.
        MusicVideoPlugin reloaded = load();
        assertTrue(reloaded.isVideoProvider());
        assertEquals(0.3f, reloaded.getVideoDimLevel(), 1e-6);
        panel = reloaded.getConfigPanel();
        assertTrue(button(panel, "Enable").isSelected());
        assertEquals("/opt/yt-dlp", row(panel, "yt-dlp path:", JTextField.class).getText());
        assertEquals(1500, row(panel, "Max cache (MB):", JSpinner.class).getValue());
        assertEquals("720", row(panel, "Video quality:", JComboBox.class).getSelectedItem());

        // 3 × 1024 × 1024 = 3,145,728 bytes, which must show as Cache: 3 MB. The panel is fetched
        // again so it reads the new size.
        Files.write(new File(cache(), "old.mp4").toPath(), new byte[3 * 1024 * 1024]);
        panel = reloaded.getConfigPanel();
        assertNotNull(find(panel, JLabel.class, l -> l.getText().equals("Cache: 3 MB")));
        button(panel, "Clear Cache").doClick();
        // Every file must be gone while the folder stays; if the folder were removed, list would
        // give null.
        assertEquals(0, cache().list().length);
        reloaded.shutdown();
    }

    @Test
    void videoProviderAnswersForACachedVideoNotALeftoverPartAndNothingWhileDisabled() throws Exception {
        MusicVideoPlugin plugin = load("enabled=true");
        File cached = new File(cache(), "h1.mp4");
        // Empty files are enough, because a file under the hash name is what counts.
        cached.createNewFile();
        // A .part.mp4 name marks a download that never finished.
        new File(cache(), "h2.part.mp4").createNewFile();

        assertTrue(plugin.isVideoProvider());
        assertEquals(cached, plugin.getVideoForSong("h1"));
        assertFalse(plugin.hasContentFor("h2")); // an unfinished download is dropped, not served
        assertFalse(new File(cache(), "h2.mp4").exists());
        assertFalse(new File(cache(), "h2.part.mp4").exists());
        // With only enabled=true set, the defaults are to start video with the audio and a dim
        // level of 0.5.
        assertNull(plugin.getVideoForSong("h3"));
        assertTrue(plugin.startVideoWithAudio());
        assertEquals(0.5f, plugin.getVideoDimLevel(), 1e-6);

        // Overwrites the settings file. A cached h1.mp4 must still give null while disabled.
        MusicVideoPlugin disabled = load("enabled=false");
        assertFalse(disabled.isVideoProvider());
        assertNull(disabled.getVideoForSong("h1"));
    }

    @Test
    void songStartDownloadsTheMatchingClipWithItsSidecar() throws Exception {
        MusicVideoPlugin plugin = load("enabled=true", "ytdlp.path=" + ytDlp("george-strait-amarillo-by-morning"));
        // A leftover part for the same hash must not block the download. The size check below
        // proves the result is the full clip.
        Files.write(new File(cache(), "h1.part.mp4").toPath(), new byte[100]); // an interrupted download
        plugin.onSongStarted(song("h1", "02.George Strait", "Amarillo By Morning"));
        File sidecar = new File(cache(), "h1.json");
        // The sidecar is taken as the last file written, so once it exists the video is complete.
        waitFor(sidecar::exists);
        assertEquals(Files.size(home.resolve("yt/videos/george-strait-amarillo-by-morning.mp4")),
                new File(cache(), "h1.mp4").length());
        String json = Files.readString(sidecar.toPath());
        assertTrue(json.contains("\"artist\": \"02.George Strait\""), json);
        assertTrue(json.contains("\"title\": \"Amarillo By Morning\""), json);
        // The query drops the leading 02. from the artist and adds official music video, while the
        // sidecar keeps the artist as given.
        assertTrue(json.contains("\"query\": \"George Strait Amarillo By Morning official music video\""), json);
        plugin.shutdown();
    }

    @Test
    void prefetchDownloadsEachSongNotYetCachedAndAFailedSearchLeavesNothing() throws Exception {
        MusicVideoPlugin plugin = load("enabled=true", "ytdlp.path=" + ytDlp("artist-one", "artist-two"));
        // h1 is asked for twice, as next song and in the queue, and must still end up with its
        // video and sidecar.
        plugin.onNextSongPrefetch(song("h1", "Artist", "One"));
        plugin.onQueuePrefetch(List.of(song("h1", "Artist", "One"), song("h9", "Nobody", "Nothing"), song("h2", "Artist", "Two")));
        // Waits only on h2, the last song queued, so the test relies on the downloads finishing in
        // queue order.
        waitFor(() -> new File(cache(), "h2.json").exists());
        assertTrue(new File(cache(), "h1.mp4").exists());
        assertTrue(new File(cache(), "h1.json").exists());
        assertNull(plugin.getVideoForSong("h9"));
        // No clip fits Nobody - Nothing. No file starting with h9 may stay, not a part and not a
        // sidecar.
        assertArrayEquals(new String[0], cache().list((d, n) -> n.startsWith("h9")));
        plugin.shutdown();
    }

    @Test
    void downloadsPastTheMaximumPruneTheOldestVideosWithTheirSidecars() throws Exception {
        // A 1 MB limit with 2 MB already cached, so the new download goes over the limit.
        MusicVideoPlugin plugin = load("enabled=true", "cache.maxMB=1", "ytdlp.path=" + ytDlp("artist-new"));
        File old = new File(cache(), "old.mp4");
        Files.write(old.toPath(), new byte[2 * 1024 * 1024]);
        // Set one day back (86,400,000 ms), so it is older than the new h1.mp4 and is pruned
        // first.
        old.setLastModified(System.currentTimeMillis() - 86_400_000L);
        File oldSidecar = new File(cache(), "old.json");
        oldSidecar.createNewFile();
        plugin.onSongStarted(song("h1", "Artist", "New"));
        // Once the old video is gone, its sidecar must be gone too and the new video must remain.
        waitFor(() -> !old.exists());
        assertFalse(oldSidecar.exists());
        assertTrue(new File(cache(), "h1.mp4").exists());
        plugin.shutdown();
    }

    @Test
    void testYtDlpShowsTheVersionOrNotFound() throws Exception {
        // Called with no names, so only the script itself is used.
        String ytDlp = ytDlp();
        MusicVideoPlugin plugin = load();
        JPanel panel = plugin.getConfigPanel();
        JLabel status = find(panel, JLabel.class, l -> l.getText().equals("Not checked"));
        row(panel, "yt-dlp path:", JTextField.class).setText(ytDlp);
        button(panel, "Test yt-dlp").doClick();
        // The check is expected to end before doClick returns, and to update in place the label
        // found by its first text.
        assertEquals("yt-dlp: OK (v2026.12.01)", status.getText());
        row(panel, "yt-dlp path:", JTextField.class).setText(home.resolve("nothing").toString());
        button(panel, "Test yt-dlp").doClick();
        // For a path that does not exist, only the start of the status text is fixed.
        assertTrue(status.getText().startsWith("yt-dlp: NOT FOUND"), status.getText());
    }

    @Test
    void setupPointsTheYtDlpPathAtTheSharedBin() throws Exception {
        Path bin = Files.createDirectories(home.resolve("plugins/bin"));
        Files.write(bin.resolve("yt-dlp"), new byte[2000]); // already set up: nothing is downloaded
        Files.write(bin.resolve("deno"), new byte[2000]);
        // The stored path points somewhere else, so the test shows that setup replaces it.
        MusicVideoPlugin plugin = load("ytdlp.path=/opt/yt-dlp");
        JPanel panel = plugin.getConfigPanel();
        JLabel status = find(panel, JLabel.class, l -> l.getText().startsWith("Downloads yt-dlp"));
        button(panel, "Setup yt-dlp").doClick();
        // Setup runs in the background, so the status label is polled until it reads Setup
        // complete.
        waitFor(() -> status.getText().startsWith("Setup complete"));
        String shared = bin.resolve("yt-dlp").toFile().getAbsolutePath();
        assertEquals(shared, row(panel, "yt-dlp path:", JTextField.class).getText());
        // A fresh load shows the shared path as well, so setup stores the path itself, without
        // onConfigPanelClosed.
        assertEquals(shared, row(load().getConfigPanel(), "yt-dlp path:", JTextField.class).getText());
    }
}
