/*
 * Tree node that carries a channel string beside its user object; the channel is kept as given and
 * returned by getChannel.
 */
package com.st.microxplorer.plugins.ip.fakelinkedlist;

import javax.swing.tree.DefaultMutableTreeNode;

public class LinkedListNode extends DefaultMutableTreeNode {
    String channel;
    
    public LinkedListNode(String channel, Object userObject) {
        super(userObject);
        this.channel=channel;
    }

    String getChannel() {
        return channel;
    }
}
