// Stand-in for the host player's plug-in API: what the host hands a plug-in in init().
package com.cyvatix.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface PluginContext {
    Logger getLogger();
    File getPluginDataDir();
}
