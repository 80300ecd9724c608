// Stand-in for the host application: its start, its main window listing the MCU's IPs with their
// configuration state, Configure (the IP's dialog) and Report (a PDF written with iText).
package com.st.microxplorer.maingui;

import com.lowagie.text.Chapter;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.st.components.swing.ActionDoneListener;
import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugins.ipmanager.pluginmanagement.IPUIPlugin;
import com.st.microxplorer.plugins.ipmanager.pluginmanagement.IpPluginManagement;
import com.st.microxplorer.util.CommonComponent;
import com.st.microxplorer.util.CommonComponentProvider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

public class MicroXplorer {

    public static class MainPanel {

        private boolean modified;

        public boolean isModified() {
            return modified;
        }

        public void resetModified() {
            modified = false;
            refresh();
        }

        /** Only a change of the flag refreshes the window; the states follow updateAllDiagram. */
        public void setModified() {
            if (!modified) {
                modified = true;
                refresh();
            }
        }
    }

    public static class MainFrame {

        private final MainPanel mainPanel = new MainPanel();

        public MainPanel getMainPanel() {
            return mainPanel;
        }
    }

    private static final MainFrame mainFrame = new MainFrame();
    private static final DefaultTableModel states = new DefaultTableModel(new String[] { "IP", "Configuration state" }, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private static IPUIPlugin plugin;
    private static JFrame window;

    public static MainFrame getIMainFrame() {
        return mainFrame;
    }

    public static void main(String[] args) {
        try {
            load(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The registered plug-in can't be created", e);
        }
        SwingUtilities.invokeLater(MicroXplorer::openWindow);
    }

    /** Builds the MCU the arguments name ("splittable" or none) and creates the registered plug-in for it. */
    public static IPUIPlugin load(String... args) throws ReflectiveOperationException {
        MxSystem.load(Mcu.build(Arrays.asList(args).contains("splittable")));
        plugin = IpPluginManagement.createPlugin(MxSystem.getMxMcu());
        mainFrame.mainPanel.modified = false;
        return plugin;
    }

    private static void openWindow() {
        window = new JFrame();
        window.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        JTable table = new JTable(states);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        for (IP ip : MxSystem.getMxMcu().getIPs()) {
            states.addRow(new Object[] { ip.getInstanceName(), "" });
        }
        JButton configure = new JButton("Configure");
        configure.addActionListener(e -> {
            if (table.getSelectedRow() >= 0) {
                configure(MxSystem.getMxMcu().getIP((String) states.getValueAt(table.getSelectedRow(), 0)));
            }
        });
        JButton report = new JButton("Report");
        report.addActionListener(e -> {
            try {
                report(new File(System.getProperty("report", "report.pdf")));
            } catch (IOException | DocumentException ex) {
                JOptionPane.showMessageDialog(window, ex.getMessage(), "Report", JOptionPane.ERROR_MESSAGE);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(configure);
        buttons.add(report);
        window.add(new JScrollPane(table));
        window.add(buttons, BorderLayout.SOUTH);
        refresh();
        window.setSize(520, 360);
        window.setLocationRelativeTo(null);
        window.setVisible(true);
    }

    /** Shows the project's modified flag in the title and each IP's configuration state. */
    public static void refresh() {
        if (window == null) {
            return;
        }
        window.setTitle(MxSystem.getMxMcu() + (mainFrame.mainPanel.modified ? " *" : ""));
        CommonComponentProvider provider = CommonComponent.getProvider("MDMA");
        for (int row = 0; row < states.getRowCount(); row++) {
            IP ip = MxSystem.getMxMcu().getIP((String) states.getValueAt(row, 0));
            states.setValueAt(ip == plugin.getIP() ? plugin.getState()
                    : provider.isCommonComponentSupported(ip) ? provider.getCommonComponentState(ip) : "", row, 1);
        }
    }

    /** The plug-in's dialog for its own IP; for another IP a dialog with the plug-in's "MDMA" tab when it supports it. */
    private static void configure(IP ip) {
        JDialog dialog = new JDialog(window, ip.getInstanceName() + " Configuration", true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        if (ip == plugin.getIP()) {
            plugin.setParent(dialog);
            Component ui = plugin.getUI();
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    plugin.clearGraphicListeners(ui);
                }
            });
            dialog.add(ui);
        } else {
            CommonComponentProvider provider = CommonComponent.getProvider("MDMA");
            boolean supported = provider.isCommonComponentSupported(ip);
            JTabbedPane tabs = new JTabbedPane();
            tabs.add("Parameter Settings", new JLabel("The parameters of " + ip.getInstanceName() + " are not part of this stand-in.", SwingConstants.CENTER));
            if (supported) {
                tabs.add("MDMA", provider.getCommonComponent(ip));
                provider.getActionDoneListener().done(ActionDoneListener.UPDATE, ip);
            }
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            for (String action : new String[] { ActionDoneListener.OK, ActionDoneListener.CANCEL, ActionDoneListener.APPLY, ActionDoneListener.RESTORE }) {
                JButton button = new JButton(action);
                button.addActionListener(e -> {
                    if (supported) {
                        provider.getActionDoneListener().done(action, ip);
                    }
                    if (action.equals(ActionDoneListener.OK) || action.equals(ActionDoneListener.CANCEL)) {
                        dialog.dispose();
                    }
                    refresh();
                });
                buttons.add(button);
            }
            dialog.add(tabs);
            dialog.add(buttons, BorderLayout.SOUTH);
        }
        dialog.pack();
        dialog.setSize(Math.max(dialog.getWidth(), 1200), Math.max(dialog.getHeight(), 700));
        dialog.setLocationRelativeTo(window);
        dialog.setVisible(true);
        refresh();
    }

    /** Writes the report: one chapter that the plug-in fills. */
    public static void report(File file) throws IOException, DocumentException {
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        Chapter chapter = new Chapter(new Paragraph(MxSystem.getMxMcu().toString()), 1);
        plugin.getReport(chapter);
        document.add(chapter);
        document.close();
        System.out.println("Report written to " + file.getAbsolutePath());
    }
}
