/*
 * Wraps an MDMA request editor in a scroll pane: a top panel with the request table and buttons,
 * plus, for non-splittable services, a bottom panel that listens to the table's property changes.
 * Dialog actions (cancel, apply, ok, update, restore) are forwarded to the table and the bottom
 * panel. Once placed inside a tabbed pane, the panel refreshes itself whenever the tab selection
 * changes while it is visible.
 */
package com.st.microxplorer.plugins.ip.mdma;

import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mcu.MDMAService;
import com.st.microxplorer.stobjects.STScrollPane;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MdmaIpPanel extends JPanel implements AncestorListener, ChangeListener
{

    /**
     * Main panel's modified flag at construction; cancel clears the flag only if it was clear
     * then, so changes made before this panel opened stay marked.
     */
    boolean initiallyModified;
    MdmaTable requestTable;
    MdmaBottomPanel bottomPanel;
    private String panelId;

    /**
     * Constructor
     *
     * @param ipInstanceName : "DMA_1", "DMA" or "LTDC" or "MDMA_1" etc
     */
    public MdmaIpPanel(MDMAService mdmaService, String ipInstanceName, String panelId)
    {
        // The controller name defaults to the service's own name.
        this(mdmaService, ipInstanceName, panelId, mdmaService.getName());
    }

    /**
     *
     * @param mdmaService
     * @param ipInstanceName : LTDC or MDMA_1 or DMA request instance name.
     * @param panelId : MdmaIpPanel id.
     * @param controllerName : DMA_1, DMA, MDMA_1.
     */
    public MdmaIpPanel(MDMAService mdmaService, String ipInstanceName, String panelId, String controllerName)
    {
        this.panelId = panelId;

        setLayout(new BorderLayout());
        MdmaIpTopPanel topPanel = new MdmaIpTopPanel(mdmaService, ipInstanceName, controllerName);
        // Keeps the top panel's table so dialog actions can reach it directly.
        requestTable = topPanel.requestTable;

        JPanel globalPanel = new JPanel(new BorderLayout());
        globalPanel.add(topPanel, BorderLayout.CENTER);
        if (!mdmaService.isSplittable()) // add mDMA information for non splittable services
        {
            bottomPanel = new MdmaBottomPanel(topPanel.requestTable, mdmaService);
            // The bottom panel receives every property-change event the table fires.
            requestTable.addPropertyChangeListener(bottomPanel);

            globalPanel.add(bottomPanel, BorderLayout.SOUTH);
        }
        STScrollPane jScrollPane = new STScrollPane(globalPanel);
        jScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        jScrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

        super.add(jScrollPane);
        setVisible(true);

        initiallyModified = MicroXplorer.getIMainFrame().getMainPanel().isModified();

        addAncestorListener(this);

    }

    public void cancel()
    {
        requestTable.cancel();
        if (!initiallyModified)
        {
            MicroXplorer.getIMainFrame().getMainPanel().resetModified();
        }
    }

    public void apply()
    {
        // The bottom panel exists only for non-splittable services, hence the null checks here and
        // in update; its values are written before the table applies its own.
        if (bottomPanel != null)
        {
            bottomPanel.setValues();
        }
        requestTable.apply();
    }

    public void ok()
    {
        apply();
    }

    public void update()
    {
        requestTable.update();
        if (bottomPanel != null)
        {
            bottomPanel.refresh();
        }
    }

    public void restoreDefault()
    {
        requestTable.restoreDefault();
    }

    protected String getPanelId()
    {
        return (panelId);
    }

    @Override
    public void ancestorAdded(AncestorEvent event)
    {
        // Add listener to the parent container to detect change of tab and update the UI.
        Container c = getParent();

        if (c instanceof JTabbedPane)
        {
            // The listener is removed once a tabbed-pane parent is found, so the change listener
            // is added only once; until then each ancestor event tries again.
            removeAncestorListener(this);
            ((JTabbedPane) c).addChangeListener(this);
            // Refreshes at once, without waiting for a tab change.
            update();
        }
    }

    @Override
    public void ancestorRemoved(AncestorEvent event)
    {
    }

    @Override
    public void ancestorMoved(AncestorEvent event)
    {
    }

    @Override
    public void stateChanged(ChangeEvent e)
    {
        // Request update only if the panel is displaying
        if (isShowing())
        {
            // Tab changes reach every panel registered on the pane, and isShowing limits the
            // refresh to the panel now visible.
            update();
        }
    }
}
