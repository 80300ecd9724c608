// Stand-in for the host's enum com.st.microxplorer.customgui.IconsList: blank icons of the asked size.
package com.st.microxplorer.customgui;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public enum IconsList {
    MoveDown, MoveUp, ConfigIssue, ConfigOK;

    public Icon getIcon(int width, int height) {
        return new ImageIcon(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), name());
    }

    public Icon getIcon(int size) {
        return getIcon(size, size);
    }
}
