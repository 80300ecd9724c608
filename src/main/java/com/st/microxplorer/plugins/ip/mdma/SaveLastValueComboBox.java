/*
 * Remembers which item was selected before the most recent setSelectedItem call, so callers can
 * compare the previous value with the new one after a change.
 */
package com.st.microxplorer.plugins.ip.mdma;

import com.st.components.swing.SelectComboBox;

public class SaveLastValueComboBox extends SelectComboBox {
     
    /**
     * This stays null until the first setSelectedItem call.
     */
    protected Object lastSelectedItem = null;

    public SaveLastValueComboBox(int row, int column, String[] values) {
        super(row, column, values);
    }

    @Override
    public void setSelectedItem(Object anObject) {
        // update last selected item before change
        lastSelectedItem = this.getSelectedItem();
        super.setSelectedItem(anObject);
    }

    public Object getLastSelectedItem(){
        return lastSelectedItem;
    }
}
