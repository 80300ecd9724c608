/*
 * Drives the MDMA dialog's request table and checks what each pick or click does to the service's
 * requests. Every step goes through Ui.run, so it runs on the event thread, and a failure,
 * including a HeadlessException from a refusal dialog, is rethrown to the test. Each test must
 * call openTable first, because it stores the panel and table that the pick and click helpers use.
 * Picks set the combo of a cell in the table's row editor directly, and buttons are found by their
 * text or tooltip.
 */
package com.st.microxplorer.plugins.ip.mdma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.components.swing.SelectComboBox;
import com.st.microxplorer.mcu.MDMARequest;
import com.st.microxplorer.mcu.MDMARequestSet;

import java.awt.HeadlessException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.jupiter.api.Test;

/** The request table of the IPs with MDMA support in the MDMA dialog. */
class RequestTableTest extends MdmaDialogFixture {

    /**
     * The dialog's tab at index 1, set by openTable; both fields stay null until it runs.
     */
    MdmaIpPanel ipPanel;
    MdmaTable table;

    /**
     * The components are read inside Ui.run so that this happens on the event thread. A second
     * call, as in the refusal test after requests are added to the service, rereads both fields
     * from what open() shows at that point.
     */
    void openTable() throws Exception {
        open();
        Ui.run(() -> {
            ipPanel = (MdmaIpPanel) StartTest.tabs(mdma).getComponentAt(1);
            table = ipPanel.requestTable;
        });
    }

    /**
     * The cell must already have a combo, for example column 0 of a row just added. If it has
     * none, the call fails inside Ui.run.
     */
    void pickInTable(int row, int col, String item) throws Exception {
        Ui.run(() -> table.rowEditor.getCombo(row, col).setSelectedItem(item));
    }

    /**
     * When no button has that text or tooltip, Ui.button gives null, and doClick then fails inside
     * Ui.run.
     */
    void clickInTable(String button) throws Exception {
        Ui.run(() -> Ui.button(ipPanel, button).doClick());
    }

    /** What the combo shows for an item, with its diagnostic when it is a conflict. */
    static String shown(SelectComboBox combo, String item) {
        // Index 1 makes the renderer draw a list row rather than the closed combo, which Swing
        // renders with index -1. The new empty JList only serves as the list argument.
        return ((JLabel) combo.getRenderer().getListCellRendererComponent(new JList<>(), item, 1, false, false)).getText();
    }

    @Test
    void requestsArePickedWithTheirChannelTriggerAndPriorityThenDeletedAndRestored() throws Exception {
        openTable();
        clickInTable("Add");
        // Column 0 is the request. The first request picked lands on MDMA_Channel0, and its set
        // records the peripheral.
        pickInTable(0, 0, "JPEG input FIFO threshold");
        MDMARequestSet first = service.getMDMARequestSet("MDMA_Channel0");
        assertEquals("JPEG", first.getPeripheral());
        assertEquals("JPEG_INFIFO_TH", first.getFirstMdmaRequest().getRequestName());

        clickInTable("Add");
        // The second request takes the next channel, MDMA_Channel1.
        pickInTable(1, 0, "QUADSPI transfer complete");
        MDMARequest quadspi = service.getMDMARequestSet("MDMA_Channel1").getFirstMdmaRequest();
        Ui.run(() -> table.setRowSelectionInterval(1, 1));
        // Columns 2 and 3 hold the trigger mode and the priority. The shown text is stored as a
        // parameter value: "Very High" becomes MDMA_PRIORITY_VERY_HIGH.
        pickInTable(1, 2, "Block transfer");
        pickInTable(1, 3, "Very High");
        assertEquals("MDMA_BLOCK_TRANSFER", quadspi.getRequestParameterValue("TransferTriggerMode"));
        assertEquals("MDMA_PRIORITY_VERY_HIGH", quadspi.getRequestParameterValue("Priority"));

        // Moving QUADSPI to Channel 0, which JPEG holds, swaps the two requests, so JPEG ends on
        // Channel 1 and row 0 now shows Channel 1.
        pickInTable(1, 1, "Channel 0");
        assertEquals("MDMA_Channel0", quadspi.getFlowName());
        assertEquals("MDMA_Channel1", first.getFlowName());
        assertEquals("Channel 1", table.getValueAt(0, 1));

        Ui.run(() -> table.setRowSelectionInterval(1, 1));
        Ui.run(() -> table.setRowSelectionInterval(0, 0));
        assertEquals(quadspi, table.getLastSelectedRequest());
        // With row 0 selected, Delete leaves QUADSPI as the only user request, and it moves up to
        // row 0.
        clickInTable("Delete");
        assertEquals(List.of(quadspi), service.getUserRequests());
        assertEquals("QUADSPI transfer complete", table.getValueAt(0, 0));

        // Restore empties both the service's user requests and the table.
        Ui.run(ipPanel::restoreDefault);
        assertTrue(service.getUserRequests().isEmpty());
        assertEquals(0, table.getRowCount());
    }

    @Test
    void aRequestUsedElsewhereIsShownWithItsConflictAndCantBePicked() throws Exception {
        openTable();
        clickInTable("Add");
        pickInTable(0, 0, "JPEG input FIFO threshold");
        clickInTable("Add");
        // The combo of the new row 1 still lists the request held by row 0, but renders it with
        // its conflict diagnostic.
        SelectComboBox requests = table.rowEditor.getCombo(1, 0);

        assertEquals("JPEG input FIFO threshold (Conflicts with JPEG input FIFO threshold)", shown(requests, "JPEG input FIFO threshold"));
        assertEquals("JPEG input FIFO not full", shown(requests, "JPEG input FIFO not full"));
        // The pick of the conflicting item is ignored, so the service keeps the single request
        // from row 0.
        pickInTable(1, 0, "JPEG input FIFO threshold");
        assertEquals(1, service.getUserRequests().size());
    }

    @Test
    void aRequestIsRefusedWhenNoneOrNoChannelIsLeft() throws Exception {
        openTable();
        // Each pass adds a row and picks the next request in the last row, giving six rows.
        for (String request : List.of("JPEG end of conversion", "JPEG input FIFO not full", "JPEG input FIFO threshold",
                "JPEG output FIFO threshold", "QUADSPI FIFO threshold", "QUADSPI transfer complete")) {
            clickInTable("Add");
            pickInTable(table.getRowCount() - 1, 0, request);
        }
        // With these six picked, a seventh Add is refused through a dialog, which raises
        // HeadlessException here, and no row is added.
        assertThrows(HeadlessException.class, () -> clickInTable("Add"));
        assertEquals(6, table.getRowCount());

        Ui.run(ipPanel::restoreDefault);
        // Sixteen software requests take MDMA_Channel0 to MDMA_Channel15, so no channel is free.
        // The table is then opened again so that it shows them.
        for (int i = 0; i < 16; i++) {
            service.addRequest("MDMA_Channel" + i, "SW");
        }
        openTable();
        clickInTable("Add");
        // Add still gives a row, but picking a request with no free channel raises the refusal
        // dialog, and the count stays 16.
        assertThrows(HeadlessException.class, () -> pickInTable(0, 0, "JPEG end of conversion"));
        assertEquals(16, service.getUserRequests().size());
    }

    @Test
    void theChannelsOfARequestAreListedInTheirNumbersOrder() throws Exception {
        openTable();
        clickInTable("Add");
        pickInTable(0, 0, "JPEG input FIFO threshold");
        Ui.run(() -> table.setRowSelectionInterval(0, 0));

        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            expected.add("Channel " + i);
        }
        // The channel combo lists the channels in numeric order: Channel 10 comes after Channel 9,
        // not after Channel 1 as text sorting would put it.
        assertEquals(expected, items(table.rowEditor.getCombo(0, 1)));
        // The request combo of this IP tab does not offer the software request, which SplitTest
        // picks in a controller tab.
        assertFalse(items(table.rowEditor.getCombo(0, 0)).contains("Software request"));
    }
}
