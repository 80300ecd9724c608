/*
 * Hosts the linked-list editor: a top panel whose tree is shared with a bottom panel that edits
 * the selected node, both inside one scroll pane. apply and ok first copy every field of the
 * visible bottom panel into the requests and then hand over to the tree. cancel hands over to the
 * tree and clears the main frame's modified flag only when that flag was not already set at
 * construction.
 */
package com.st.microxplorer.plugins.ip.fakelinkedlist;

import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mcu.MDMAService;
import com.st.microxplorer.stobjects.STScrollPane;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

public class LinkedListPanel extends JPanel {
    
    private LinkedListTree treeTable;
    private LinkedListBottomPanel bottomPanel;
    private final Window parent;
    private final MDMAService mdmaService;
    private final String panelId;
    private final boolean initiallyModified;
    
    public LinkedListPanel(Window parent, MDMAService mdmaService, String panelId) {
        this.parent=parent;
        this.mdmaService=mdmaService;
        this.panelId=panelId;
        
        JPanel globalPanel= new JPanel(new BorderLayout()); 
        LinkedListTopPanel topPanel = new LinkedListTopPanel( mdmaService, panelId);
        treeTable=topPanel.treeTable;
        setLayout(new BorderLayout());            
        globalPanel.add(topPanel,BorderLayout.CENTER);        
        
        bottomPanel = new LinkedListBottomPanel(treeTable, mdmaService);
        // The bottom panel registers as a listener for the tree's property changes.
        treeTable.addPropertyChangeListener(bottomPanel);
        
        globalPanel.add(bottomPanel,BorderLayout.SOUTH);
        STScrollPane jScrollPane = new STScrollPane(globalPanel);
        jScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        jScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        this.add(jScrollPane);

        // Captured once at construction; cancel uses it to leave the flag set if the project was
        // already modified before this panel opened.
        initiallyModified=MicroXplorer.getIMainFrame().getMainPanel().isModified();
        setVisible(true);
    }
      
    public void cancel() {
         treeTable.cancel();
         if(!initiallyModified) MicroXplorer.getIMainFrame().getMainPanel().resetModified();
    }

    public void apply() {
        // Fields are written before the tree applies, so text typed without pressing Enter is
        // included.
        bottomPanel.setValues();
        treeTable.apply();
    }

    public void ok() {
        bottomPanel.setValues();
        treeTable.ok();
    }
    
    public void update() {
        treeTable.update();
    }
    
    public void restoreDefault() {}
}
