/*
 * These tests drive the linked-list panel through its buttons, its tree selection and its settings
 * fields, then check both the tree and the request sets held by the MDMA service. Before each
 * test, build() loads a fresh MCU, puts two requests on channel 2 and one controller request,
 * clears the modified flag, and builds the panel on the UI thread. The helpers read the tree back
 * as "list: request, request" strings, select a list or a request by index, and click buttons by
 * their label, with every Swing call going through Ui.run. A click the panel refuses is expected
 * to end in HeadlessException, and asserting that exception is how refusal is checked.
 */
package com.st.microxplorer.plugins.ip.fakelinkedlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mcu.MDMARequest;
import com.st.microxplorer.mcu.MDMARequestSet;
import com.st.microxplorer.mcu.MDMAService;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugins.ip.mdma.Ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The linked-list panel as a host builds it. */
class LinkedListPanelTest {

    private MDMAService service;
    /**
     * These are the two requests on channel 2 in the order they were added, and later asserts
     * compare the service's request lists against them.
     */
    private MDMARequest sw;
    private MDMARequest jpeg;
    private LinkedListPanel panel;
    private LinkedListTree tree;
    private LinkedListBottomPanel settings;

    /** The one-controller MCU with a channel-tree set on channel 2 and a JPEG set, which is no linked list. */
    @BeforeEach
    void build() throws Exception {
        // A fresh MCU is loaded so that no requests left by another test remain.
        MxSystem.load(Mcu.build(false));
        service = MxSystem.getMxMcu().getIP("MDMA").getMDMAService();
        sw = (MDMARequest) service.addRequest("MDMA_Channel2", "SW");
        // JPEG_INFIFO_TH goes on the same channel after SW, so the tree starts with one list of
        // two requests.
        jpeg = (MDMARequest) service.addRequest("MDMA_Channel2", "JPEG_INFIFO_TH");
        // This controller request does not show in the tree, as the first assertion of the first
        // test confirms.
        service.addControllerRequest("QUADSPI_TC", "MDMA");
        // The modified flag is cleared here so that a later Cancel can be checked to bring it back
        // to unmodified.
        MicroXplorer.getIMainFrame().getMainPanel().resetModified();
        Ui.run(() -> {
            panel = new LinkedListPanel(null, service, "MDMA");
            tree = Ui.find(panel, LinkedListTree.class);
            settings = Ui.find(panel, LinkedListBottomPanel.class);
        });
    }

    /** Each list with its requests, as the tree shows them. */
    List<String> shown() {
        // Root children are lists and their children are requests. The first request is joined
        // with ": " and the rest with ", ", giving for example "LinkedList #2: SW,
        // JPEG_INFIFO_TH". A list with no requests shows just its label.
        List<String> lists = new ArrayList<>();
        TreeNode root = (TreeNode) tree.getModel().getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            StringBuilder list = new StringBuilder(root.getChildAt(i).toString());
            for (int j = 0; j < root.getChildAt(i).getChildCount(); j++) {
                list.append(j == 0 ? ": " : ", ").append(root.getChildAt(i).getChildAt(j));
            }
            lists.add(list.toString());
        }
        return lists;
    }

    /**
     * list indexes a child of the root; a request of -1 selects the list node itself, and any
     * other value selects that child of the list. The cast needs the model to use
     * DefaultMutableTreeNode.
     */
    void select(int list, int request) throws Exception {
        Ui.run(() -> {
            TreeNode node = ((TreeNode) tree.getModel().getRoot()).getChildAt(list);
            tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) (request < 0 ? node : node.getChildAt(request))).getPath()));
        });
    }

    /**
     * With no selection this returns the text "null", so an empty selection is checked on the tree
     * directly instead.
     */
    String selected() {
        return String.valueOf(tree.getLastSelectedPathComponent());
    }

    void click(String button) throws Exception {
        Ui.run(() -> Ui.button(panel, button).doClick());
    }

    <T extends Component> T field(String param, Class<T> type) {
        // This finds the settings component whose name equals the parameter name, such as
        // "Priority".
        return Ui.find(settings, type, component -> param.equals(component.getName()));
    }

    @Test
    void listsAndRequestsAreAddedEditedMovedDeletedAndPutBack() throws Exception {
        assertEquals(List.of("LinkedList #2: SW, JPEG_INFIFO_TH"), shown());

        // Add List takes the free channel 1 with one SW request, and Add Request adds a second SW
        // to it, so the new list shows SW twice and the service holds two requests on
        // MDMA_Channel1.
        click("Add List");
        click("Add Request");
        assertEquals(List.of("LinkedList #2: SW, JPEG_INFIFO_TH", "LinkedList #1: SW, SW"), shown());
        assertEquals(2, service.getMDMARequestSet("MDMA_Channel1").getRequests().size());

        // Row (0, 1) is JPEG_INFIFO_TH. Moving it up swaps the order in the service as well and
        // keeps it selected.
        select(0, 1);
        click("Move up");
        assertEquals(List.of(jpeg, sw), service.getMDMARequestSet("MDMA_Channel2").getRequests());
        assertEquals(List.of("LinkedList #2: JPEG_INFIFO_TH, SW", "LinkedList #1: SW, SW"), shown());
        assertEquals("JPEG_INFIFO_TH", selected());

        // With the list node selected, a setting such as Priority is written at once to every
        // request in the list, before any Apply.
        select(0, -1);
        Ui.run(() -> field("Priority", JComboBox.class).setSelectedItem("High"));
        assertEquals("MDMA_PRIORITY_HIGH", sw.getRequestParameterValue("Priority"));
        assertEquals("MDMA_PRIORITY_HIGH", jpeg.getRequestParameterValue("Priority"));
        // Apply stores this state, and the later Cancel only goes back as far as the last stored
        // state.
        Ui.run(panel::apply);

        select(0, 1);
        Ui.run(() -> field("BufferTransferLength", JTextField.class).setText("64"));
        // After the move, row (0, 1) is SW, so OK writes 64 into SW alone while JPEG keeps its
        // 128.
        Ui.run(panel::ok);
        assertEquals("64", sw.getRequestParameterValue("BufferTransferLength"));
        assertEquals("128", jpeg.getRequestParameterValue("BufferTransferLength"));

        // Deleting SW leaves its neighbour JPEG selected.
        click("Delete");
        assertEquals(List.of(jpeg), service.getMDMARequestSet("MDMA_Channel2").getRequests());
        assertEquals("JPEG_INFIFO_TH", selected());

        // Cancel restores the state stored by the last OK: SW back in second place with its 64,
        // and the modified flag cleared as it was after build().
        Ui.run(panel::cancel);
        assertEquals(List.of("LinkedList #2: JPEG_INFIFO_TH, SW", "LinkedList #1: SW, SW"), shown());
        assertEquals("64", service.getMDMARequestSet("MDMA_Channel2").getRequests().get(1).getRequestParameterValue("BufferTransferLength"));
        assertFalse(MicroXplorer.getIMainFrame().getMainPanel().isModified());
    }

    @Test
    void aDeletedListOrRequestLeavesItsNeighbourSelectedAndAnEmptyTreeNoSelection() throws Exception {
        // Deleting a whole list hands its channel back to the service's free flows.
        click("Add List");
        select(1, -1);
        click("Delete");
        assertEquals(List.of("LinkedList #2: SW, JPEG_INFIFO_TH"), shown());
        assertEquals("LinkedList #2", selected());
        assertTrue(service.getFreeFlows("MDMA").contains(service.getFlow("MDMA_Channel1")));

        click("Add List");
        // Deleting the only request of a list removes the list as well.
        select(1, 0);
        click("Delete");
        assertEquals(List.of("LinkedList #2: SW, JPEG_INFIFO_TH"), shown());
        assertEquals(2, tree.getRowCount());

        // Deleting the first request selects the one that followed it.
        select(0, 0);
        click("Delete");
        assertEquals("JPEG_INFIFO_TH", selected());
        // Deleting the last list empties the tree and leaves nothing selected.
        select(0, -1);
        click("Delete");
        assertEquals(List.of(), shown());
        assertNull(tree.getLastSelectedPathComponent());

        // Clearing the selection twice must not add labels each time, and the settings panel then
        // shows its "No Selection" text.
        Ui.run(() -> tree.clearSelection());
        int labels = countLabels(settings);
        Ui.run(() -> tree.clearSelection());
        assertEquals(labels, countLabels(settings));
        assertEquals("No Selection", Ui.find(settings, JLabel.class).getText());
    }

    @Test
    void requestsMoveWithinTheirListButNotPastItsEnds() throws Exception {
        // Moving is refused with nothing selected, with the list node selected, and for a request
        // already at the first or last place. None of these refused moves changes the service's
        // order.
        assertThrows(HeadlessException.class, () -> click("Move down"));
        select(0, -1);
        assertThrows(HeadlessException.class, () -> click("Move up"));
        select(0, 0);
        assertThrows(HeadlessException.class, () -> click("Move up"));
        select(0, 1);
        assertThrows(HeadlessException.class, () -> click("Move down"));
        assertEquals(List.of(sw, jpeg), service.getMDMARequestSet("MDMA_Channel2").getRequests());

        // Moving the first request down swaps the two requests and keeps SW selected in its new
        // place.
        select(0, 0);
        click("Move down");
        assertEquals(List.of(jpeg, sw), service.getMDMARequestSet("MDMA_Channel2").getRequests());
        assertEquals("SW", selected());
    }

    @Test
    void updateRebuildsTheTreeFromTheService() throws Exception {
        // Changes made directly in the service only show after update rebuilds the tree: channel 5
        // appears and the deleted channel-2 set is gone.
        service.addRequest("MDMA_Channel5", "SW");
        MDMARequestSet set = service.getMDMARequestSet("MDMA_Channel2");
        service.deleteRequestSet(set);
        Ui.run(panel::update);
        assertEquals(List.of("LinkedList #5: SW"), shown());
        assertEquals(2, tree.getRowCount());
    }

    /**
     * Only direct children are counted, not labels nested deeper in the container.
     */
    static int countLabels(Container container) {
        int labels = 0;
        for (Component child : container.getComponents()) {
            labels += child instanceof JLabel ? 1 : 0;
        }
        return labels;
    }
}
