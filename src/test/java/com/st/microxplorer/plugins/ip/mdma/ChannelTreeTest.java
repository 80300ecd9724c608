/*
 * These tests drive the MDMA dialog's channel tree table through the fixture's combo picks, row
 * selections and button clicks, then check both the table rows and the request sets in the
 * service. Each channel row is followed by one row per request. The columns, as row() reads them,
 * are id, channel, list type, request, transfer mode and priority, so pick(row, 3, ...) sets a
 * request and pick(row, 5, ...) sets a priority. The last test builds Channel and Request objects
 * directly, with no dialog.
 */
package com.st.microxplorer.plugins.ip.mdma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.microxplorer.mcu.MDMARequest;
import com.st.microxplorer.mcu.MDMARequestSet;

import java.awt.HeadlessException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The channel tree of the MDMA dialog on the one-controller MCU and the rules it rests on. */
class ChannelTreeTest extends MdmaDialogFixture {

    @Test
    void channelsAndRequestsAreAddedChangedSwappedAndDeleted() throws Exception {
        open();
        // On an empty service, Add Channel takes channel 0 and adds request row 1 below the
        // channel row; picking the software request there puts SW into MDMA_Channel0.
        click("Add Channel");
        pick(1, 3, "Software request");
        MDMARequestSet first = service.getMDMARequestSet("MDMA_Channel0");
        assertEquals(List.of("SW"), names(first));
        // A new channel is a linear list with Low priority, and its request and mode cells stay
        // empty on the channel row.
        assertEquals(Arrays.asList("Channel", "Channel 0", "Linear list", "", "", "Low"), row(0));

        // With request row 1 selected, Add Request adds row 2 on the same channel.
        select(1);
        click("Add Request");
        pick(2, 3, "JPEG input FIFO threshold");
        // A priority picked on the channel row is written to every request of that channel.
        pick(0, 5, "High");
        assertEquals(List.of("SW", "JPEG_INFIFO_TH"), names(first));
        assertEquals(Arrays.asList("Transfer2", "", "", "JPEG input FIFO threshold", "Buffer transfer", ""), row(2));
        first.getRequests().forEach(request -> assertEquals("MDMA_PRIORITY_HIGH", request.getRequestParameterValue("Priority")));

        // The second channel's row is 3 and its request row is 4. Picking "Channel 0" on row 3
        // swaps the flows of the two sets, the request's Instance parameter follows, and row 0
        // then reads "Channel 1".
        click("Add Channel");
        pick(4, 3, "QUADSPI transfer complete");
        MDMARequestSet second = service.getMDMARequestSet("MDMA_Channel1");
        pick(3, 1, "Channel 0");
        assertEquals("MDMA_Channel1", first.getFlowName());
        assertEquals("MDMA_Channel0", second.getFlowName());
        assertEquals("MDMA_Channel0", second.getFirstMdmaRequest().getRequestParameterValue("Instance"));
        assertEquals("Channel 1", tree.getValueAt(0, 1));

        // Deleting a request row removes only that request, while deleting the channel row removes
        // the whole set. What is left is the swapped second set, whose row 0 again shows Channel
        // 0.
        select(2);
        click("Delete");
        assertEquals(List.of("SW"), names(first));
        select(0);
        click("Delete");
        assertEquals(List.of(second), service.getMdmaRequestSets());
        assertEquals(Arrays.asList("Channel", "Channel 0", "Linear list", "", "", "Low"), row(0));
    }

    @Test
    void addChannelIsRefusedWhenEveryChannelIsUsed() throws Exception {
        // Sixteen SW sets fill channels 0 to 15, so no channel is free: Add Channel is refused and
        // neither the rows nor the sets change.
        for (int i = 0; i < 16; i++) {
            service.addRequest("MDMA_Channel" + i, "SW");
        }
        open();
        int rows = tree.getRowCount();

        assertThrows(HeadlessException.class, () -> click("Add Channel"));
        assertEquals(rows, tree.getRowCount());
        assertEquals(16, service.getMdmaRequestSets().size());
    }

    @Test
    void requestsMoveWithinTheirChannelButNotPastItsEnds() throws Exception {
        MDMARequest sw = (MDMARequest) service.addRequest("MDMA_Channel0", "SW");
        MDMARequest jpeg = (MDMARequest) service.addRequest("MDMA_Channel0", "JPEG_INFIFO_TH");
        MDMARequestSet requestSet = service.getMDMARequestSet(sw);
        open();

        // Row 1 is the first request and row 0 is the channel. Moving the first request up and
        // moving the channel down are both refused.
        select(1);
        assertThrows(HeadlessException.class, () -> click("Move up"));
        select(0);
        assertThrows(HeadlessException.class, () -> click("Move down"));
        assertEquals(List.of(sw, jpeg), requestSet.getRequests());

        // Moving row 1 down swaps the two requests. Row 1 then shows JPEG renumbered as Transfer1,
        // and the selection follows SW to row 2, its last place, where Move down is refused again.
        select(1);
        click("Move down");
        assertEquals(List.of(jpeg, sw), requestSet.getRequests());
        assertEquals(Arrays.asList("Transfer1", "", "", "JPEG input FIFO threshold", "Buffer transfer", ""), row(1));
        assertEquals(2, tree.getSelectedRow());
        assertThrows(HeadlessException.class, () -> click("Move down"));

        click("Move up");
        assertEquals(List.of(sw, jpeg), requestSet.getRequests());
    }

    @Test
    void aFullTransferIsPassedOnAndTheListTypeFallsBackWhenItNoLongerFits() throws Exception {
        MDMARequest sw = (MDMARequest) service.addRequest("MDMA_Channel0", "SW");
        MDMARequest nextSw = (MDMARequest) service.addRequest("MDMA_Channel0", "SW");
        MDMARequest mixedSw = (MDMARequest) service.addRequest("MDMA_Channel1", "SW");
        MDMARequest jpeg = (MDMARequest) service.addRequest("MDMA_Channel1", "JPEG_INFIFO_TH");
        open();

        // Rows are 0 channel 0, 1 sw, 2 nextSw, 3 channel 1, 4 mixedSw and 5 jpeg. Picking Full
        // transfer on row 1 also gives nextSw full transfer mode, and row 2 shows it.
        pick(1, 4, "Full transfer");
        assertTrue(nextSw.hasFullTransferMode());
        assertEquals("Full transfer", tree.getValueAt(2, 4));

        // rows 3 to 5: a channel with a software then a hardware request
        assertFalse(items(tree.rowEditor.getCombo(4, 4)).contains("Full transfer"));
        // Looping on the first transfer writes MDMA_CIRCULAR_LIST_FIRST to the channel's requests
        // and renames row 4 to "Loop transfer1".
        pick(3, 2, "Circular list looping on first transfer");
        assertEquals("MDMA_CIRCULAR_LIST_FIRST", jpeg.getRequestParameterValue("CircularMode"));
        assertEquals("Loop transfer1", tree.getValueAt(4, 0));
        // Full transfer on the JPEG row no longer fits that loop, so the channel falls back to
        // Linear list, row 4 is Transfer1 again, and only two list types stay on offer.
        pick(5, 4, "Full transfer");
        assertEquals("MDMA_LINEAR_LIST", mixedSw.getRequestParameterValue("CircularMode"));
        assertEquals("Linear list", tree.getValueAt(3, 2));
        assertEquals("Transfer1", tree.getValueAt(4, 0));
        assertEquals(List.of("Linear list", "Circular list looping on second transfer"), items(tree.rowEditor.getCombo(3, 2)));

        // after a hardware full transfer, only hardware requests can follow
        select(5);
        click("Add Request");
        List<String> offered = items(tree.rowEditor.getCombo(6, 3));
        assertFalse(offered.contains("Software request"));
        assertTrue(offered.contains("QUADSPI transfer complete"));
        // sw keeps its full transfer mode through all the changes on the other channel.
        assertEquals(sw.getRequestParameterValue("TransferTriggerMode"), "MDMA_FULL_TRANSFER");
    }

    @Test
    void aDeleteNeedsAChannelWithAllItsRequestsOrRequestsAlone() throws Exception {
        service.addRequest("MDMA_Channel0", "SW");
        service.addRequest("MDMA_Channel0", "SW");
        MDMARequest other = (MDMARequest) service.addRequest("MDMA_Channel1", "SW");
        open();

        // Rows (0, 1, 3) hold part of channel 0 plus channel 1, and rows (0, 1) hold channel 0
        // without its second request, so Delete stays disabled for both. Rows (3, 4), channel 1
        // with its only request, enable it.
        select(0, 1, 3);
        assertFalse(Ui.button(top, "Delete").isEnabled());
        select(0, 1);
        assertFalse(Ui.button(top, "Delete").isEnabled());
        assertEquals(2, service.getMdmaRequestSets().size());

        select(3, 4);
        assertTrue(Ui.button(top, "Delete").isEnabled());
        click("Delete");
        assertFalse(service.getMdmaRequestSets().contains(service.getMDMARequestSet(other)));
        assertEquals(1, service.getMdmaRequestSets().size());
    }

    @Test
    void aChannelRenumbersItsRequestsByListTypeAndReordersThem() {
        // The numbers and ids given here are replaced once renumberRequests runs.
        Request a = new Request(1, "A", "Buffer transfer");
        Request b = new Request(2, "B", "Buffer transfer");
        Channel channel = new Channel("Channel 0", "Circular list looping on second transfer", "Low", new ArrayList<>(List.of(a, b)));

        // In a list looping on the second transfer, the first request becomes "Init transfer" and
        // the next one "Loop transfer1".
        channel.renumberRequests();
        assertEquals(List.of("Init transfer", "Loop transfer1"), ids(channel));
        // Moving the first request up or the last request down leaves the order as it was.
        channel.moveUp(a);
        assertEquals(List.of(a, b), channel.getRequestList());
        channel.moveDown(b);
        assertEquals(List.of(a, b), channel.getRequestList());

        // A single request cannot loop on a second transfer, so updateCircularMode falls back to
        // Linear list.
        Channel single = new Channel("Channel 1", "Circular list looping on second transfer", "Low", new ArrayList<>(List.of(a)));
        single.updateCircularMode();
        assertEquals("Linear list", single.getCircularList());
    }

    static List<String> ids(Channel channel) {
        List<String> ids = new ArrayList<>();
        channel.getRequestList().forEach(request -> ids.add(request.getId()));
        return ids;
    }
}
