/*
 * Lays out the linked-list tree above one row of buttons and sends each button press to the tree.
 * Add List, Add Request and Delete share actionPerformed, which tells them apart by action
 * command. The two move buttons have their own listeners; these call moveRequest and show any text
 * it returns as a warning dialog. The panel also listens to the tree's selection, so valueChanged
 * enables Add Request and Delete according to the kind of node selected.
 */
package com.st.microxplorer.plugins.ip.fakelinkedlist;

import com.st.microxplorer.customgui.IconsList;
import com.st.microxplorer.mcu.MDMAService;
import com.st.microxplorer.plugins.ip.mdma.MdmaTopPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Top panel holding the linked list tree and its editing buttons
 *
 */
@SuppressWarnings({"unchecked","rawtypes"})
class LinkedListTopPanel extends JPanel implements ActionListener,PropertyChangeListener,TreeSelectionListener {

    private final MDMAService mdmaService;
    private final JButton jButtonAddChannel;
    private final JButton jButtonAddRequest;
    private final JButton jButtonDelete;
    // Tree that both receives the edit commands and, through its selection events, decides which
    // buttons are enabled.
    protected LinkedListTree treeTable;
    private JButton jButtonDown;
    private JButton jButtonUp;

    // Helper class measures
    private final int hGap = 10;
    // These gaps serve as both the BorderLayout spacing and the strut widths, so changing hGap
    // moves the buttons as well as the panels.
    private final int vGap = 10;

    LinkedListTopPanel(MDMAService mdmaService, String controllerName) {
        super();
        this.mdmaService = mdmaService;
        // The button text is also its default action command, and actionPerformed compares against
        // that exact string, so a new label here needs the same change there.
        jButtonAddChannel = new JButton("Add List");
        jButtonAddChannel.setEnabled(true);
        jButtonAddChannel.addActionListener(this);

        jButtonAddRequest = new JButton("Add Request");
        // Add Request and Delete start disabled because no node is selected yet; valueChanged
        // enables them once a list or request is picked.
        jButtonAddRequest.setEnabled(false);

        jButtonAddRequest.addActionListener(this);
        jButtonDelete = new JButton("Delete");
        jButtonDelete.setEnabled(false);
        jButtonDelete.addActionListener(this);

        this.setLayout(new BorderLayout(hGap,vGap));
        JPanel topPanel = new JPanel(new BorderLayout(hGap,vGap));
        add(topPanel);
        treeTable = new LinkedListTree(mdmaService, controllerName);
        treeTable.addPropertyChangeListener(this);
        // Without this listener the button states would never follow the selection.
        treeTable.addTreeSelectionListener(this);
        topPanel.add(treeTable, BorderLayout.CENTER);
        
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        jButtonDown = new javax.swing.JButton();
        jButtonUp = new javax.swing.JButton();
        jButtonDown.setIcon(IconsList.MoveDown.getIcon(16, 16));
        jButtonDown.setToolTipText("Move down");
        // Buttons for menu
        jButtonDown.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonDownActionPerformed(evt);
            }
        });
        jButtonUp.setIcon(IconsList.MoveUp.getIcon(16, 16));
        jButtonUp.setToolTipText("Move up");
        jButtonUp.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonUpActionPerformed(evt);
            }
        });

        Insets zero_insets = new Insets(0, 0, 0, 0);

        Component buttonFiller = Box.createRigidArea(new Dimension(1, 1));
        Component horizontalStrut1 = Box.createHorizontalStrut(hGap);
        Component horizontalStrut2 = Box.createHorizontalStrut(hGap);
        Component horizontalStrut3 = Box.createHorizontalStrut(hGap);
        // With hGap at 10 this strut is 40 pixels wide, which sets the move buttons apart from the
        // edit buttons.
        Component horizontalStrut4 = Box.createHorizontalStrut(hGap*4);
        Component horizontalStrut5 = Box.createHorizontalStrut(hGap);

        try {
            // All components share grid row 0 and fill columns 0 to 10, alternating struts and
            // buttons from left to right.
            MdmaTopPanel.addComponent(buttonPanel, horizontalStrut1, 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);
            MdmaTopPanel.addComponent(buttonPanel, jButtonAddChannel, 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);
            MdmaTopPanel.addComponent(buttonPanel, horizontalStrut2, 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);
            MdmaTopPanel.addComponent(buttonPanel, jButtonAddRequest, 3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);
            MdmaTopPanel.addComponent(buttonPanel, horizontalStrut3, 4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);
            MdmaTopPanel.addComponent(buttonPanel, jButtonDelete, 5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);
            MdmaTopPanel.addComponent(buttonPanel, horizontalStrut4, 6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);
            MdmaTopPanel.addComponent(buttonPanel, jButtonDown, 7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);
            MdmaTopPanel.addComponent(buttonPanel, horizontalStrut5, 8, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);
            MdmaTopPanel.addComponent(buttonPanel, jButtonUp, 9, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);
            // The filler is the only cell with horizontal weight (1.0), so it takes any extra
            // width and the buttons stay packed at the left.
            MdmaTopPanel.addComponent(buttonPanel, buttonFiller, 10, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);
        } catch (Exception e) {
                e.printStackTrace();
        }

        // Delete is given Add List's preferred size, so the two buttons lay out with equal widths.
        jButtonDelete.setPreferredSize(jButtonAddChannel.getPreferredSize());

        topPanel.add(buttonPanel, BorderLayout.SOUTH);
        this.setVisible(true);

    }

//---------------- Action Performed ----------------//

    @Override
    public void actionPerformed(ActionEvent e) {

        // A command that matches none of the three strings is ignored.
        if(e.getActionCommand().equals("Add List")) {
            treeTable.addLinkedList();
        } else if (e.getActionCommand().equals("Add Request")) {
            treeTable.addLinkedListRequest();
        } else if (e.getActionCommand().equals("Delete")) {
            treeTable.removeNode();
        }
    }

    private void jButtonDownActionPerformed(java.awt.event.ActionEvent evt) {
        // false asks the tree to move the request down; a null result means it moved, and any
        // other text is the reason it could not.
        String textToDisplay = treeTable.moveRequest(false);
        if (textToDisplay != null) {
            JOptionPane.showMessageDialog(this, textToDisplay, "Interrupt Down warning", JOptionPane.WARNING_MESSAGE);
        }
    }

    private void jButtonUpActionPerformed(java.awt.event.ActionEvent evt) {
    String textToDisplay = null;
    String title = "Interrupt Up warning";

    textToDisplay = treeTable.moveRequest(true);
    if (textToDisplay != null) {
        JOptionPane.showMessageDialog(this, textToDisplay, title, JOptionPane.WARNING_MESSAGE);
    }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
        // The tree allows only single selection, so the last selected path component is the one
        // selected node, or null.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) treeTable.getLastSelectedPathComponent();
        
        // With no selection or with the root selected, neither command has a target, so both are
        // disabled.
        if(node!=null && !(node.isRoot())) {
        	Object nodeInfo = node.getUserObject();
        	if(nodeInfo instanceof LinkedListForNode) {
        		jButtonAddRequest.setEnabled(true);
        		jButtonDelete.setEnabled(true);
        	} else if (nodeInfo instanceof LinkedListRequestNode.RequestForNode) {
        		jButtonAddRequest.setEnabled(true);
        		jButtonDelete.setEnabled(true);
        	} else {
        		// Any other user object can still be deleted, but it cannot take a new request.
        		jButtonAddRequest.setEnabled(false);
        		jButtonDelete.setEnabled(true);
        	}
        } else {
        	jButtonAddRequest.setEnabled(false);
            jButtonDelete.setEnabled(false);
        }
	}
        
    }
