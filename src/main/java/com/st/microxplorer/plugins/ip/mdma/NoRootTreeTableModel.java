/*
 * Turns a list of Channel objects, each holding its Request objects, into a two-level tree table
 * under a hidden placeholder root. Any node that is not a Channel is treated as the root, so child
 * lookups on it index into channelList, while a Channel's children are its requests, the only
 * leaves. Cell reads and writes map fixed column numbers onto Channel or Request getters and
 * setters. The list is kept by reference, so edits through addChannel, removeChannel or the public
 * field show up in the tree directly.
 */
package com.st.microxplorer.plugins.ip.mdma;

import java.util.List;

import org.jdesktop.swingx.treetable.AbstractTreeTableModel;

@SuppressWarnings("serial")
public class NoRootTreeTableModel extends AbstractTreeTableModel {

    private static final String[] COLUMN_NAMES = new String[] {
                                                               "Tree", "Channel", "List Type",
                                                               "MDMA Request", "Trigger Mode",
                                                               "Priority"
    };
    /**
     * Indexed by column number alongside COLUMN_NAMES; both arrays need the same six entries,
     * since getColumnClass reads types[column] for every column that getColumnCount reports.
     */
    private Class[] types = new Class[] {
                                         String.class, Object.class, Object.class, Object.class,
                                         Object.class, Object.class
    };
    public List<Channel> channelList;

    public NoRootTreeTableModel(List<Channel> channelList) {
        // The root is a bare Object, never a Channel or Request, which is what the else branches
        // below rely on to recognise it.
        super(new Object());
        this.channelList = channelList;
    }

    @Override
    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMN_NAMES[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return types[column];
    }

    @Override
    public boolean isCellEditable(Object node, int column) {
        // only the name, list type and priority columns can be edited for a channel
        if (node instanceof Channel && column != 1 && column != 2 && column != 5) {
            return false;
        }
        // only the request and trigger mode columns can be edited for a request
        if (node instanceof Request && (column <= 2 || column >= 5)) {
            return false;
        }
        // If the cell is empty, it can't be edited
        if (getValueAt(node, column).equals("")) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isLeaf(Object node) {

        if (node instanceof Request) {
            return true;
        }
        return false;
    }

    @Override
    public int getChildCount(Object parent) {
        if (parent instanceof Channel) {
            Channel channel = (Channel) parent;
            return channel.getRequestList().size();
        }
        else {
            return channelList.size();
        }
    }

    @Override
    public Object getChild(Object parent, int index) {

        if (parent instanceof Channel) {
            Channel channel = (Channel) parent;
            return channel.getRequestList().get(index);
        }
        else {
            return channelList.get(index);
        }
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {

        // Under the root, the child is a channel.
        if (!(parent instanceof Channel)) {
            // indexOf gives -1 for a child not in the list.
            return channelList.indexOf(child);
        }
        Channel channel = (Channel) parent;
        // The cast holds because getChild only ever hands out Requests as a Channel's children.
        Request request = (Request) child;
        return channel.getRequestList().indexOf(request);
    }

    @Override
    public Object getValueAt(Object node, int column) {

        if (node instanceof Channel) {
            Channel channel = (Channel) node;
            switch (column) {
                case 0:
                    return channel.getId();
                case 1:
                    return channel.getName();
                case 2:
                    return channel.getCircularList();
                case 5:
                    return channel.getPriority();
                default:
                    return "";
            }
        }
        else if (node instanceof Request) {
            Request request = (Request) node;
            switch (column) {
                case 0:
                    return request.getId();
                case 3:
                    return request.getName();
                // Requests have no list type, so this column stays blank and, through
                // isCellEditable, read-only.
                case 2:
                    return "";
                case 4:
                    return request.getTriggerMode();
                default:
                    return "";
            }
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, Object node, int column) {

        super.setValueAt(value, node, column);
        // Values are cast to String, so columns 1, 2 and 5 of a Channel and 3 and 4 of a Request
        // must be given Strings; other columns are ignored.
        if (node instanceof Channel) {
            if (column == 1) {
                ((Channel) node).setName((String) value);
            }
            if (column == 2) {
                ((Channel) node).setCircularList((String) value);
            }
            if (column == 5) {
                ((Channel) node).setPriority((String) value);
            }
        }
        if (node instanceof Request) {
            if (column == 3) {
                ((Request) node).setName((String) value);
            }
            if (column == 4) {
                ((Request) node).setTriggerMode((String) value);
            }
        }
    }

    protected List<Channel> getChannelList() {
        return channelList;
    }

    protected Channel getLastChannel() {
        // Callers get null rather than an exception when no channel exists.
        if (channelList.isEmpty()) {
            return null;
        }
        else {
            return channelList.get(channelList.size() - 1);
        }
    }

    protected void addChannel(Channel channel) {
        channelList.add(channel);
    }

    protected void removeChannel(Channel channel) {
        // Each request goes through Channel.removeRequest, always taking index 0 until none
        // remain, so a channel with three requests makes three calls before it leaves channelList.
        while (!channel.getRequestList().isEmpty()) {
            channel.removeRequest(channel.getRequestList().get(0));
        }
        channelList.remove(channel);
    }

}
