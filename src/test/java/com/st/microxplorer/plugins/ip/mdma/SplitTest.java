/*
 * Loads the split MCU ("splittable") and checks that requests land on the controller of the right
 * core. The first test works through the dialog's tab pane. It reads the pane inside Ui.run into a
 * one-element array, because a lambda can't assign to a local variable. The second test asks the
 * "MDMA" common-component provider for the panel that CRYP1's own dialog shows, as the host's
 * Configure does for an IP that is not the plug-in's.
 */
package com.st.microxplorer.plugins.ip.mdma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.st.microxplorer.mcu.MDMAService;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.util.CommonComponent;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/** The MDMA dialog on the MCU whose MDMA is split between cores. */
class SplitTest {

    @Test
    void eachControllerWithChannelsGetsARequestTableAndTheChainedRequestsAreListed() throws Exception {
        Mdma mdma = StartTest.start("splittable");
        MDMAService service = mdma.getIP().getMDMAService();
        JTabbedPane[] tabs = new JTabbedPane[1];
        Ui.run(() -> tabs[0] = StartTest.tabs(mdma));

        // There is one tab per controller that has channels, titled by its core, and then the
        // chained requests. Unlike the unsplit MCU, there is no separate IP request tab.
        assertEquals(List.of("A7", "M4", "DMA Chained Requests"), StartTest.titles(tabs[0]));
        MdmaIpPanel m4 = (MdmaIpPanel) tabs[0].getComponentAt(1);
        // Ui.find gives null when no component of that type is in the tree, so the M4 panel has no
        // bottom panel.
        assertNull(Ui.find(m4, MdmaBottomPanel.class));
        Ui.run(() -> Ui.button(m4, "Add").doClick());
        Ui.run(() -> m4.requestTable.rowEditor.getCombo(0, 0).setSelectedItem("Software request"));
        // The software request picked on the M4 tab belongs to MDMA_M4 and lands on MDMA_Channel8.
        assertEquals("MDMA_Channel8", service.getUserControllerRequests("MDMA_M4").get(0).getFlowName());

        JTable chained = Ui.find(tabs[0].getComponentAt(2), JTable.class);
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < chained.getRowCount(); row++) {
            // Each row reads as the request followed by its core, for example "SPI1_TX CM4".
            rows.add(chained.getValueAt(row, 0) + " " + chained.getValueAt(row, 1));
        }
        assertEquals(List.of("USART1_RX CA7", "SPI1_TX CM4", "I2C1_RX CM4"), rows);
    }

    @Test
    void aPeripheralsRequestGoesToTheControllerOfItsContext() throws Exception {
        MDMAService service = StartTest.start("splittable").getIP().getMDMAService();
        MdmaIpPanel[] cryp = new MdmaIpPanel[1];
        Ui.run(() -> cryp[0] = (MdmaIpPanel) CommonComponent.getProvider("MDMA").getCommonComponent(MxSystem.getMxMcu().getIP("CRYP1")));

        Ui.run(() -> Ui.button(cryp[0], "Add").doClick());
        Ui.run(() -> cryp[0].requestTable.rowEditor.getCombo(0, 0).setSelectedItem("CRYP1 output FIFO"));
        // CRYP1's request is counted under MDMA_M4, the controller of CRYP1's context, and is the
        // only request there.
        assertEquals(1, service.getUserControllerRequests("MDMA_M4").size());
        assertEquals("CRYP1", service.getUserControllerRequests("MDMA_M4").get(0).getPeripheralName());
    }
}
