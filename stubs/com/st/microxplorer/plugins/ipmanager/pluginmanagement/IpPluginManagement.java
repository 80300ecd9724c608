// Stand-in for the host's class com.st.microxplorer.plugins.ipmanager.pluginmanagement.IpPluginManagement:
// registers a plug-in class and creates it for the matching IP.
package com.st.microxplorer.plugins.ipmanager.pluginmanagement;

import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mcu;

public class IpPluginManagement {

    private static Class<?> pluginClass;
    private static String ipMatch;

    public static void registerViewForDebug(Class<?> pluginClass, String ipMatch) {
        IpPluginManagement.pluginClass = pluginClass;
        IpPluginManagement.ipMatch = ipMatch;
    }

    /** Creates the registered plug-in for the first IP whose instance name matches, and hands it that IP. */
    public static IPUIPlugin createPlugin(Mcu mcu) throws ReflectiveOperationException {
        for (IP ip : mcu.getIPs()) {
            if (ip.getInstanceName().matches(ipMatch)) {
                IPUIPlugin plugin = (IPUIPlugin) pluginClass.getDeclaredConstructor().newInstance();
                plugin.ip = ip;
                return plugin;
            }
        }
        return null;
    }
}
