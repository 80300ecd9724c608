/*
 * Starts the plug-in the way the host does and gives the other tests ways to reach its tabs. start
 * registers Mdma for IPs matching "MDMA.*" and then loads the MCU the arguments name. tabs takes
 * the first child of the plug-in's MdmaTabbedPanel, and titles lists the tab titles in order.
 */
package com.st.microxplorer.plugins.ip.mdma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.plugins.ipmanager.pluginmanagement.IpPluginManagement;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

class StartTest {

    /** Creates the plug-in and hands it its IP as Mdma.main and the host do, on the MCU the arguments name. */
    static Mdma start(String... args) throws ReflectiveOperationException {
        // Registration has to come first, because load creates the plug-in from what is
        // registered.
        IpPluginManagement.registerViewForDebug(Mdma.class, "MDMA.*");
        return (Mdma) MicroXplorer.load(args);
    }

    static JTabbedPane tabs(Mdma mdma) {
        return (JTabbedPane) ((MdmaTabbedPanel) mdma.getUI()).getComponent(0);
    }

    static List<String> titles(JTabbedPane tabs) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTitleAt(i));
        }
        return titles;
    }

    @Test
    void theStartGivesTheDialogWithAChannelTreeAndARequestTableTab() throws Exception {
        JTabbedPane tabs = tabs(start());

        // With no arguments the MCU is not split, so there is one channel tree tab and one request
        // tab shared by JPEG and QUADSPI.
        assertEquals(List.of("MDMA", "JPEG,QUADSPI"), titles(tabs));
        assertTrue(tabs.getComponentAt(0) instanceof MdmaPanel);
        assertTrue(tabs.getComponentAt(1) instanceof MdmaIpPanel);
    }
}
