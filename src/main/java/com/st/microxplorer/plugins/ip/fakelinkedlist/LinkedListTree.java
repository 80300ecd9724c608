/*
 * Shows the controller's MDMA request sets as a tree of lists and their requests, and turns the
 * panel's commands into calls on MDMAService. Adding a list or a request, and moving a request,
 * change the service first and then patch the tree model in place. Removing a node changes the
 * service and then rebuilds the whole tree through update, which clears the root and lets
 * updateTree read every request set again. Because the rebuilt nodes are new objects, removeNode
 * saves a path, and updateTree reselects the rebuilt node that holds the same set or request. The
 * constructor stores the configuration after the first build; apply and ok replace that stored
 * copy, and cancel restores it and rebuilds.
 */
package com.st.microxplorer.plugins.ip.fakelinkedlist;

import com.st.microxplorer.mcu.DMAFlow;
import com.st.microxplorer.mcu.MDMARequest;
import com.st.microxplorer.mcu.MDMARequestSet;
import com.st.microxplorer.mcu.MDMAService;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.mxsystem.MxSystem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The root holds only a label. Its children are LinkedListNode objects carrying a
 * LinkedListForNode for one request set, and their children are LinkedListRequestNode objects
 * carrying a RequestForNode for one request.
 */
@SuppressWarnings({"rawtypes","unchecked"})
class LinkedListTree extends JTree implements ActionListener, ItemListener {
    private final MDMAService mdma;
    private final String controllerName;
    private final String ipName;
    private static final String channelParam = "Instance";
    private static final String requestParam = "Request";    
    // The panel treats this node specially: selecting it disables both edit buttons.
    private DefaultMutableTreeNode rootNode;
    // These fields are static, so every tree instance shares the pending selection path and row.
    private static TreePath newTreeSelectionPath = null;
    private static int rowTobeSelected = -1;
    // The configuration stored when the panel was built or last applied; cancel puts it back.
    private Object previousMdmaRequestSets;

    LinkedListTree(MDMAService mdmaService, String controllerName) {
        super();
        mdma = mdmaService;
        this.controllerName = controllerName;
        this.ipName = mdma.getInstanceName();
        rootNode = new DefaultMutableTreeNode("Linked Lists");
        this.setModel(new DefaultTreeModel(rootNode));
        // Every command acts on getLastSelectedPathComponent, so single selection keeps one node
        // as the target of each command.
        this.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Selecting a new request's path also expands its list node, so the added row is visible.
        this.setExpandsSelectedPaths(true);
        updateTree();
        refresh();
        // The store is taken after the tree is built, so cancel returns the service to the state
        // in which the panel was opened.
        previousMdmaRequestSets = mdma.storeConfiguration(controllerName);
    }

    private String getValue(String param, String comment) {
        RefParameter ref = mdma.getLastRefParameter(param);
        for(RefParameter.ParamValue val : ref.getPossibleValues()) {
            if (val.getComment().equals(comment)) {
                return val.getValue();
            }
        }
        return null;
    }

    
////////////////////////////////////////////////////////////////////////////////
// general function, refresh, update
///////////////////////////////////////////////////////////////////	

	@Override
	public void actionPerformed(ActionEvent e) {
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) {
	}

    /**
     * Called on cancel button action: puts back the stored configuration
     */
    void cancel() {
        // The tree is rebuilt after the restore because its nodes still reflect the edits being
        // discarded.
        mdma.restoreConfiguration(previousMdmaRequestSets);
        update();
    }

    /**
     * Called on apply action: stores the configuration
     */
    void apply() {
        previousMdmaRequestSets = mdma.storeConfiguration(controllerName);
    }

    /**
     * Called on OK button action
     */
    void ok() {
        apply();
    }

    /**
     * Rebuilds the tree from the service
     */
    void update() {
        // updateTree appends at the end of the root, so without clearing first every list would
        // appear twice.
        rootNode.removeAllChildren();
        ((DefaultTreeModel)this.treeModel).reload();
        updateTree();
        // The reload of the empty root collapsed it; the rebuilt lists show as rows again.
        this.expandPath(new TreePath(rootNode.getPath()));
    }
    
////////////////////////////////////////////////////////////////////////////////////////
// Node Manipulation, add, delete
    //////////////////////////////////////////////////////////////////////////
    public boolean addLinkedList() {
        MDMARequest mdmaRequest = null;
        List<DMAFlow> flows;
        // With no free flow, nothing is added and false is returned, leaving both the service and
        // the tree unchanged.
        flows = mdma.getFreeFlows(controllerName);
        if(flows.isEmpty()) {
            return false;
        }
        String channelName = flows.get(0).getFlowName();

        // create a request
        List<String> mdmaRequestNames = mdma.getMDMAControllerRequests(controllerName);
        // The controller's first request name is the default for every new request. This step
        // expects the list to hold at least one name; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        String recallRequestName = mdmaRequestNames.get(0);
        mdmaRequest = (MDMARequest) mdma.addRequest(channelName, recallRequestName);

        MDMARequestSet requestSet = mdma.getMDMARequestSet(channelName);

        LinkedListNode linkListNode = new LinkedListNode(channelName, new LinkedListForNode(requestSet));
        ((DefaultTreeModel)this.treeModel).insertNodeInto(linkListNode, rootNode, rootNode.getChildCount());
        
        // Each request in the set gets a child node, and the selection moves to each one in turn,
        // so the last request ends up selected.
        for(MDMARequest dmaRqst:requestSet.getRequests()) {
        	LinkedListRequestNode requestNode = new LinkedListRequestNode(dmaRqst);
    		((DefaultTreeModel)this.treeModel).insertNodeInto(requestNode, 
    				linkListNode, linkListNode.getChildCount());
    		this.scrollPathToVisible(new TreePath(requestNode.getPath()));
    		TreeNode[] nodes = ((DefaultTreeModel)this.getModel()).getPathToRoot(requestNode);
    		TreePath tpath = new TreePath(nodes);
    		this.setSelectionPath(tpath); 
        }
        
    	this.updateUI();
    	this.repaint();

        return true;
    }

    public void addLinkedListRequest() {
        MDMARequest mdmaRequest = null;
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();
        LinkedListNode listNode = null;
        
        // If a request is selected, its parent list takes the new request. With the root or
        // nothing selected, listNode stays null and nothing happens.
        if(node instanceof LinkedListNode) {
        	listNode = (LinkedListNode)node;
        } else if (node instanceof LinkedListRequestNode) {
        	listNode = (LinkedListNode) node.getParent();
        }
        
        if(listNode!=null) {
            // select mdma request
            List<String> mdmaRequestNames = mdma.getMDMAControllerRequests(controllerName);
            String channelName = listNode.getChannel();
            String recallRequestName = mdmaRequestNames.get(0);
            mdmaRequest = (MDMARequest) mdma.addRequest(channelName, recallRequestName);
    	    // The new node goes at the end of the list, the same end where a freshly added request
    	    // is expected to sit in the set.
    	    LinkedListRequestNode requestNode = new LinkedListRequestNode(mdmaRequest);
    		((DefaultTreeModel)this.treeModel).insertNodeInto(requestNode, 
    				listNode, listNode.getChildCount());
    		this.scrollPathToVisible(new TreePath(requestNode.getPath()));
    		TreeNode[] nodes = ((DefaultTreeModel)this.getModel()).getPathToRoot(requestNode);
    		TreePath tpath = new TreePath(nodes);
    		this.setSelectionPath(tpath);    		
        	this.updateUI();
        	this.repaint();
        }
    }

    private void refresh() {
    	DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();
    }


    private void updateTree() {
        TreePath rebuiltSelectionPath = null;
        for (MDMARequestSet mdmaRequestSet : mdma.getMdmaControllerRequestSets(controllerName)) {
            // Only sets for the "MDMA" peripheral that hold at least one request become lists, so
            // a set emptied by removeNode drops out of the tree on the next rebuild.
            if (mdmaRequestSet.getPeripheral().equals("MDMA") && !mdmaRequestSet.getRequests().isEmpty()) {
                LinkedListNode linkListNode = new LinkedListNode(mdmaRequestSet.getFlowName(), new LinkedListForNode(mdmaRequestSet));
                ((DefaultTreeModel)this.treeModel).insertNodeInto(linkListNode, rootNode, rootNode.getChildCount());
                // If several nodes match, the last one found wins; rebuiltSelectionPath stays null
                // when the saved node no longer exists.
                if (isSavedNode(mdmaRequestSet)) rebuiltSelectionPath = new TreePath(linkListNode.getPath());
                
                for(MDMARequest req: mdmaRequestSet.getRequests()) {
                	LinkedListRequestNode requestNode = new LinkedListRequestNode(req);
            		((DefaultTreeModel)this.treeModel).insertNodeInto(requestNode, 
            				linkListNode, linkListNode.getChildCount());
            		if (isSavedNode(req)) rebuiltSelectionPath = new TreePath(requestNode.getPath());
                }
            	
            }
        }
        
        // A path saved by removeNode is selected once, as the rebuilt node of the same list or
        // request, and then cleared.
        if(newTreeSelectionPath != null) {	
            this.setSelectionPath(rebuiltSelectionPath);
            newTreeSelectionPath = null;
        }
    }

    // Whether the node of the path saved by removeNode stands for that request set or request.
    private boolean isSavedNode(Object setOrRequest) {
        // The comparison uses object identity, so a rebuilt node matches only when the service
        // returns the same set or request object the old node held.
        Object saved = newTreeSelectionPath == null ? null : ((DefaultMutableTreeNode) newTreeSelectionPath.getLastPathComponent()).getUserObject();
        return (saved instanceof LinkedListForNode && ((LinkedListForNode) saved).mdmaRequestSet == setOrRequest)
                || (saved instanceof LinkedListRequestNode.RequestForNode && ((LinkedListRequestNode.RequestForNode) saved).mdmaRequest == setOrRequest);
    }

    public void removeNode() {
    	final DefaultMutableTreeNode selectedNode =  (DefaultMutableTreeNode)this.getLastSelectedPathComponent();
		if(selectedNode == null)
			return;
		
		// Any pending path from an earlier removal is cleared first, so a stale node is never
		// selected.
		newTreeSelectionPath = null;
		Object userObject = selectedNode.getUserObject();
		
		// Deleting a list sets the next selection to its previous sibling, else its next sibling.
		// Example: with lists A, B, C, deleting B selects A once the tree is rebuilt. If there is
		// no sibling, no path is saved and nothing is reselected.
		if (userObject instanceof LinkedListForNode) {
            DefaultMutableTreeNode previousSibling = selectedNode.getPreviousSibling();
            if (previousSibling != null) {
                TreeNode[] treeNode = ((DefaultTreeModel)this.getModel()).getPathToRoot(previousSibling);
                newTreeSelectionPath = new TreePath(treeNode);
                rowTobeSelected = this.getRowForPath(newTreeSelectionPath);
            }
            else {
                DefaultMutableTreeNode nextSibling = selectedNode.getNextSibling();
                if (nextSibling != null) {
                    TreeNode[] treeNode = ((DefaultTreeModel)this.getModel()).getPathToRoot(nextSibling);
                    newTreeSelectionPath = new TreePath(treeNode);
                    rowTobeSelected = this.getRowForPath(newTreeSelectionPath);
                } else {
                    rowTobeSelected = -1;
                }
            }
    	    MDMARequestSet mdmaRequestSet = (((LinkedListForNode) userObject).mdmaRequestSet);
            // copy so the set can be modified while iterating
            List<MDMARequest> mdmaRequests = new ArrayList<>(mdmaRequestSet.getRequests());
	        MxSystem.getMxSystem().refreshing(true);
	        for (MDMARequest mdmareq :mdmaRequests) {
	        	mdmaRequestSet.deleteRequest(mdmareq);
	        }
	        // The flow update runs after all the requests are gone; both steps sit inside the
	        // refreshing(true) and refreshing(false) pair.
	        mdmaRequestSet.updateFlow(mdmaRequestSet.getFlow());	
	        MxSystem.getMxSystem().refreshing(false);		
		}
		else if (userObject instanceof LinkedListRequestNode.RequestForNode) {
			MDMARequest mdmaReq = (((LinkedListRequestNode.RequestForNode) userObject).mdmaRequest);
			// The previous request is selected next, else the next one, else the list.
			TreeNode neighbour = selectedNode.getPreviousSibling() != null ? selectedNode.getPreviousSibling()
					: selectedNode.getNextSibling() != null ? selectedNode.getNextSibling() : selectedNode.getParent();
			// Example: removing the only request of a list saves the path of the list itself. That
			// list is now empty and is not rebuilt, so isSavedNode finds no match.
			newTreeSelectionPath = new TreePath(((DefaultTreeModel)this.getModel()).getPathToRoot(neighbour));
	        MxSystem.getMxSystem().refreshing(true);
            MDMARequestSet reqSet =mdma.getMDMARequestSet(mdmaReq);
            reqSet.deleteRequest(mdmaReq);
	        MxSystem.getMxSystem().refreshing(false);
		}
		// This runs for both kinds of node; if the root were selected, neither branch matches and
		// only the rebuild happens.
		update();
    }

    /**
     * Moves the selected request one place up or down within its list; returns the warning to
     * show when it can't be moved, else null.
     */
    String moveRequest(boolean up) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();
        String direction = up ? "up" : "down";
        if (node == null) {
            return "Please select the transfer to move " + direction + " first!";
        }
        if (!(node instanceof LinkedListRequestNode)) {
            return "Lists can't be moved. Please select the transfer to move " + direction + " first!";
        }
        DefaultMutableTreeNode listNode = (DefaultMutableTreeNode) node.getParent();
        int index = listNode.getIndex(node);
        // Example: with three requests, moving down from index 2 (child count minus 1) or up from
        // index 0 is refused with a warning, and nothing changes.
        if (index == (up ? 0 : listNode.getChildCount() - 1)) {
            return "Can't move " + direction + " the " + (up ? "first" : "last") + " list transfer!";
        }
        MDMARequest mdmaRequest = ((LinkedListRequestNode.RequestForNode) node.getUserObject()).mdmaRequest;
        // The service order changes first, and the tree is then patched by hand instead of
        // rebuilt, so these two steps must always move in the same direction.
        if (up) {
            mdma.getMDMARequestSet(mdmaRequest).moveUp(mdmaRequest);
        } else {
            mdma.getMDMARequestSet(mdmaRequest).moveDown(mdmaRequest);
        }
        ((DefaultTreeModel)this.treeModel).removeNodeFromParent(node);
        ((DefaultTreeModel)this.treeModel).insertNodeInto(node, listNode, up ? index - 1 : index + 1);
        // Removing the node cleared the selection; it is selected again so that repeated clicks
        // keep moving the same request.
        this.setSelectionPath(new TreePath(node.getPath()));
        return null;
    }
}
