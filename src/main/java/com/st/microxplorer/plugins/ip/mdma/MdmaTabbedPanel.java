/*
 * Hosts the MDMA configuration panels as tabs above a shared Apply, Ok and Cancel row, and
 * forwards each button press to every tab that is an MdmaPanel or MdmaIpPanel. Tabs added through
 * addTab notify this panel through the "EventGuiTabStatusChanged" property, and each notice
 * recomputes every tab icon from MDMAService.configurationError for that tab's panel id. Ok and
 * Cancel also store the selected tab index in tool preferences, stop listening to every tab and
 * dispose the parent window, while Apply keeps the window open. restoreSelectedTab reads that
 * index back and only then registers the tab change listener, which refreshes the newly shown
 * panel and stores the index again.
 */
package com.st.microxplorer.plugins.ip.mdma;

import com.st.components.swing.ToolPreferences;
import com.st.microxplorer.customgui.IconsList;
import com.st.microxplorer.customgui.STGuiConst;
import com.st.microxplorer.mcu.MDMAService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A {@link MdmaTabbedPanel} group together all the MDMA panels and ensure that each of them is synchronized with the board. 
 */
@SuppressWarnings("serial")
public class MdmaTabbedPanel extends JPanel implements ActionListener, ChangeListener, PropertyChangeListener {

	static final Logger log = LogManager.getLogger(MdmaTabbedPanel.class.getName());  

    private Window parent;
	private Mdma mdma;
    private MDMAService mdmaService;
    private JButton jButtonApply;
    private JButton jButtonCancel;
    private JButton jButtonOk;
    private JPanel jButtonPanel;
    private JTabbedPane jMdmaTabbedPane;

    public MdmaTabbedPanel(Window parent, Mdma mdma) {

        this.parent = parent;
        this.mdma = mdma;
        // The IP object is cast through Object to MDMAService; updateTabIcons checks the same
        // object with instanceof and returns early when it does not pass.
        this.mdmaService = (MDMAService) (Object) mdma.getIP();
        // The buttons are created in initComponents, so it must run before the listeners below are
        // attached.
        initComponents();
        jButtonOk.addActionListener(this);
        jButtonCancel.addActionListener(this);
        jButtonApply.addActionListener(this);
    }

    /**
     * add a new panel to the tabbed frame
     * @param name : panel name
     * @param contents : panel to add
     */
    public void addTab(String name, JPanel contents) {
        jMdmaTabbedPane.add(name, contents);
        // Listening to the content lets its "EventGuiTabStatusChanged" event refresh the tab
        // icons.
        contents.addPropertyChangeListener(this);
        // Icons are recomputed for all tabs, not only the one just added.
        updateTabIcons();
    }


    /**
     * A tab whose panel id reports a configuration error gets the ConfigIssue icon, otherwise
     * ConfigOK, both at a scaled 16-pixel size; tabs of any other component type keep their
     * current icon.
     */
    private void updateTabIcons() {
        if (!((Object) mdma.getIP() instanceof MDMAService)) {
            return;
        }

		for (int i = 0; i < jMdmaTabbedPane.getTabCount(); i++) 
		 {
			Component panel = jMdmaTabbedPane.getComponentAt(i);
			if (panel instanceof MdmaPanel) {
			    MdmaPanel mdmaPanel = (MdmaPanel) panel;
				if (mdmaService.configurationError(mdmaPanel.getPanelId()))  {
		    		jMdmaTabbedPane.setIconAt(i,
		    				IconsList.ConfigIssue.getIcon(STGuiConst.resizeInt(16.0)));
		    	}    
			    else {
						jMdmaTabbedPane.setIconAt(i, IconsList.ConfigOK.getIcon(STGuiConst.resizeInt(16.0)));
					}
			}	
		
			
			if (panel instanceof MdmaIpPanel) {
				MdmaIpPanel mdmaIpPanel = (MdmaIpPanel) panel;
				if (mdmaService.configurationError(mdmaIpPanel.getPanelId()))  {
					jMdmaTabbedPane.setIconAt(i,
		    				IconsList.ConfigIssue.getIcon(STGuiConst.resizeInt(16.0)));
		    	}    
			    else {
						jMdmaTabbedPane.setIconAt(i, IconsList.ConfigOK.getIcon(STGuiConst.resizeInt(16.0)));
					}
			}
		}
    }



    /**
     * Puts the tabs in the center and the button row at the bottom, laid out on one GridBag row: a
     * filler, Apply, Ok, Cancel and a 5-pixel strut in columns 0 to 4.
     */
    private void initComponents() {
    	final int hGap = 6;
        final int vGap = 20;
        jMdmaTabbedPane = new JTabbedPane();
        jButtonPanel = new JPanel();
        jButtonOk = new JButton();
        jButtonCancel = new JButton();
        jButtonApply = new JButton();

        this.setLayout(new BorderLayout());

        this.add(jMdmaTabbedPane, BorderLayout.CENTER);
        this.add(jButtonPanel, BorderLayout.SOUTH);

        jButtonOk.setText("Ok");
        jButtonCancel.setText("Cancel");
        jButtonApply.setText("Apply");

        // Ok and Apply copy Cancel's preferred size, so the three buttons share one width.
        jButtonOk.setPreferredSize(jButtonCancel.getPreferredSize());
        jButtonApply.setPreferredSize(jButtonCancel.getPreferredSize());

        jButtonPanel.setLayout(new GridBagLayout());

    	Component filler = Box.createRigidArea(new Dimension(1, 1));
		GridBagConstraints layoutParameter = new GridBagConstraints();
		layoutParameter.gridx = 0;
		layoutParameter.gridy = 0;
		layoutParameter.gridwidth = 1;
		layoutParameter.gridheight = 1;
		// Only the filler in column 0 takes spare width, which pushes the buttons to the right
		// edge.
		layoutParameter.weightx = 1.0d;
		layoutParameter.weighty = 0.0d;
		layoutParameter.fill = GridBagConstraints.NONE;
		layoutParameter.anchor = GridBagConstraints.CENTER;
		// Each cell gets half of each gap: 10 pixels above and below and 3 on each side, so
		// neighbouring buttons end up 6 pixels apart.
		layoutParameter.insets = new Insets(vGap / 2, hGap / 2, vGap / 2, hGap / 2);
		jButtonPanel.add(filler, layoutParameter);
       
        layoutParameter.gridx = 1;
        // The one constraints object is reused; from here only gridx changes, and weight 0 keeps
        // each button at its preferred width.
        layoutParameter.weightx = 0.0d;
        jButtonPanel.add(jButtonApply, layoutParameter);
        
        layoutParameter.gridx = 2;
        jButtonPanel.add(jButtonOk, layoutParameter);
        
        layoutParameter.gridx = 3;
        jButtonPanel.add(jButtonCancel, layoutParameter);
        
        layoutParameter.gridx = 4;
        jButtonPanel.add(javax.swing.Box.createHorizontalStrut(5), layoutParameter);

    }

    /**
     * Replaces the window that Ok and Cancel dispose.
     */
    public void setParent(Window parent) {
        this.parent = parent;
    }

    /*
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        // The press is sent to every tab, so Apply, Ok or Cancel acts on all panels, not just the
        // visible one.
        for (int i = 0; i < jMdmaTabbedPane.getTabCount(); i++) {

        	 Component panel = jMdmaTabbedPane.getComponentAt(i);
             if (panel instanceof MdmaPanel) {

            	 
                 if (e.getSource().equals(jButtonCancel)) {
                	 ((MdmaPanel) panel).cancel();
                 } else if (e.getSource().equals(jButtonApply)) {
                	 ((MdmaPanel) panel).apply();        
                 } else if (e.getSource().equals(jButtonOk)) {
                	 ((MdmaPanel) panel).ok(); 
               
                 }
             }	
             
             if (panel instanceof MdmaIpPanel) {
              
             	if (e.getSource().equals(jButtonCancel)) {
             		((MdmaIpPanel) panel).cancel();
             	} else if (e.getSource().equals(jButtonApply)) {
             		((MdmaIpPanel) panel).apply();        
             	} else if (e.getSource().equals(jButtonOk)) {
             		((MdmaIpPanel) panel).ok(); 
            
             	}
             }	
        }

        // Ok and Cancel first store the selected tab, then stop listening to each tab so later
        // property events no longer reach this panel, and finally close the window.
        if (!e.getSource().equals(jButtonApply)) {
            saveSelectedTab();
          
            
            for (int i = 0; i < jMdmaTabbedPane.getTabCount(); i++) {
				Component panel = jMdmaTabbedPane.getComponentAt(i);
				panel.removePropertyChangeListener(this);

			}

            parent.dispose();
        }
        // Diagrams are refreshed after every button, Apply included.
        mdma.updateAllDiagram();
      
    }

    /**
     * Commits every MdmaPanel and MdmaIpPanel by calling its ok, without closing the window.
     */
    protected void clear() {

        Component[] comp = jMdmaTabbedPane.getComponents();
        for (Component key : comp) {
            if (key instanceof MdmaPanel) {
            	((MdmaPanel) key).ok();
            }
            if (key instanceof MdmaIpPanel) {
            	((MdmaIpPanel) key).ok();
            }
        }
    }

    private void saveSelectedTab() {
        ToolPreferences prefs = ToolPreferences.getPreferencesAccessor();
        // The key holds the service name, so each MDMA service remembers its own tab; the index is
        // stored as a decimal string, and is -1 when no tab is selected.
        prefs.writeString(
                "stm_microxplorer." + mdmaService.getName() + " TabSelectedIndex",
                "" + jMdmaTabbedPane.getSelectedIndex());

    }

    /**
     * Restore the selected tab for the given mdma configuration
     */
    protected void restoreSelectedTab() {
        ToolPreferences prefs = ToolPreferences.getPreferencesAccessor();
        try {
            // With no stored value, readString returns the null default and parseInt throws, which
            // leads to the catch below.
            int tabIndex =
                    Integer.parseInt(
                            prefs.readString("stm_microxplorer." + mdmaService.getName()
                                    + " TabSelectedIndex", null));
            // A stored -1 selects the first tab; a stored "2" selects the third; an index past the
            // last tab throws and is handled by the catch.
            if (tabIndex == -1) {
                jMdmaTabbedPane.setSelectedIndex(0);
            } else {
                jMdmaTabbedPane.setSelectedIndex(tabIndex);
            }

            // Removing before adding keeps a single registration when this runs more than once;
            // adding after the selection stops the restore itself from firing stateChanged.
            jMdmaTabbedPane.removeChangeListener(this);
            jMdmaTabbedPane.addChangeListener(this);

        } catch (Exception e) {
            log.info("Cannot restore the selected Tab for "
                    + mdmaService.getName());
            // Tab tracking is still switched on when the stored index cannot be used.
            jMdmaTabbedPane.removeChangeListener(this);
            jMdmaTabbedPane.addChangeListener(this);
        }
    }

	@Override
	public void stateChanged(ChangeEvent e) {
		
		// The newly selected panel is refreshed before its index is saved, so the preference
		// follows every tab switch.
		if(jMdmaTabbedPane.getSelectedComponent()instanceof MdmaPanel)
		{
			((MdmaPanel) jMdmaTabbedPane.getSelectedComponent()).update();
		}
		
		if(jMdmaTabbedPane.getSelectedComponent()instanceof MdmaIpPanel)
		{
			((MdmaIpPanel) jMdmaTabbedPane.getSelectedComponent()).update();
		}
		
		saveSelectedTab();

	}

    /**
     * Update the minimum size allowed for the dialog to ensure that the given panel is visible
     * @param contents content that we want to show in the dialog
     */
    private void updateMinimumSize(JPanel contents) {
        // The minimum size only grows: a current 400x300 and a content minimum of 500x250 give
        // 500x300.
        Dimension cur = this.getMinimumSize();
        Dimension panel = contents.getMinimumSize();
        this.setMinimumSize(new Dimension( Math.max(cur.width,panel.width),
                Math.max(cur.height,panel.height)));
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Any other property name is ignored.
        if(evt.getPropertyName().equals("EventGuiTabStatusChanged")) {
            updateTabIcons();
        }

    }
}
