/*
 * Supplies cached music-video clips as backgrounds for karaoke songs. Playback and queue events
 * start yt-dlp searches and downloads on a single background thread, and each finished clip is
 * stored in a cache directory under the song's hash. The visualization callbacks then decode
 * frames from the clip of the song that is playing. A Swing panel edits the settings, which are
 * kept in a properties file, and can fetch yt-dlp and deno into a bin directory shared by all
 * plugins. The in-flight hash set, the current song hash and the open frame source are shared
 * across threads, and every other method relies on the context and logger that init sets.
 */
package com.cyvatix.plugins.musicvideo;

import CyvaTixEngine.MusicVideo.MusicVideoFrameSource;

import com.cyvatix.plugin.PlaybackEvent;
import com.cyvatix.plugin.PlaybackListenerPlugin;
import com.cyvatix.plugin.PluginContext;
import com.cyvatix.plugin.VisualizationPlugin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import static java.awt.Component.LEFT_ALIGNMENT;

public class MusicVideoPlugin implements PlaybackListenerPlugin, VisualizationPlugin {

    private PluginContext context;
    private Logger log;

    /**
     * Master switch, loaded from config or the panel; while false, getVideoForSong returns null
     * and enqueueDownload returns at once, so no frames are produced and no downloads start.
     */
    private boolean enabled = false;
    /**
     * The bare command name depends on a PATH lookup; init replaces it with the shared bin copy
     * when one exists, and a completed setup overwrites it with that copy's absolute path.
     */
    private String ytdlpPath = "yt-dlp";
    /**
     * Passed to yt-dlp's --cookies-from-browser unless it is "none" or empty, and only when no
     * usable cookies file is configured.
     */
    private String cookiesBrowser = "none";
    private String cookiesFile = "";
    /**
     * The relative default never survives init, which rebases any blank or relative path onto the
     * plugin data directory.
     */
    private String cacheDir = "data/music-videos";
    /**
     * Upper bound in megabytes on the combined size of the .mp4 files; pruneCache enforces it
     * after each successful download.
     */
    private int maxCacheMB = 5000;
    /**
     * Inserted as the height limit in every alternative of the yt-dlp format selector, so "480"
     * becomes height<=480.
     */
    private String preferredResolution = "480";
    /**
     * Brightness from 0 to 100; getDimLevel divides it by 100, so 50 gives 0.5.
     */
    private int dimPercent = 50;

    private static final String CONFIG_FILE = "musicvideo.properties";

    /**
     * These OS and architecture flags choose binary file names and which release archive runSetup
     * downloads.
     */
    private static final boolean IS_WINDOWS = System.getProperty("os.name", "").toLowerCase().contains("win");
    private static final boolean IS_MAC = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static final boolean IS_ARM = System.getProperty("os.arch", "").contains("aarch64");

    private static final String YTDLP_WIN = "https://github.com/yt-dlp/yt-dlp/releases/latest/download/yt-dlp.exe";
    private static final String YTDLP_MAC = "https://github.com/yt-dlp/yt-dlp/releases/latest/download/yt-dlp_macos";
    private static final String YTDLP_UNIX = "https://github.com/yt-dlp/yt-dlp/releases/latest/download/yt-dlp";

    /**
     * On a Mac, IS_ARM picks between the two macOS archives; any OS that is neither Windows nor a
     * Mac gets the Linux x86_64 archive.
     */
    private static final String DENO_WIN = "https://github.com/denoland/deno/releases/latest/download/deno-x86_64-pc-windows-msvc.zip";
    private static final String DENO_MAC_ARM = "https://github.com/denoland/deno/releases/latest/download/deno-aarch64-apple-darwin.zip";
    private static final String DENO_MAC_X64 = "https://github.com/denoland/deno/releases/latest/download/deno-x86_64-apple-darwin.zip";
    private static final String DENO_LINUX = "https://github.com/denoland/deno/releases/latest/download/deno-x86_64-unknown-linux-gnu.zip";

    /**
     * Because the pool has one thread, downloads run one at a time in submission order. The thread
     * is a daemon, so a pending download does not keep the JVM alive.
     */
    private final ExecutorService downloadPool = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "MusicVideo-Download");
        t.setDaemon(true);
        return t;
    });

    /**
     * Hashes that are queued or downloading. enqueueDownload adds a hash before submitting and the
     * task removes it in finally. getVideoForSong also checks this set, so it leaves alone a
     * partial file that a live download still owns.
     */
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();

    /**
     * Every control stays null until getConfigPanel builds it, and applyConfig reads all of them,
     * which is why its callers guard on cbEnabled.
     */
    private JCheckBox cbEnabled;
    private JCheckBox cbStartWithAudio;
    /** Hold the video on its first frame until the karaoke audio starts. On by default. */
    private volatile boolean startWithAudio = true;
    private JTextField tfYtDlpPath;
    private JTextField tfCacheDir;
    private JTextField tfCookiesFile;
    private JComboBox<String> cbCookiesBrowser;
    private JSpinner spMaxCacheMB;
    private JSlider slDimLevel;
    private JComboBox<String> cbResolution;
    private JLabel lblStatus;
    private JLabel lblCacheSize;
    private JLabel lblSetupStatus;

    // Frame source for the visualization feed. Opened when the feed starts and
    // re-opened when the current song changes.
    private volatile MusicVideoFrameSource vizSource;
    /**
     * The hash the open source was built for. renderFrame compares it with currentSongHash to
     * decide whether to reopen, and it stays null while no source is open.
     */
    private volatile String vizHash;
    /**
     * Set by onSongStarted and cleared by onSongEnded. Volatile so that whichever thread calls
     * renderFrame sees the latest song.
     */
    private volatile String currentSongHash;

    @Override public String getId() { return "com.cyvatix.musicvideo"; }
    @Override public String getName() { return "Music Video Backgrounds"; }
    @Override public String getVersion() { return "2.0.0"; }
    @Override public String getAuthor() { return "QUP Karaoke"; }
    @Override public String getDescription() { return "yt-dlp powered music video backgrounds for CDG karaoke"; }

    @Override
    public void init(PluginContext ctx) {
        // The context is stored before loadConfig runs, because loadConfig resolves its file under
        // the plugin data directory.
        this.context = ctx;
        this.log = ctx.getLogger();
        loadConfig();
        // The shared binary is used only while the path is still the default command name, so an
        // explicit path from config is never overridden.
        if (ytdlpPath.equals("yt-dlp")) {
            File sharedBin = new File(getSharedBinDir(), IS_WINDOWS ? "yt-dlp.exe" : "yt-dlp");
            if (sharedBin.exists()) { ytdlpPath = sharedBin.getAbsolutePath(); log.info("[MusicVideo] Using shared yt-dlp: " + ytdlpPath); }
        }
        // A blank, relative or default cache path is replaced: "data/music-videos" becomes
        // <pluginDataDir>/music-videos as an absolute path.
        if (cacheDir == null || cacheDir.trim().isEmpty() || !new File(cacheDir).isAbsolute()) {
            cacheDir = new File(context.getPluginDataDir(), "music-videos").getAbsolutePath();
        }
        File cache = new File(cacheDir);
        if (!cache.exists()) cache.mkdirs();
        log.info("[MusicVideo] Plugin initialized (enabled=" + enabled + ", cache=" + cacheDir + ")");
    }

    @Override
    public void onConfigPanelClosed() {
        // Guarded so a panel that was never built doesn't NPE; failures are only logged.
        try {
            // applyConfig dereferences every control, so it runs only when the panel was built;
            // saveConfig still writes whatever the fields currently hold.
            if (cbEnabled != null) applyConfig();
            saveConfig();
        } catch (Throwable t) { log.warning("[MusicVideo] saving config failed: " + t); }
    }

    @Override
    public void shutdown() {
        // shutdownNow drops queued download tasks and interrupts the running one, so its
        // proc.waitFor throws InterruptedException and its finally block runs.
        inFlight.clear();
        downloadPool.shutdownNow();
        log.info("[MusicVideo] Plugin shutdown");
    }

    /** Shared bin directory — one yt-dlp + deno for all plugins */
    private File getSharedBinDir() {
        // Two levels above the plugin data dir, then into bin/
        return new File(context.getPluginDataDir().getParentFile().getParentFile(), "bin");
    }

    /** Acts as a video provider while enabled */
    public boolean isVideoProvider() { return enabled; }
    public boolean startVideoWithAudio() { return startWithAudio; }
    /**
     * Returns dimPercent scaled to the range 0.0 to 1.0.
     */
    public float getVideoDimLevel() { return getDimLevel(); }

    /** Returns the cached video for the song, or null if there is none */
    public File getVideoForSong(String songHash) {
        // When disabled this returns null even if a clip is cached, so the host sees no video at
        // all.
        if (!enabled || songHash == null) return null;
        // Pick up a finished download; a leftover .part.mp4 is an unfinished one, dropped unless still running.
        File cached = new File(cacheDir, songHash + ".mp4");
        if (cached.exists()) return cached;
        File partial = new File(cacheDir, songHash + ".part.mp4");
        // A stale partial is deleted only when no download for that hash is queued or running.
        if (partial.exists() && !inFlight.contains(songHash)) partial.delete();
        return null;
    }

    /** Whether a cached video exists for this song */
    public boolean hasContentFor(String songHash) {
        // Goes through getVideoForSong, so the check can also delete a stale .part.mp4 file as a
        // side effect.
        return getVideoForSong(songHash) != null;
    }

    // ---- VisualizationPlugin ----

    /**
     * Frames for the song that is currently playing come from one source that
     * is kept open between frames.
     */
    @Override
    public void onVisualizationStart(int width, int height) {
        openVizSource(currentSongHash); // feed may start after the song does
    }

    @Override
    public BufferedImage renderFrame(int width, int height, double energy) {
        // Follow the current song here too, in case it changed since the source was opened.
        String want = currentSongHash;
        // When the song has no clip, openVizSource leaves vizHash null, so every later frame
        // retries the open. The video therefore appears as soon as its download finishes in the
        // middle of the song.
        if (want != null && !want.equals(vizHash)) openVizSource(want);

        // The volatile field is read once, so the null check and the frame call use the same
        // reference even if a close runs in between.
        MusicVideoFrameSource src = vizSource;
        if (src == null) return null; // no video for this song
        return src.frame(energy, width, height);
    }

    @Override
    public void onVisualizationStop() {
        closeVizSource();
    }

    /**
     * Synchronized together with closeVizSource, so opens and closes coming from playback
     * callbacks and from renderFrame never interleave. The old source is closed first, even when
     * the new song turns out to have no clip.
     */
    private synchronized void openVizSource(String songHash) {
        closeVizSource();
        // Needs a cached clip to decode frames from.
        if (songHash == null) return;
        File video = getVideoForSong(songHash);
        if (video == null) return;
        MusicVideoFrameSource src = new MusicVideoFrameSource();
        // When the open fails, vizSource and vizHash stay null because closeVizSource already
        // cleared them.
        if (!src.open(video)) return; // could not open the video
        vizSource = src;
        vizHash = songHash;
        log.info("[MusicVideo] Visualization source opened: " + video.getName());
    }

    private synchronized void closeVizSource() {
        // Both fields are cleared before close is called, so renderFrame sees null instead of a
        // source that is shutting down. Close errors are logged and not thrown.
        MusicVideoFrameSource src = vizSource;
        vizSource = null;
        vizHash = null;
        if (src != null) {
            try { src.close(); } catch (Throwable t) { log.warning("[MusicVideo] close: " + t); }
        }
    }

    // ---- PlaybackListenerPlugin ----

    @Override public void onSongStarted(PlaybackEvent event) {
        // The hash is set before the download is queued, so a clip cached earlier appears on the
        // next frame. A new download waits behind any downloads already in the single-thread pool.
        currentSongHash = event.getSongHash();
        enqueueDownload(event.getSongHash(), event.getSongArtist(), event.getSongTitle());
    }

    @Override public void onSongEnded() {
        currentSongHash = null;
        // The source is released at song end; the next song's source opens lazily in renderFrame.
        closeVizSource();
    }
    /** Fire-and-forget: download the next upcoming song's video in the background.
     *  enqueueDownload already dedupes against finished mp4 files
     *  and against in-flight hashes, so call frequency doesn't matter. */
    @Override public void onNextSongPrefetch(PlaybackEvent event) {
        enqueueDownload(event.getSongHash(), event.getSongArtist(), event.getSongTitle());
    }

    /** Fires when the queue changes — kick off downloads for any queued song not
     *  already cached or in flight. */
    @Override public void onQueuePrefetch(List<PlaybackEvent> upcoming) {
        // A null list or null entries are skipped. Every other entry goes through the same dedupe
        // checks as a single prefetch.
        if (upcoming == null) return;
        for (PlaybackEvent ev : upcoming) {
            if (ev == null) continue;
            enqueueDownload(ev.getSongHash(), ev.getSongArtist(), ev.getSongTitle());
        }
    }

    private void enqueueDownload(String songHash, String artist, String title) {
        // Nothing happens when disabled, when the hash is null, or when a finished clip exists.
        if (!enabled || songHash == null) return;
        if (getVideoForSong(songHash) != null) return;
        // Set.add is the atomic claim. When two callers race on the same hash, only the one whose
        // add returns true submits a task.
        if (!inFlight.add(songHash)) return;

        // Null metadata becomes an empty string because downloadVideo calls replaceFirst on both
        // values.
        final String finalArtist = artist != null ? artist : "";
        final String finalTitle = title != null ? title : "";

        downloadPool.submit(() -> {
            try {
                // Checked again when the task actually runs, since the plugin may have been
                // disabled, or the clip downloaded, while the task waited in the queue.
                if (!enabled || getVideoForSong(songHash) != null) return;
                downloadVideo(songHash, finalArtist, finalTitle);
            } catch (Exception e) {
                log.warning("[MusicVideo] Download failed for " + songHash + ": " +
                        (e.getMessage() != null ? e.getMessage() : e.toString()));
            } finally {
                // Removed in finally so that a failed or interrupted download can be queued again
                // by a later event.
                inFlight.remove(songHash);
            }
        });
    }

    private void downloadVideo(String songHash, String artist, String title) throws IOException, InterruptedException {
        // yt-dlp is told to write exactly this path through -o, and success is judged by this file
        // existing.
        File output = new File(cacheDir, songHash + ".mp4");

        // Strip leading disc/track numbers from CDG metadata fields
        // e.g. "02.George Strait"  → "George Strait"
        String cleanArtist = artist.replaceFirst("^\\d+[\\s.\\-]+", "").trim();
        // Same rule for the title, for example "07 - Title" becomes "Title". A value with no
        // separator after its digits is left unchanged.
        String cleanTitle = title.replaceFirst("^\\d+[\\s.\\-]+", "").trim();

        // Artist "A" and title "B" give "A B official music video". The ytsearch1: prefix makes
        // yt-dlp take only the first search result.
        String query = cleanArtist + " " + cleanTitle + " official music video";
        log.info("[MusicVideo] Searching: " + query);

        // Prefer H.264 mp4 video at or below the chosen height, then any mp4, then anything.
        List<String> cmd = new ArrayList<>(Arrays.asList(
            ytdlpPath,
            "--no-playlist",
            "--js-runtimes", "node,deno",
            "-f", "bestvideo[height<=" + preferredResolution + "][ext=mp4][vcodec^=avc1]/bestvideo[height<=" + preferredResolution + "][ext=mp4]/best[height<=" + preferredResolution + "][ext=mp4]/best",
            "--no-mtime",
            "--socket-timeout", "30",
            "--retries", "3",
            "-o", output.getAbsolutePath(),
            "ytsearch1:" + query
        ));
        // Cookies: file takes priority over browser
        if (cookiesFile != null && !cookiesFile.isEmpty() && new File(cookiesFile).exists()) {
            // Each insert goes at size()-1, so the ytsearch1 term stays the final argument and the
            // cookie option and its value land just before it in order.
            cmd.add(cmd.size() - 1, "--cookies"); cmd.add(cmd.size() - 1, cookiesFile);
        } else if (cookiesBrowser != null && !cookiesBrowser.equals("none") && !cookiesBrowser.isEmpty()) {
            cmd.add(cmd.size() - 1, "--cookies-from-browser"); cmd.add(cmd.size() - 1, cookiesBrowser);
        }
        ProcessBuilder pb = new ProcessBuilder(cmd);

        // Merging stderr into stdout lets one reader drain both streams. This keeps the child from
        // blocking on a full pipe and puts error text into out for the failure log.
        pb.redirectErrorStream(true);

        // Prepend shared bin dir to PATH
        File sharedBin = getSharedBinDir();
        if (sharedBin.exists()) {
            Map<String, String> env = pb.environment();
            // Falls back to a "Path" key when "PATH" is absent. The shared bin directory goes
            // first, so its yt-dlp and deno take precedence over other copies.
            String path = env.getOrDefault("PATH", env.getOrDefault("Path", ""));
            env.put("PATH", sharedBin.getAbsolutePath() + File.pathSeparator + path);
        }

        Process proc = pb.start();
        StringBuilder out = new StringBuilder();
        // Output is read to end-of-stream before waitFor. Only lines containing both "[download]"
        // and "%" are echoed to stdout as progress.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
            String line;
            while ((line = br.readLine()) != null) {
                out.append(line).append("\n");
                if (line.contains("[download]") && line.contains("%"))
                    System.out.println("[MusicVideo] " + line.trim());
            }
        }
        int exit = proc.waitFor();
        // Success needs both a zero exit code and the output file being present.
        if (exit == 0 && output.exists()) {
            // Integer division, so a clip under 1 MB is logged as 0 MB.
            log.info("[MusicVideo] Downloaded: " + output.getName() + " (" + output.length() / 1024 / 1024 + " MB)");
            saveMetadata(songHash, artist, title, query);
            pruneCache();
        } else {
            log.warning("[MusicVideo] yt-dlp exited with code " + exit + ":\n" + out);
            // yt-dlp may have left the file as .mp4.mp4 — recover it.
            File duplicate = new File(cacheDir, songHash + ".mp4.mp4");
            if (duplicate.exists()) {
                Files.move(duplicate.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
                saveMetadata(songHash, artist, title, query);
                pruneCache();
                return;
            }
            // Clean up partial files
            File[] partial = new File(cacheDir).listFiles((d, n) -> n.startsWith(songHash) && !n.endsWith(".mp4") && !n.endsWith(".json"));
            if (partial != null) for (File f : partial) f.delete();
        }
    }

    /** Write a {songHash}.json sidecar describing what query produced this video. */
    private void saveMetadata(String songHash, String artist, String title, String query) throws IOException {
        // The sidecar sits next to the clip as <hash>.json; pruneCache deletes the two together.
        File meta = new File(cacheDir, songHash + ".json");
        String json = "{\n"
                + "  \"artist\": \"" + jsonEscape(artist) + "\",\n"
                + "  \"title\": \"" + jsonEscape(title) + "\",\n"
                + "  \"query\": \"" + jsonEscape(query) + "\",\n"
                + "  \"downloaded\": \"" + Instant.now() + "\"\n"
                + "}";
        // writeString encodes as UTF-8 and replaces any existing sidecar.
        Files.writeString(meta.toPath(), json);
    }

    private void pruneCache() {
        // Only .mp4 files count toward the cap; the JSON sidecars are ignored in the total.
        File[] files = new File(cacheDir).listFiles((d, n) -> n.endsWith(".mp4"));
        if (files == null) return;
        long total = 0;
        for (File f : files) total += f.length();
        // The cast to long must come before the multiply: 5000 * 1048576 = 5,242,880,000, which is
        // larger than the int maximum.
        long maxBytes = (long) maxCacheMB * 1024 * 1024;
        if (total <= maxBytes) return;
        // Sorted oldest first by lastModified. Because --no-mtime makes that the download time,
        // the clips downloaded earliest are evicted first.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File f : files) {
            // With 5300 MB cached and a 5000 MB cap, the oldest files are deleted until the
            // running total is at or below 5000 MB.
            if (total <= maxBytes) break;
            long size = f.length();
            // Also delete the JSON metadata file
            String jsonName = f.getName().replace(".mp4", "");
            // The total is reduced only when the delete succeeds, so a file that could not be
            // removed is not counted as freed space.
            if (f.delete()) {
                total -= size;
                new File(cacheDir, jsonName + ".json").delete();
            }
        }
    }

    /**
     * The total is floor-divided, so 1.9 MB of clips reports 1.
     */
    public long getCacheSizeMB() {
        File[] files = new File(cacheDir).listFiles((d, n) -> n.endsWith(".mp4"));
        if (files == null) return 0;
        long total = 0;
        for (File f : files) total += f.length();
        return total / 1024 / 1024;
    }

    public float getDimLevel() { return dimPercent / 100.0f; }

    /**
     * Runs on the caller's thread only long enough to update the controls, then does the downloads
     * on a separate thread. Cancel is checked only between steps, so a transfer already in
     * progress always runs to completion.
     */
    private void runSetup(JButton btnSetup, JButton btnCancel, JProgressBar progress) {
        btnSetup.setEnabled(false);
        btnCancel.setEnabled(true);
        progress.setVisible(true);
        progress.setValue(0);
        lblSetupStatus.setText("Starting setup...");

        // A fresh flag and listener are made for each run; the finally block detaches the listener
        // again so listeners don't pile up on the button.
        AtomicBoolean cancelled = new AtomicBoolean();
        ActionListener onCancel = ae -> cancelled.set(true);
        btnCancel.addActionListener(onCancel);

        new Thread(() -> {
            try {
                File binDir = getSharedBinDir();
                binDir.mkdirs();

                // Download yt-dlp
                SwingUtilities.invokeLater(() -> lblSetupStatus.setText("Downloading yt-dlp..."));
                String ytdlpExe = IS_WINDOWS ? "yt-dlp.exe" : "yt-dlp";
                File ytdlpFile = new File(binDir, ytdlpExe);
                // A file smaller than 1000 bytes is treated as a failed earlier download and
                // fetched again; a larger existing file is reused.
                if (!ytdlpFile.exists() || ytdlpFile.length() < 1000) {
                    String ytdlpUrl = IS_WINDOWS ? YTDLP_WIN : (IS_MAC ? YTDLP_MAC : YTDLP_UNIX);
                    downloadFile(ytdlpUrl, ytdlpFile);
                    // Release binaries download without the execute bit, so non-Windows systems
                    // need it set before yt-dlp can run.
                    if (!IS_WINDOWS) ytdlpFile.setExecutable(true);
                }
                if (cancelled.get()) throw new InterruptedException("Cancelled");
                SwingUtilities.invokeLater(() -> progress.setValue(50));

                // Download deno
                SwingUtilities.invokeLater(() -> lblSetupStatus.setText("Downloading deno..."));
                String denoExe = IS_WINDOWS ? "deno.exe" : "deno";
                File denoFile = new File(binDir, denoExe);
                // Windows gets the Windows build; an ARM Mac gets the aarch64 build and any other
                // Mac the x86_64 one; everything else gets the Linux build.
                if (!denoFile.exists() || denoFile.length() < 1000) {
                    String denoUrl;
                    if (IS_WINDOWS) denoUrl = DENO_WIN;
                    else if (IS_MAC && IS_ARM) denoUrl = DENO_MAC_ARM;
                    else if (IS_MAC) denoUrl = DENO_MAC_X64;
                    else denoUrl = DENO_LINUX;

                    File denoZip = new File(binDir, "deno.zip");
                    downloadFile(denoUrl, denoZip);
                    // The archive is unpacked straight into binDir, so an entry named deno at its
                    // top level lands at the path denoFile checks.
                    extractZip(denoZip, binDir);
                    denoZip.delete();
                    if (!IS_WINDOWS) denoFile.setExecutable(true);
                }
                if (cancelled.get()) throw new InterruptedException("Cancelled");
                SwingUtilities.invokeLater(() -> progress.setValue(100));

                // Update config to point to the shared binary
                ytdlpPath = ytdlpFile.getAbsolutePath();
                if (tfYtDlpPath != null) SwingUtilities.invokeLater(() -> tfYtDlpPath.setText(ytdlpPath));
                saveConfig();

                SwingUtilities.invokeLater(() -> {
                    lblSetupStatus.setText("Setup complete! yt-dlp + deno ready.");
                    lblSetupStatus.setForeground(new Color(0, 128, 0));
                });

            } catch (InterruptedException ie) {
                SwingUtilities.invokeLater(() -> { lblSetupStatus.setText("Setup cancelled."); lblSetupStatus.setForeground(Color.ORANGE); });
            } catch (Exception e) {
                log.warning("[MusicVideo] Setup error: " + e.getMessage());
                SwingUtilities.invokeLater(() -> { lblSetupStatus.setText("Setup failed: " + e.getMessage()); lblSetupStatus.setForeground(Color.RED); });
            } finally {
                // Queued on the event thread so the controls reset no matter how the run ended.
                SwingUtilities.invokeLater(() -> { btnCancel.removeActionListener(onCancel); btnSetup.setEnabled(true); btnCancel.setEnabled(false); progress.setVisible(false); });
            }
        }, "MusicVideo-Setup").start();
    }

    private void downloadFile(String urlStr, File dest) throws IOException {
        log.info("[MusicVideo] Downloading: " + urlStr);
        // Instance redirect following does not cross protocols, so one 301 or 302 is followed by
        // hand using the Location header. Only that single extra hop is handled.
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setInstanceFollowRedirects(true);
        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
            String loc = conn.getHeaderField("Location");
            conn.disconnect();
            conn = (HttpURLConnection) new URL(loc).openConnection();
            conn.setInstanceFollowRedirects(true);
        }
        File part = new File(dest.getPath() + ".part"); // dest appears only once complete
        try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        // The rename happens only after the stream copy finishes, so an interrupted transfer never
        // leaves a truncated file under dest's name.
        Files.move(part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        conn.disconnect();
        log.info("[MusicVideo] Downloaded: " + dest.getName() + " (" + dest.length() / 1024 + " KB)");
    }

    /**
     * Each entry is written to destDir joined with the entry's own path. Directory entries are
     * created, and file entries overwrite any existing file.
     */
    private void extractZip(File zip, File destDir) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File outFile = new File(destDir, entry.getName());
                if (entry.isDirectory()) outFile.mkdirs();
                else {
                    // Creates intermediate folders for entries nested in directories the archive
                    // never lists explicitly.
                    outFile.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        byte[] buf = new byte[65536]; int n;
                        while ((n = zin.read(buf)) > 0) fos.write(buf, 0, n);
                    }
                }
                zin.closeEntry();
            }
        }
    }

    // ---- Config UI ----

    @Override
    public JPanel getConfigPanel() {
        // Builds a new set of controls on every call, reassigns the control fields, and seeds each
        // control from the current settings.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));

        JLabel lblTitle = new JLabel("Music Video Backgrounds");
        lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD, 14f));
        lblTitle.setAlignmentX(LEFT_ALIGNMENT);
        p.add(lblTitle);
        p.add(Box.createVerticalStrut(4));

        JLabel lblDesc = new JLabel("<html>Downloads music videos from YouTube as backgrounds for CDG karaoke.<br>Click 'Setup yt-dlp' if you don't have yt-dlp installed.</html>");
        lblDesc.setForeground(Color.GRAY); lblDesc.setFont(lblDesc.getFont().deriveFont(11f));
        lblDesc.setAlignmentX(LEFT_ALIGNMENT); p.add(lblDesc);
        p.add(Box.createVerticalStrut(8));

        // Setup section
        JPanel setupPanel = new JPanel(); setupPanel.setLayout(new BoxLayout(setupPanel, BoxLayout.Y_AXIS));
        setupPanel.setAlignmentX(LEFT_ALIGNMENT);
        setupPanel.setBorder(BorderFactory.createTitledBorder("Setup"));
        JPanel setupRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        JButton btnSetup = new JButton("Setup yt-dlp");
        JButton btnCancel = new JButton("Cancel"); btnCancel.setEnabled(false);
        JProgressBar progress = new JProgressBar(0, 100); progress.setPreferredSize(new Dimension(200, 20));
        progress.setStringPainted(true); progress.setVisible(false);
        // The setup button passes its own controls along, and runSetup toggles them while it runs.
        btnSetup.addActionListener(ae -> runSetup(btnSetup, btnCancel, progress));
        setupRow.add(btnSetup); setupRow.add(btnCancel); setupRow.add(progress);
        setupPanel.add(setupRow);
        JPanel statusRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        lblSetupStatus = new JLabel("Downloads yt-dlp + deno to shared plugins/bin/ (~50MB, one-time)");
        lblSetupStatus.setForeground(Color.GRAY);
        lblSetupStatus.setFont(lblSetupStatus.getFont().deriveFont(10f));
        statusRow.add(lblSetupStatus); setupPanel.add(statusRow);
        p.add(setupPanel); p.add(Box.createVerticalStrut(8));

        lblStatus = new JLabel("Not checked"); lblStatus.setFont(lblStatus.getFont().deriveFont(Font.ITALIC, 11f));
        lblStatus.setAlignmentX(LEFT_ALIGNMENT); p.add(lblStatus); p.add(Box.createVerticalStrut(8));

        cbEnabled = new JCheckBox("Enable music video backgrounds", enabled); cbEnabled.setAlignmentX(LEFT_ALIGNMENT);
        cbEnabled.addActionListener(ae -> {
            // The dialog appears only when the box is being ticked and the license_accepted marker
            // file is missing. Choice 0 is "I Agree"; Cancel or closing the dialog unticks the
            // box.
            if (cbEnabled.isSelected() && !isLicenseAccepted()) {
                int choice = JOptionPane.showOptionDialog(p,
                    "You agree that you have the rights to use the songs you are\n" +
                    "processing for karaoke. QUP is not responsible for licensing.",
                    "Music Video Backgrounds - License Agreement",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null,
                    new String[]{"I Agree", "Cancel"}, "I Agree");
                if (choice == 0) {
                    setLicenseAccepted(true);
                } else {
                    cbEnabled.setSelected(false);
                }
            }
        });
        p.add(cbEnabled);

        // Mirrors startWithAudio, but applyConfig is what copies the box state into the field.
        cbStartWithAudio = new JCheckBox("Start videos with audio", startWithAudio);
        cbStartWithAudio.setAlignmentX(LEFT_ALIGNMENT);
        cbStartWithAudio.setToolTipText("Hold the video on its first frame until the karaoke audio actually starts");
        p.add(cbStartWithAudio);
        JLabel lblStartWithAudio = new JLabel(
                "  Many karaoke tracks open with a second or two of silence. Without this the "
              + "video starts with the file and stays that far ahead of the music all song.");
        lblStartWithAudio.setForeground(Color.GRAY);
        lblStartWithAudio.setFont(lblStartWithAudio.getFont().deriveFont(10f));
        lblStartWithAudio.setAlignmentX(LEFT_ALIGNMENT);
        p.add(lblStartWithAudio);
        p.add(Box.createVerticalStrut(8));

        tfYtDlpPath = new JTextField(ytdlpPath, 25); p.add(makeRow("yt-dlp path:", tfYtDlpPath));
        JPanel cookiesRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2)); cookiesRow.setAlignmentX(LEFT_ALIGNMENT);
        cookiesRow.add(new JLabel("Cookies from browser:"));
        cbCookiesBrowser = new JComboBox<>(new String[]{"none", "chrome", "edge", "firefox", "brave", "opera", "vivaldi"});
        cbCookiesBrowser.setSelectedItem(cookiesBrowser); cookiesRow.add(cbCookiesBrowser);
        JLabel lblHint = new JLabel("  Browser must be closed for Chrome/Edge");
        lblHint.setForeground(Color.GRAY); lblHint.setFont(lblHint.getFont().deriveFont(10f)); cookiesRow.add(lblHint);
        p.add(cookiesRow);
        tfCookiesFile = new JTextField(cookiesFile, 25); p.add(makeRow("Cookies file:", tfCookiesFile));
        JLabel lblCfHint = new JLabel("  Path to cookies.txt (exported via browser extension). Overrides browser option.");
        lblCfHint.setForeground(Color.GRAY); lblCfHint.setFont(lblCfHint.getFont().deriveFont(10f));
        lblCfHint.setAlignmentX(LEFT_ALIGNMENT); p.add(lblCfHint);
        p.add(Box.createVerticalStrut(4));

        tfCacheDir = new JTextField(cacheDir, 25); p.add(makeRow("Cache directory:", tfCacheDir));
        // The spinner allows 500 to 50000 MB in steps of 500.
        spMaxCacheMB = new JSpinner(new SpinnerNumberModel(maxCacheMB, 500, 50000, 500)); p.add(makeRow("Max cache (MB):", spMaxCacheMB));
        cbResolution = new JComboBox<>(new String[]{"480", "720", "1080"});
        cbResolution.setSelectedItem(preferredResolution); p.add(makeRow("Video quality:", cbResolution));

        slDimLevel = new JSlider(0, 100, dimPercent); // higher = brighter video
        JLabel dimLabel = new JLabel(dimPercent + "%");
        // Writes dimPercent on every drag, so brightness changes right away without pressing Save.
        slDimLevel.addChangeListener(ce -> { dimLabel.setText(slDimLevel.getValue() + "%"); dimPercent = slDimLevel.getValue(); });
        JPanel dimRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0)); dimRow.setAlignmentX(LEFT_ALIGNMENT);
        dimRow.add(new JLabel("Video brightness:"));
        dimRow.add(slDimLevel);
        dimRow.add(dimLabel);
        p.add(dimRow);
        p.add(Box.createVerticalStrut(8));

        // The size is computed once when the panel is built; only the Clear button updates it
        // afterward.
        lblCacheSize = new JLabel("Cache: " + getCacheSizeMB() + " MB"); lblCacheSize.setAlignmentX(LEFT_ALIGNMENT);
        p.add(lblCacheSize); p.add(Box.createVerticalStrut(4));

        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        btnRow.setAlignmentX(LEFT_ALIGNMENT);
        JButton btnSave = new JButton("Save Settings");
        // Save applies the controls, writes the properties file, then confirms in a dialog.
        btnSave.addActionListener(ae -> { applyConfig(); saveConfig(); JOptionPane.showMessageDialog(p, "Settings saved.", "Music Video", JOptionPane.INFORMATION_MESSAGE); });
        JButton btnTest = new JButton("Test yt-dlp");
        btnTest.addActionListener(ae -> testYtDlp());
        JButton btnClear = new JButton("Clear Cache");
        btnClear.addActionListener(ae -> {
            // Deletes every file in the cache directory, sidecars and partials included;
            // subfolders are removed only if they are empty.
            File[] files = new File(cacheDir).listFiles();
            if (files != null) for (File f : files) f.delete();
            lblCacheSize.setText("Cache: 0 MB");
        });
        btnRow.add(btnSave); btnRow.add(btnTest); btnRow.add(btnClear); p.add(btnRow);

        return p;
    }

    private JPanel makeRow(String label, JComponent comp) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2)); row.setAlignmentX(LEFT_ALIGNMENT);
        row.add(new JLabel(label)); row.add(comp); return row;
    }

    /**
     * applyConfig runs first, so the test uses the path currently typed in the field. The process
     * runs on the calling thread, which waits until yt-dlp exits.
     */
    private void testYtDlp() {
        applyConfig();
        try {
            ProcessBuilder pb = new ProcessBuilder(ytdlpPath, "--version");
            pb.redirectErrorStream(true);

            // Prepend shared bin dir to PATH so yt-dlp can find deno
            File sharedBin = getSharedBinDir();
            if (sharedBin.exists()) {
                Map<String, String> env = pb.environment();
                String path = env.getOrDefault("PATH", env.getOrDefault("Path", ""));
                env.put("PATH", sharedBin.getAbsolutePath() + File.pathSeparator + path);
            }

            Process proc = pb.start();
            // Reads all output before waitFor so the child cannot block on a full pipe; the
            // version is the trimmed output.
            String ver = new String(proc.getInputStream().readAllBytes()).trim();
            int exit = proc.waitFor();
            // A zero exit with non-empty output counts as found. Any other result, or an exception
            // while starting the process, shows NOT FOUND.
            if (exit == 0 && !ver.isEmpty()) { lblStatus.setText("yt-dlp: OK (v" + ver + ")"); lblStatus.setForeground(new Color(34, 136, 34)); }
            else { lblStatus.setText("yt-dlp: NOT FOUND — click Setup yt-dlp above"); lblStatus.setForeground(Color.RED); }
        } catch (Exception e) { lblStatus.setText("yt-dlp: NOT FOUND — click Setup yt-dlp above"); lblStatus.setForeground(Color.RED); }
    }

    /**
     * Every control is required, so this must only run after getConfigPanel; the start-with-audio
     * box alone is null-checked.
     */
    private void applyConfig() {
        enabled = cbEnabled.isSelected();
        if (cbStartWithAudio != null) startWithAudio = cbStartWithAudio.isSelected();
        ytdlpPath = tfYtDlpPath.getText().trim();
        cookiesBrowser = (String) cbCookiesBrowser.getSelectedItem();
        cookiesFile = tfCookiesFile.getText().trim();
        cacheDir = tfCacheDir.getText().trim();
        maxCacheMB = (Integer) spMaxCacheMB.getValue();
        preferredResolution = (String) cbResolution.getSelectedItem();
        dimPercent = slDimLevel.getValue();
        // The cache directory is created at once, so a changed path exists before the next
        // download writes into it.
        File cache = new File(cacheDir);
        if (!cache.exists()) cache.mkdirs();
    }

    /**
     * License state is nothing more than whether the marker file exists in the plugin data
     * directory.
     */
    private boolean isLicenseAccepted() {
        return new File(context.getPluginDataDir(), "license_accepted").exists();
    }

    private void setLicenseAccepted(boolean accepted) {
        try {
            File f = new File(context.getPluginDataDir(), "license_accepted");
            // createNewFile leaves an existing marker untouched, and delete returns false without
            // error when there is none.
            if (accepted) f.createNewFile(); else f.delete();
        } catch (Exception e) {
            log.warning("[MusicVideo] Could not save license state: " + e.getMessage());
        }
    }

    private void loadConfig() {
        try {
            File f = new File(context.getPluginDataDir(), CONFIG_FILE);
            // With no file the defaults stay. A parse error stops loading at that line, keeping
            // the values read before it and the defaults after it.
            if (!f.exists()) return;
            Properties p = new Properties(); try (FileInputStream in = new FileInputStream(f)) { p.load(in); }
            enabled = "true".equals(p.getProperty("enabled", "false"));
            ytdlpPath = p.getProperty("ytdlp.path", "yt-dlp");
            cookiesBrowser = p.getProperty("cookies.browser", "none");
            cookiesFile = p.getProperty("cookies.file", "");
            cacheDir = p.getProperty("cache.dir", "data/music-videos");
            maxCacheMB = Integer.parseInt(p.getProperty("cache.maxMB", "5000"));
            preferredResolution = p.getProperty("resolution", "480");
            dimPercent = Integer.parseInt(p.getProperty("dim.percent", "50"));
            // Any value other than "false", including a missing key, turns the option on.
            startWithAudio = !"false".equals(p.getProperty("start.with.audio", "true"));
        } catch (Exception e) { log.warning("[MusicVideo] loadConfig: " + e.getMessage()); }
    }

    /**
     * Rewrites the whole properties file from the current fields, whether or not they came from
     * the panel.
     */
    private void saveConfig() {
        try {
            Properties p = new Properties();
            p.setProperty("enabled", String.valueOf(enabled));
            p.setProperty("ytdlp.path", ytdlpPath);
            p.setProperty("cookies.browser", cookiesBrowser);
            p.setProperty("cookies.file", cookiesFile);
            p.setProperty("cache.dir", cacheDir);
            p.setProperty("cache.maxMB", String.valueOf(maxCacheMB));
            p.setProperty("resolution", preferredResolution);
            p.setProperty("dim.percent", String.valueOf(dimPercent));
            p.setProperty("start.with.audio", String.valueOf(startWithAudio));
            File f = new File(context.getPluginDataDir(), CONFIG_FILE);
            try (FileOutputStream out = new FileOutputStream(f)) { p.store(out, "MusicVideo Plugin"); }
        } catch (Exception e) { log.warning("[MusicVideo] saveConfig: " + e.getMessage()); }
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and newlines are not
     * doubled: a"b becomes a\"b.
     */
    private static String jsonEscape(String value) {
        if (value == null) return "";
        return value.replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r");
    }
}
