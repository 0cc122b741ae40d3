// Stand-in for the host player's plug-in API: the members that every plug-in has, as MusicVideoPlugin calls them.
package com.cyvatix.plugin;

import javax.swing.JPanel;

public interface Plugin {
    String getId();
    String getName();
    String getVersion();
    String getAuthor();
    String getDescription();
    void init(PluginContext context);
    void shutdown();
    JPanel getConfigPanel();
    void onConfigPanelClosed();
}
