/*
 * Builds a read-only panel that lists each chained MDMA user request next to the context its
 * peripheral belongs to. The list of requests comes from the DMA set of the current MCU held by
 * MxSystem. Each peripheral is looked up by name, and its allowed contexts decide the second
 * column. The table is placed in a scroll pane under a bold heading label.
 */
package com.st.microxplorer.plugins.ip.mdma;

import com.st.microxplorer.mcu.Context;
import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.UserDMARequest;
import com.st.microxplorer.mxsystem.MxSystem;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

class DMAChainedRequestPanel extends JPanel {
    
    private JTable dmaChaineRequestTable;
    
    private JLabel infosLabel;

    
    public DMAChainedRequestPanel() {
        super();
        setLayout(new BorderLayout(0,2));
        infosLabel = new JLabel("Chained DMA Channels max allocations = 16");
        // Keeps the label's font family and makes it bold and two points larger.
        Font newLabelFont=new Font(infosLabel.getFont().getName(),Font.BOLD,infosLabel.getFont().getSize()+2);
        infosLabel.setFont(newLabelFont);
        add(infosLabel,BorderLayout.NORTH);

        List<UserDMARequest>  usrReq = MxSystem.getMxMcu().getDmaSet().getUserRequestMDMAChaining();
        String[] columnNames = {"DMA Chained Requests","Context" };
        Object[][] rowData = new Object[usrReq.size()][columnNames.length];
        for (int i=0;i<usrReq.size();i++) { 
            rowData[i][0] = usrReq.get(i).getName();
            IP ip = MxSystem.getMxMcu().getIP(usrReq.get(i).getPeripheralName()); 
            List<Context> ctxts = ip.getContextAllowed().getContextsContainingIP();
            String context = ""; 
            // A peripheral in exactly one context shows that context; with several, the last
            // context whose initializer is forced for the IP wins; otherwise the cell stays empty.
            if (ctxts.size()==1) {
                context = ctxts.get(0).getShortName();
            }
            else if (ctxts.size()>1) {
                for (Context ctxt: ctxts) {
                    if (ctxt.isInitializerForced(ip)) {
                        context = ctxt.getShortName();
                    }
                }
            }
            rowData[i][1] = context;
        }
        dmaChaineRequestTable = new JTable(rowData,columnNames); 
        // Replaces the model the JTable was built with, so that no cell can be edited.
        DefaultTableModel tableModel = new DefaultTableModel(rowData,columnNames) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        dmaChaineRequestTable.setModel(tableModel);
        JScrollPane scrollPane = new JScrollPane(dmaChaineRequestTable);
        // Lets the table fill the scroll pane's full height even when there are few rows.
        dmaChaineRequestTable.setFillsViewportHeight(true);

        add(scrollPane,BorderLayout.CENTER);
    }   

}
