/*
 * These tests open the MDMA dialog through the shared fixture and check three things: the state
 * icon of each tab, the tab chosen last coming back, and how Apply and Cancel store and restore
 * both the service and the host's modified flag.
 */
package com.st.microxplorer.plugins.ip.mdma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mcu.MDMARequest;

import java.awt.HeadlessException;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

/** The MDMA dialog and its Apply and Cancel. */
class DialogTest extends MdmaDialogFixture {

    /**
     * The icon description names the tab's state, such as ConfigIssue or ConfigOK, which needs the
     * tab icon to be an ImageIcon.
     */
    static String icon(JTabbedPane tabs, int tab) {
        return ((ImageIcon) tabs.getIconAt(tab)).getDescription();
    }

    @Test
    void eachTabShowsWhetherItsConfigurationHoldsAnErrorAndTheLastSelectedTabComesBack() throws Exception {
        // Channel 0's request gets a length of 1 with a 2-beat source burst, which the test
        // expects the first tab to flag. The second tab holds only a controller request and shows
        // OK.
        MDMARequest sw = (MDMARequest) service.addRequest("MDMA_Channel0", "SW");
        sw.setRequestParameterValue("BufferTransferLength", "1");
        sw.setRequestParameterValue("SourceBurst", "MDMA_SOURCE_BURST_2BEATS");
        service.addRequest("MDMA_Channel1", "SW");
        service.addControllerRequest("JPEG_INFIFO_TH", "MDMA");
        JTabbedPane[] tabs = new JTabbedPane[1];
        Ui.run(() -> tabs[0] = StartTest.tabs(mdma));

        assertEquals(List.of("ConfigIssue", "ConfigOK"), List.of(icon(tabs[0], 0), icon(tabs[0], 1)));
        // Rebuilding the tabs returns to tab 1, chosen before. The last line selects tab 0 again
        // so that later tabs open there.
        Ui.run(() -> tabs[0].setSelectedIndex(1));
        Ui.run(() -> tabs[0] = StartTest.tabs(mdma));
        assertEquals(1, tabs[0].getSelectedIndex());
        Ui.run(() -> tabs[0].setSelectedIndex(0));
    }

    @Test
    void applyStoresTheConfigurationThatCancelPutsBackWithTheModifiedFlagOfTheOpening() throws Exception {
        open();
        click("Add Channel");
        pick(1, 3, "Software request");
        // Apply stores the first channel, so the second channel added afterwards is what Cancel
        // discards.
        Ui.run(() -> Ui.button(ui, "Apply").doClick());
        click("Add Channel");
        pick(3, 3, "JPEG input FIFO threshold");
        assertTrue(MicroXplorer.getIMainFrame().getMainPanel().isModified());

        Ui.run(() -> Ui.find(ui, MdmaPanel.class).cancel());
        assertEquals(1, service.getMdmaRequestSets().size());
        assertEquals("SW", service.getMdmaRequestSets().get(0).getFirstMdmaRequest().getRequestName());
        // Cancel restores the modified flag as it was when the dialog opened: cleared here, and
        // still set in the case below.
        assertFalse(MicroXplorer.getIMainFrame().getMainPanel().isModified());

        MicroXplorer.getIMainFrame().getMainPanel().setModified();
        open();
        Ui.run(() -> Ui.find(ui, MdmaPanel.class).cancel());
        assertTrue(MicroXplorer.getIMainFrame().getMainPanel().isModified());
    }

    @Test
    void applyIsRefusedWhileAChannelStillShowsSelect() throws Exception {
        open();
        click("Add Channel");
        // A channel whose request still shows Select blocks Apply. Cancelling after the pick
        // leaves the service empty, since nothing was ever applied.
        assertThrows(HeadlessException.class, () -> Ui.run(() -> Ui.button(ui, "Apply").doClick()));

        pick(1, 3, "Software request");
        Ui.run(() -> Ui.find(ui, MdmaPanel.class).cancel());
        assertTrue(service.getMdmaRequestSets().isEmpty());
    }
}
