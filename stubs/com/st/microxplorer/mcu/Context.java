// Stand-in for the host's class com.st.microxplorer.mcu.Context: a core context of the MCU.
package com.st.microxplorer.mcu;

import java.util.HashSet;
import java.util.Set;

public class Context {

    private final String shortName;
    private final String coreName;
    /** Instance names of the IPs whose initializer is forced in this context. */
    final Set<String> forcedInitializers = new HashSet<>();

    Context(String shortName, String coreName) {
        this.shortName = shortName;
        this.coreName = coreName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getCoreName() {
        return coreName;
    }

    public boolean isInitializerForced(IP ip) {
        return forcedInitializers.contains(ip.getInstanceName());
    }
}
