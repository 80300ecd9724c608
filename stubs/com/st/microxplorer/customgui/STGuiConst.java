// Stand-in for the host's class com.st.microxplorer.customgui.STGuiConst: pixel sizes at scale 1.
package com.st.microxplorer.customgui;

public class STGuiConst {

    public static int resizeInt(double size) {
        return (int) Math.round(size);
    }
}
