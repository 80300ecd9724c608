/*
 * Starts the MDMA plugin and takes its service before each test, and gives subclasses helpers that
 * act on the dialog through Ui.run. ui, top and tree stay null until open() runs, so open() must
 * come before any helper that touches them. Each call to open() fetches the dialog from the plugin
 * again.
 */
package com.st.microxplorer.plugins.ip.mdma;

import com.st.microxplorer.mcu.MDMARequestSet;
import com.st.microxplorer.mcu.MDMAService;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.BeforeEach;

/** The MDMA dialog on the one-controller MCU, opened as the host opens it, and the clicks in its channel tree. */
abstract class MdmaDialogFixture {

    Mdma mdma;
    MDMAService service;
    MdmaTabbedPanel ui;
    MdmaTopPanel top;
    MdmaTreeTable tree;

    @BeforeEach
    void start() throws Exception {
        mdma = StartTest.start();
        service = mdma.getIP().getMDMAService();
    }

    /** Opens the dialog on what the service holds. */
    void open() throws Exception {
        Ui.run(() -> {
            ui = (MdmaTabbedPanel) mdma.getUI();
            top = Ui.find(ui, MdmaTopPanel.class);
            tree = top.treeTable;
        });
    }

    /**
     * row and col address the table's editor combo; for example, pick(1, 3, ...) sets the request
     * of the first request row.
     */
    void pick(int row, int col, String item) throws Exception {
        Ui.run(() -> tree.rowEditor.getCombo(row, col).setSelectedItem(item));
    }

    /**
     * The selection restarts at the first row given and then adds every row, so select(3, 4)
     * leaves exactly rows 3 and 4 selected.
     */
    void select(int... rows) throws Exception {
        Ui.run(() -> {
            tree.setRowSelectionInterval(rows[0], rows[0]);
            for (int row : rows) {
                tree.addRowSelectionInterval(row, row);
            }
        });
    }

    void click(String button) throws Exception {
        Ui.run(() -> Ui.button(top, button).doClick());
    }

    List<Object> row(int row) {
        List<Object> values = new ArrayList<>();
        for (int col = 0; col < tree.getColumnCount(); col++) {
            values.add(tree.getValueAt(row, col));
        }
        return values;
    }

    static List<String> names(MDMARequestSet requestSet) {
        List<String> names = new ArrayList<>();
        requestSet.getRequests().forEach(request -> names.add(request.getRequestName()));
        return names;
    }

    static List<String> items(JComboBox<?> combo) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < combo.getItemCount(); i++) {
            // String.valueOf turns a null item into the text "null" instead of failing.
            items.add(String.valueOf(combo.getItemAt(i)));
        }
        return items;
    }
}
