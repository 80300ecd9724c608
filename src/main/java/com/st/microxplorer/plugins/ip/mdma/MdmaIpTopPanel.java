/*
 * Lays out an MDMA request table with its header above it and an Add/Delete button row below. The
 * panel listens to the table's property-change events to enable or disable Delete according to the
 * selection, and its button handler turns clicks into addRow or deleteRows on the same table.
 * Delete starts disabled until the table reports a selection. The static addComponent helper
 * places one component in a GridBagLayout container with a full set of constraints.
 */
package com.st.microxplorer.plugins.ip.mdma;

import com.st.microxplorer.mcu.MDMAService;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

public class MdmaIpTopPanel extends JPanel implements ActionListener, PropertyChangeListener
{

    //MDMA Request Table
    protected MdmaTable requestTable;

    //gaps of the panel layouts
    private final int hGap = 10;
    /**
     * Both gaps are 10 pixels, used by both BorderLayouts; hGap is also the width of the strut
     * between the buttons.
     */
    private final int vGap = 10;

    JButton jButtonAdd;
    JButton jButtonDelete;
    MDMAService mdmaService;
    String ipName;

    //<editor-fold defaultstate="collapsed" desc="Constructor">
    /**
     *
     * @param mdmaService
     * @param ipName : for H7 contains LTDC or MPU or redirect ... ; for F/L4 contains DMA, DMA_1 or DMA_2
     * @param controllerName : for H7 : MDMA, MDMA_1, MDMA_2 ...; for F/L4 : DMA, DMA_1, DMA_2
     */
    public MdmaIpTopPanel(MDMAService mdmaService, String ipName, String controllerName)
    {
        this.mdmaService = mdmaService;
        this.ipName=ipName;
        requestTable = new MdmaTable(mdmaService, ipName, controllerName);

        requestTable.addPropertyChangeListener(this);

        setLayout(new BorderLayout(hGap, vGap));

        JPanel topPanel = new JPanel(new BorderLayout(hGap, vGap));
        add(topPanel);
        // The header is added by hand because the table is not inside a JScrollPane, which would
        // otherwise display it.
        topPanel.add(requestTable.getTableHeader(), BorderLayout.NORTH);
        topPanel.add(requestTable, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        jButtonAdd = new JButton("Add");
        jButtonAdd.setEnabled(true);
        jButtonAdd.addActionListener(this);

        jButtonDelete = new JButton("Delete");
        jButtonDelete.setEnabled(false);
        jButtonDelete.addActionListener(this);

        Insets zero_insets = new Insets(0, 0, 0, 0);
        Component buttonFiller = Box.createRigidArea(new Dimension(1, 1));
        Component horizontalStrut = Box.createHorizontalStrut(hGap);
        try
        {
            // Each call checks for a GridBagLayout, which buttonPanel has, so the catch only
            // covers that check.
            addComponent(buttonPanel, jButtonAdd, 0, 0, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);
            addComponent(buttonPanel, horizontalStrut, 1, 0, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);
            addComponent(buttonPanel, jButtonDelete, 2, 0, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);
            // The filler in column 3 has weightx 1 while the other cells have 0, so all extra
            // width goes to it and the buttons stay at the left edge.
            addComponent(buttonPanel, buttonFiller, 3, 0, 1, 1, 1, 0, GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Add takes Delete's preferred size so both buttons have the same size.
        jButtonAdd.setPreferredSize(jButtonDelete.getPreferredSize());
        topPanel.add(buttonPanel, BorderLayout.SOUTH);

        setVisible(true);

    }

    public static void addComponent(Container container,
            Component component,
            int gridx, int gridy,
            int gridwidth, int gridheight,
            double weightx, double weighty,
            int fill,
            int anchor,
            Insets insets) throws AWTException
    {
        LayoutManager lm = container.getLayout();
        // Constraints can only be set on a GridBagLayout, so any other layout raises AWTException
        // before anything is added.
        if (!(lm instanceof GridBagLayout))
        {
            throw new AWTException("Invalid layout " + lm);
        }
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = gridx;
        gbc.gridy = gridy;
        gbc.gridwidth = gridwidth;
        gbc.gridheight = gridheight;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        gbc.fill = fill;
        gbc.anchor = anchor;
        gbc.insets = insets;
        ((GridBagLayout) lm).setConstraints(component, gbc);
        container.add(component);
    }

    //</editor-fold>
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {

        // Single, empty-line and multiple selections all enable Delete, NoSelection disables it,
        // and any other property name leaves it unchanged.
        if (evt.getPropertyName().equals("SingleLineSelection") || evt.getPropertyName().equals("EmptyLineSelection"))
        {
            jButtonDelete.setEnabled(true);
        }
        else if (evt.getPropertyName().equals("MultipleLineSelection"))
        {
            jButtonDelete.setEnabled(true);
        }
        else if (evt.getPropertyName().equals("NoSelection"))
        {
            jButtonDelete.setEnabled(false);
        }
    }

//<editor-fold defaultstate="collapsed" desc="Events management">
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // No action command is set on the buttons, so they report their labels and the cases match
        // the texts "Add" and "Delete".
        switch (e.getActionCommand())
        {
            case "Add":
                requestTable.addRow();
                break;
            case "Delete":
                int[] rows = requestTable.getSelectedRows();

                // Delete acts only when at least one row is selected, then disables itself until
                // the table reports a new selection.
                if (rows.length > 0)
                {
                    requestTable.deleteRows();
                    jButtonDelete.setEnabled(false);
                }
                break;
        }
    }
//</editor-fold>
}
