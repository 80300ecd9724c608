// Stand-in for the host's class com.st.components.swing.EachRowEditor: a table cell editor holding one
// combo per row and column.
package com.st.components.swing;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class EachRowEditor extends AbstractCellEditor implements TableCellEditor {

    protected ArrayList<ArrayList<Component>> components = new ArrayList<>();
    private SelectComboBox editing;

    public EachRowEditor(String name, JTable table) {
    }

    public SelectComboBox getCombo(int row, int col) {
        if (row < 0 || row >= components.size() || col >= components.get(row).size()) {
            return null;
        }
        return (SelectComboBox) components.get(row).get(col);
    }

    /** A pick in the combo ends the editing; the table's listeners have stored it by then. */
    public void setEditorAt(int row, int col, SelectComboBox editor) {
        while (components.size() <= row) {
            components.add(new ArrayList<>());
        }
        while (components.get(row).size() <= col) {
            components.get(row).add(null);
        }
        components.get(row).set(col, editor);
        editor.addActionListener(e -> cancelCellEditing());
    }

    public void deleteRow(int row) {
        if (row < components.size()) {
            components.remove(row);
        }
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        editing = getCombo(row, column);
        return editing;
    }

    @Override
    public Object getCellEditorValue() {
        return editing == null ? null : editing.getSelectedItem();
    }
}
