// Stand-in for the host's class com.st.microxplorer.mcu.NVICService: the channel interrupts in use.
package com.st.microxplorer.mcu;

import java.util.ArrayList;
import java.util.List;

public class NVICService {

    private final MDMAService mdma;
    final List<String> interrupts = new ArrayList<>();

    NVICService(MDMAService mdma) {
        this.mdma = mdma;
    }

    public void updateMdmaInterrupt() {
        interrupts.clear();
        for (MDMARequestSet requestSet : mdma.getMdmaRequestSets()) {
            interrupts.add(requestSet.getFlowName() + "_IRQ");
        }
    }

    public void updateDmaInterrupts() {
        updateMdmaInterrupt();
    }
}
