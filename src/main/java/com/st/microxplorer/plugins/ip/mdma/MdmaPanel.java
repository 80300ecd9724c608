package com.st.microxplorer.plugins.ip.mdma;

import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mcu.MDMAService;
import com.st.microxplorer.stobjects.STScrollPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;

@SuppressWarnings("serial")
/**
 * A MDMAPanel show a trigger table and a bottom panel.
 *
 */
public class MdmaPanel extends JPanel implements ActionListener {

    private final Window parent;
    private final Mdma mdma;
    MDMAService mdmaService;
    /**
     * Main panel modified flag captured when the panel opens, so cancel() can put it back to that
     * state.
     */
    boolean initiallyModified;

    private JButton jButtonApply;
    private JButton jButtonOk;
    private JButton jButtonCancel;
    private MdmaTreeTable treeTable;
    private MdmaBottomPanel bottomPanel;

    private String panelId;

    /**
     * Create a MDMA configuration panel that show a trigger table and a
     * bottom panel
     *
     * @param parent dialog that contain that panel
     * @param mdma the MDMA ip object that this panel can configure
     * @param mdmaService the MDMA MCU service object that expose the MDMA status and configuration
     * @param panelId name of the panel
     */
    public MdmaPanel(Window parent, Mdma mdma, MDMAService mdmaService, String panelId) {
        this.parent = parent;
        this.mdma = mdma;
        this.mdmaService = mdmaService;
        this.panelId = panelId;

        
        JPanel globalPanel = new JPanel(new BorderLayout());

        
        MdmaTopPanel topPanel = new MdmaTopPanel(mdmaService,panelId);
        // The bottom panel and this panel both act on the top panel's tree table, so edits in
        // either go to the same table.
        treeTable = topPanel.treeTable;

        this.setLayout(new BorderLayout());

        globalPanel.add(topPanel, BorderLayout.CENTER);
        bottomPanel = new MdmaBottomPanel(treeTable, mdmaService);
        // Lets the bottom panel react to property changes fired by the tree table.
        treeTable.addPropertyChangeListener(bottomPanel);

        // Sized during construction, before any layout; a component that has not been laid out
        // reports zero width and height.
        topPanel.setPreferredSize(new Dimension(this.getWidth(), this.getHeight() - bottomPanel.getHeight()));
        
        globalPanel.add(bottomPanel,BorderLayout.SOUTH);

        STScrollPane jScrollPane = new STScrollPane(globalPanel);
        jScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Only horizontal scrolling is offered; vertical overflow is left to the tree table inside
        // the top panel.
        jScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        
        this.add(jScrollPane);


        // Read after the child panels are built but before the user can edit, so it reflects only
        // changes made before this panel.
        initiallyModified = MicroXplorer.getIMainFrame().getMainPanel().isModified();

        this.setVisible(true);

        // Refreshed last, once the bottom panel is wired to the tree table, so it shows the
        // table's current values.
        bottomPanel.refresh();

    }

    /**
     * abort and revert all un-applied changes
     */
    public void cancel() {
        treeTable.cancel();
        // The modified flag is cleared only if nothing was modified before the panel opened;
        // earlier unsaved changes stay marked.
        if( !initiallyModified) {
        	MicroXplorer.getIMainFrame().getMainPanel().resetModified();
        }
    }

    /**
     * apply the current changes to the board
     */
    public void apply() {
        // Bottom panel values are pushed before the tree table applies, so the apply includes
        // them.
        bottomPanel.setValues();
        treeTable.apply();

    }
    
    /**
     * apply the current changes to the board
     */
    public void ok() {
    	bottomPanel.setValues();
    	treeTable.ok();
    	
    }
    
    /**
     * force a gui update
     */
    public void update() {
    	treeTable.update();
    }
    
    public void restoreDefault() {

    }


	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(jButtonCancel)) {
			cancel();
		} else if (e.getSource().equals(jButtonApply)) {
			apply();
		} else if (e.getSource().equals(jButtonOk)) {
			ok();
		}
		// Apply keeps the dialog open; Cancel and Ok close it.
		if(!e.getSource().equals(jButtonApply)) {
			parent.dispose();
		}
		// Diagrams are refreshed after every button, including Apply.
		mdma.updateAllDiagram();
	}

	protected String getPanelId() {
		return panelId;
	}


}
