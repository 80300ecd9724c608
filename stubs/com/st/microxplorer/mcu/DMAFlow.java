// Stand-in for the host's class com.st.microxplorer.mcu.DMAFlow: one channel of a controller.
package com.st.microxplorer.mcu;

public class DMAFlow {

    private final String flowName;
    private final DMAController controller;
    /** The request set that uses this channel, or null. */
    MDMARequestSet mapped;

    DMAFlow(String flowName, DMAController controller) {
        this.flowName = flowName;
        this.controller = controller;
    }

    public String getFlowName() {
        return flowName;
    }

    public String getControllerName() {
        return controller.getInstanceName();
    }

    public UserDMARequest getMappedRequest() {
        return mapped == null || mapped.getRequests().isEmpty() ? null : mapped.getFirstRequest();
    }
}
