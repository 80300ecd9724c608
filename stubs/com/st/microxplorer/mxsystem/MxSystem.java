// Stand-in for the host's class com.st.microxplorer.mxsystem.MxSystem: holds the loaded MCU.
package com.st.microxplorer.mxsystem;

import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mcu.Mcu;

public class MxSystem {

    private static final MxSystem system = new MxSystem();
    private static Mcu mcu;

    public static Mcu getMxMcu() {
        return mcu;
    }

    public static MxSystem getMxSystem() {
        return system;
    }

    public static void load(Mcu loaded) {
        mcu = loaded;
    }

    /** The end of a change made by a plug-in marks the project modified. */
    public void refreshing(boolean refreshing) {
        if (!refreshing) {
            MicroXplorer.getIMainFrame().getMainPanel().setModified();
        }
    }
}
