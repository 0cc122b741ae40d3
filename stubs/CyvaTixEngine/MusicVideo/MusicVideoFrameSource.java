// Stand-in for the host engine's music video frame source: decodes an mp4's frames with jcodec.
package CyvaTixEngine.MusicVideo;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;

public class MusicVideoFrameSource {
    private SeekableByteChannel channel;
    private FrameGrab grab;

    public MusicVideoFrameSource() {}

    /** Opens the video; false when it can't be read as a video. */
    public boolean open(File video) {
        try {
            channel = NIOUtils.readableChannel(video);
            grab = FrameGrab.createFrameGrab(channel);
            return true;
        } catch (Exception e) {
            close();
            return false;
        }
    }

    /** The next frame scaled to width x height, starting over after the last; null when none can be decoded. */
    public BufferedImage frame(double energy, int width, int height) {
        try {
            Picture picture = grab.getNativeFrame();
            if (picture == null) {
                grab.seekToFramePrecise(0);
                picture = grab.getNativeFrame();
            }
            if (picture == null) return null;
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(AWTUtil.toBufferedImage(picture), 0, 0, width, height, null);
            g.dispose();
            return scaled;
        } catch (Exception e) {
            return null;
        }
    }

    public void close() {
        grab = null;
        NIOUtils.closeQuietly(channel);
        channel = null;
    }
}
