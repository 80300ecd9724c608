package com.st.microxplorer.plugins.ip.fakelinkedlist;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node that carries a channel string next to its user object.
 */
public class LinkedListNode extends DefaultMutableTreeNode {
    String Channel;
    
    public LinkedListNode(String Channel, Object userObject) {
        super(userObject);
        this.Channel=Channel;
    }

    String getChannel() {
        return Channel;
    }
}
