// Stand-in for the host's class com.st.microxplorer.plugins.ipmanager.pluginmanagement.IPUIPlugin: the
// base of an IP's UI plug-in, handed its IP and its dialog by the host.
package com.st.microxplorer.plugins.ipmanager.pluginmanagement;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Chapter;
import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mcu.IP;

import java.awt.Component;
import java.awt.Window;

public abstract class IPUIPlugin {

    protected IP ip;
    protected String mState;
    private Window parent;

    protected IPUIPlugin() {
    }

    public Window getParent() {
        return parent;
    }

    /** The host hands the dialog that will show getUI(). */
    public void setParent(Window parent) {
        this.parent = parent;
    }

    public IP getIP() {
        return ip;
    }

    /** The state the host lists for this IP. */
    public String getState() {
        setConfigurationState();
        return mState;
    }

    public void updateAllDiagram() {
        MicroXplorer.refresh();
    }

    public abstract Component getUI();

    public abstract void getReport(Chapter chapter) throws BadElementException;

    public abstract void setConfigurationState();

    public abstract void clearGraphicListeners(Component ipPluginUI);
}
