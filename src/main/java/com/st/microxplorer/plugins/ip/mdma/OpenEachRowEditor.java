package com.st.microxplorer.plugins.ip.mdma;

import com.st.components.swing.EachRowEditor;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JTable;

/*
 * An EachRowEditor that allows the components field to be accessed
 */
public class OpenEachRowEditor extends EachRowEditor {

    public OpenEachRowEditor(String n, JTable table) {
        super(n, table);
    }

    /**
     * Exposes the editor's protected per-row component lists. The returned list is the live field.
     */
    public ArrayList<ArrayList<Component>> getComponents() {
        return components;
    }

}
