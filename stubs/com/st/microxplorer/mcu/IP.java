// Stand-in for the host's class com.st.microxplorer.mcu.IP: one IP instance of the stand-in MCU.
package com.st.microxplorer.mcu;

import java.util.List;

public class IP {

    private final String instanceName;
    private final ContextAllowed contextAllowed;
    Mcu mcu;

    IP(String instanceName, List<Context> contexts) {
        this.instanceName = instanceName;
        this.contextAllowed = new ContextAllowed(contexts);
    }

    public String getInstanceName() {
        return instanceName;
    }

    public ContextAllowed getContextAllowed() {
        return contextAllowed;
    }

    public MDMAService getMDMAService() {
        return (MDMAService) mcu.getDmaService("MDMA");
    }
}
