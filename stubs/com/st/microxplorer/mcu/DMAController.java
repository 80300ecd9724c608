// Stand-in for the host's class com.st.microxplorer.mcu.DMAController: a controller and its channels.
package com.st.microxplorer.mcu;

import java.util.ArrayList;
import java.util.List;

public class DMAController {

    private final String name;
    private final String instanceName;
    final Context context;
    private final List<DMAFlow> flows = new ArrayList<>();

    DMAController(String name, String instanceName, Context context, int firstChannel, int channelCount) {
        this.name = name;
        this.instanceName = instanceName;
        this.context = context;
        for (int i = firstChannel; i < firstChannel + channelCount; i++) {
            flows.add(new MDMAFlow("MDMA_Channel" + i, this));
        }
    }

    public List<DMAFlow> getFlows() {
        return flows;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getName() {
        return name;
    }
}
