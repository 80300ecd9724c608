// Stand-in for the host's class com.st.microxplorer.util.MXGuiUtils: a blank application icon.
package com.st.microxplorer.util;

import com.st.microxplorer.customgui.IconsList;

import javax.swing.Icon;

public class MXGuiUtils {

    public static Icon getApplicationIcon() {
        return IconsList.ConfigOK.getIcon(32);
    }
}
