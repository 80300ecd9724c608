// Stand-in for the host's class com.st.components.swing.GuiUtils: dialog helpers.
package com.st.components.swing;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class GuiUtils {

    public static Frame getParentFrame(Component component) {
        return JOptionPane.getFrameForComponent(component);
    }

    public static int showOptionDialog(Component parent, String message, String title, int optionType, int messageType, Icon icon) {
        return JOptionPane.showOptionDialog(parent, message, title, optionType, messageType, icon, null, null);
    }
}
