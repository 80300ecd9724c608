// Stand-in for the host's class com.st.microxplorer.stobjects.STScrollPane: a plain scroll pane.
package com.st.microxplorer.stobjects;

import java.awt.Component;

import javax.swing.JScrollPane;

public class STScrollPane extends JScrollPane {

    public STScrollPane(Component view) {
        super(view);
    }
}
