/*
 * Tree user object for an MDMA request set, labelled from its flow name with "MDMA_Channel"
 * removed, so flow "MDMA_Channel3" shows as "LinkedList #3" until setName replaces it.
 */
package com.st.microxplorer.plugins.ip.fakelinkedlist;

import com.st.microxplorer.mcu.MDMARequestSet;

public class LinkedListForNode {
    String name;
    MDMARequestSet mdmaRequestSet;
    
    LinkedListForNode(MDMARequestSet reqset) {
        this.mdmaRequestSet = reqset;
        String channelNb = mdmaRequestSet.getFlowName().replace("MDMA_Channel", "");
        this.name = "LinkedList #"+channelNb;
    }

    public void setName(String s) {
        this.name=s;
    }

    @Override
    public String toString() {
        return name;
    }
}
