// Stand-in for the host's class com.st.components.swing.SelectComboBox: a table cell combo whose items
// can be hidden, or shown greyed out with the diagnostic of a conflict, and then can't be picked.
package com.st.components.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

public class SelectComboBox extends JComboBox<String> {

    private final int row;
    private final int col;
    private final Set<Object> hidden = new HashSet<>();
    private final Set<Object> conflicts = new HashSet<>();
    private final Map<Object, String> diagnostics = new HashMap<>();

    public SelectComboBox(int row, int col, String[] values) {
        super(values);
        this.row = row;
        this.col = col;
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                boolean greyed = index >= 0 && hidden.contains(value);
                String text = greyed && conflicts.contains(value) ? value + " (" + diagnostics.get(value) + ")" : String.valueOf(value);
                super.getListCellRendererComponent(list, text, index, isSelected && !greyed, cellHasFocus);
                setEnabled(!greyed);
                setToolTipText(diagnostics.get(value));
                setPreferredSize(greyed && !conflicts.contains(value) ? new Dimension(0, 0) : null);
                return this;
            }
        });
    }

    public void setVisible(int index, boolean visible) {
        setVisible(getItemAt(index), visible);
    }

    public void setVisible(String item, boolean visible) {
        if (visible) {
            hidden.remove(item);
        } else {
            hidden.add(item);
        }
    }

    public void setDiagnostic(int index, String diagnostic, boolean isConflict) {
        diagnostics.put(getItemAt(index), diagnostic);
        if (isConflict) {
            conflicts.add(getItemAt(index));
        } else {
            conflicts.remove(getItemAt(index));
        }
    }

    /** A hidden item can't be picked. */
    @Override
    public void setSelectedItem(Object item) {
        if (!hidden.contains(item)) {
            super.setSelectedItem(item);
        }
    }

    @Override
    public void removeAllItems() {
        super.removeAllItems();
        hidden.clear();
        conflicts.clear();
        diagnostics.clear();
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }
}
