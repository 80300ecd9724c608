/*
 * Tree node that wraps an MDMARequest in a RequestForNode, so the tree shows the request name, and
 * records the request's flow name as its channel. Any other user object is ignored, which leaves
 * the node with no user object and a null channel.
 */
package com.st.microxplorer.plugins.ip.fakelinkedlist;

import com.st.microxplorer.mcu.MDMARequest;

import javax.swing.tree.DefaultMutableTreeNode;

public class LinkedListRequestNode extends DefaultMutableTreeNode {
    String channel;
    
    public LinkedListRequestNode(Object userObject) {
        
        if(userObject instanceof MDMARequest) {
            setUserObject(new RequestForNode((MDMARequest)userObject));
            channel=((MDMARequest)userObject).getFlowName();
        }
    }

    public String getChannel() {
        return channel;
    }
    
    /**
     * Inner class whose instances hold the request that the bottom panel reads and edits when this
     * node is selected.
     */
    public class RequestForNode {
        MDMARequest mdmaRequest;

        RequestForNode(MDMARequest mdmaReqst) {
            mdmaRequest=mdmaReqst;
        }

        @Override
        public String toString() {
            return mdmaRequest.getRequestName();
        }
    }
}
