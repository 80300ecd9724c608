// Stand-in for the host's class com.st.microxplorer.mcu.MDMAFlow: an MDMA channel.
package com.st.microxplorer.mcu;

public class MDMAFlow extends DMAFlow {

    MDMAFlow(String flowName, DMAController controller) {
        super(flowName, controller);
    }

    public void setMappedMdmaRequest(MDMARequestSet requestSet) {
        mapped = requestSet;
    }
}
