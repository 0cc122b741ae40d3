// Stand-in for the host player's plug-in API: a plug-in that draws the host's visualization frames.
package com.cyvatix.plugin;

import java.awt.image.BufferedImage;

public interface VisualizationPlugin extends Plugin {
    void onVisualizationStart(int width, int height);
    BufferedImage renderFrame(int width, int height, double energy);
    void onVisualizationStop();
}
