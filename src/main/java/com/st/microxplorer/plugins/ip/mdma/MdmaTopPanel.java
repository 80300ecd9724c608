package com.st.microxplorer.plugins.ip.mdma;

import com.st.microxplorer.customgui.IconsList;
import com.st.microxplorer.mcu.MDMARequest;
import com.st.microxplorer.mcu.MDMARequestSet;
import com.st.microxplorer.mcu.MDMAService;
import com.st.microxplorer.stobjects.STScrollPane;

import java.awt.AWTException;
import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;

/**
 * Panel holding the MDMA channel/request tree table and its buttons. Scroll pane, current row,
 * previous row and cell rectangle are static, so every instance shares them and the static helpers
 * act on the panel built last.
 */
public class MdmaTopPanel extends JPanel implements ActionListener, PropertyChangeListener {

    protected MdmaTreeTable treeTable;
    private final int hGap = 10;
    private final int vGap = 10;

    private JButton jButtonDown;
    private JButton jButtonUp;

    JButton jButtonAddChannel;
    JButton jButtonAddRequest;
    JButton jButtonDelete;

    MDMAService mdmaService;

    static STScrollPane jScrollTopPane;
    static int currentRow;
    /**
     * Starts at -2, not -1, so it can't be mistaken for "no selection" or for the row before row
     * 0. After a delete it holds the row just above the first deleted row.
     */
    static int precedentRow = -2;
    static Rectangle cellRect;

    @SuppressWarnings("serial")
    public MdmaTopPanel(MDMAService mdmaService, final String controllerName) {
        this.mdmaService = mdmaService;

        jButtonAddChannel = new JButton("Add Channel");
        jButtonAddChannel.setEnabled(true);
        jButtonAddChannel.addActionListener(this);

        jButtonAddRequest = new JButton("Add Request");
        jButtonAddRequest.setEnabled(false);
        jButtonAddRequest.addActionListener(this);

        jButtonDelete = new JButton("Delete");
        jButtonDelete.setEnabled(false);
        jButtonDelete.addActionListener(this);

        List<Channel> channelList = new ArrayList<>();
        for (MDMARequestSet mdmaRequestSet : mdmaService.getMdmaControllerRequestSets(controllerName)) {
            // Only request sets whose peripheral is exactly "MDMA" become channels; any other set
            // is ignored here.
            if (mdmaRequestSet.getPeripheral().equals("MDMA")) {
                String channelName = "";
                String circularMode = "";
                String priority = "";
                List<Request> requestList = new ArrayList<>();
                // Ranks start at 1: the first request of a set gets rank 1, the third gets 3.
                int rank = 0;
                boolean firstRequest = true;
                for (MDMARequest mdmaRequest : mdmaRequestSet.getRequests()) {
                    rank++;
                    // Channel name, circular mode and priority are read from the first request
                    // only. A set with no requests still makes a channel, with empty strings for
                    // all three and an empty request list.
                    if (firstRequest) {
                        channelName = mdmaRequest.getRequestParameterComment("Instance");
                        circularMode = mdmaRequest.getRequestParameterComment("CircularMode");
                        priority = mdmaRequest.getRequestParameterComment("Priority");
                    }
                    firstRequest = false;
                    String mdmaRequestName = mdmaRequest.getRequestParameterComment("Request");
                    String associatedDmaRequest = mdmaRequest.associatedDMARequest();
                    // A linked DMA request is appended after a colon, so a request "A" linked to
                    // "B" shows as "A: B".
                    if (!associatedDmaRequest.isEmpty()) {
                        mdmaRequestName = mdmaRequestName + ": " + associatedDmaRequest;
                    }
                    Request request = new Request(rank,
                                                  mdmaRequestName,
                                                  mdmaRequest.getRequestParameterComment("TransferTriggerMode"));
                    requestList.add(request);
                }
                Channel channel = new Channel(channelName, circularMode, priority, requestList);
                channelList.add(channel);
            }
        }
        NoRootTreeTableModel noRootTreeTableModel = new NoRootTreeTableModel(channelList);
        treeTable = new MdmaTreeTable(noRootTreeTableModel, mdmaService, controllerName);
        // This panel reacts to the table's selection and refresh events through propertyChange,
        // which turns the buttons on and off.
        treeTable.addPropertyChangeListener(this);
        treeTable.expandAll();
        treeTable.update();

        this.setLayout(new BorderLayout(hGap, vGap));
        // Create a new panel (topPanel) with BorderLayout
        JPanel topPanel = new JPanel(new BorderLayout(hGap, vGap));

        // Create a panel (tablePanel) with BorderLayout: holds the table in the center
        JPanel tablePanel = new JPanel(new BorderLayout(hGap, vGap));
        /*
         * Add components to topPanel
         */
        // Add topPanel to the panel
        this.add(topPanel);
        // Add the table header to the north of the tablePanel
        tablePanel.add(treeTable.getTableHeader(), BorderLayout.NORTH);
        // Add the table to the tablePanel
        tablePanel.add(treeTable, BorderLayout.CENTER);
        // Add tablePanel to jScrollTopPane
        jScrollTopPane = new STScrollPane(tablePanel);
        // Set horizontal and vertical bar policy
        jScrollTopPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollTopPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Simple scroll mode repaints the whole viewport on each scroll, so no stale pixels are
        // left after the table resizes or changes orientation.
        jScrollTopPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

        // Set the text orientation as right to left
        jScrollTopPane.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        // Position horizontal bar to the end
        jScrollTopPane.getHorizontalScrollBar().setValue(jScrollTopPane.getHorizontalScrollBar().getMaximum());
        // Get a reference to the vertical bar
        final JScrollBar downScroller = jScrollTopPane.getVerticalScrollBar();
        // Create listener to scroll to selection
        final AdjustmentListener downScrollerListener = new AdjustmentListener() {
            public void adjustmentValueChanged(final AdjustmentEvent e) {
                // Only events where the source is not the adjustable itself are handled. Within
                // that, the bar is moved only when the selection changed or the last row is
                // selected, so setValue here doesn't loop back into constant repositioning.
                if (e.getSource() != e.getAdjustable()) {
                    final Adjustable adjustable = e.getAdjustable();
                    // First, store the value of the new selected row
                    int newRow = treeTable.getSelectedRow();
                    // Open a new event if the selection has already changed or if the selected row
                    // is in the last position
                    if (currentRow != newRow || newRow == treeTable.getRowCount() - 1) {
                        // y relative position of the current selected cell
                        final int selectedRowY = treeTable.getCellRect(treeTable.getSelectedRow(), 1, false).y;
                        // Set the value of the current selected cell
                        adjustable.setValue(selectedRowY);
                        // Store the selected row
                        currentRow = newRow;
                    }
                }
            }
        };
        // Add listener to the vertical bar
        downScroller.addAdjustmentListener(downScrollerListener);

        // Add jScrollTopPane to topPanel
        topPanel.add(jScrollTopPane, BorderLayout.CENTER);

        // The buttons are added to buttonPanel which is in the south of topPanel
        // Create buttonPanel with GridBagLayout
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        // If the tree has rows, select the last row
        if (treeTable.getRowCount() > 0) {
            // Selecting the last row and first column at startup gives propertyChange and the
            // scroll listener a valid selection. It is skipped for an empty table, where row -1
            // would be out of range.
            treeTable.setRowSelectionInterval(treeTable.getRowCount() - 1, treeTable.getRowCount() - 1);
            treeTable.setColumnSelectionInterval(0, 0);
        }

        jButtonDown = new JButton();
        jButtonUp = new JButton();

        jButtonDown.setIcon(IconsList.MoveDown.getIcon(16, 16));
        jButtonDown.setToolTipText("Move down");
        jButtonDown.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(final java.awt.event.ActionEvent evt) {
                jButtonDownActionPerformed(evt);
            }
        });

        jButtonUp.setIcon(IconsList.MoveUp.getIcon(16, 16));
        jButtonUp.setToolTipText("Move up");
        jButtonUp.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(final java.awt.event.ActionEvent evt) {
                jButtonUpActionPerformed(evt);
            }
        });

        // Create insets with 0 in every direction
        final Insets zero_insets = new Insets(0, 0, 0, 0);
        // Create an empty component
        final Component buttonFiller = Box.createRigidArea(new Dimension(1, 1));
        final Component horizontalStrut1 = Box.createHorizontalStrut(hGap);
        final Component horizontalStrut2 = Box.createHorizontalStrut(hGap);
        final Component horizontalStrut3 = Box.createHorizontalStrut(hGap);
        // The wider 40-pixel gap separates the add/delete group from the move buttons.
        final Component horizontalStrut4 = Box.createHorizontalStrut(40);
        final Component horizontalStrut5 = Box.createHorizontalStrut(hGap);
        // Add the components to the button panel
        try {
            // Columns 0 to 10 along row 0 alternate struts and buttons. Only the last filler has
            // weightx 1.0, so it takes all spare width and keeps the buttons packed on the left.
            // The try only fails if buttonPanel's layout is not a GridBagLayout.
            addComponent(buttonPanel,
                         horizontalStrut1,
                         0,
                         0,
                         1,
                         1,
                         0.0,
                         0.0,
                         GridBagConstraints.NONE,
                         GridBagConstraints.CENTER,
                         zero_insets);
            addComponent(buttonPanel,
                         jButtonAddChannel,
                         1,
                         0,
                         1,
                         1,
                         0.0,
                         0.0,
                         GridBagConstraints.NONE,
                         GridBagConstraints.CENTER,
                         zero_insets);
            addComponent(buttonPanel,
                         horizontalStrut2,
                         2,
                         0,
                         1,
                         1,
                         0.0,
                         0.0,
                         GridBagConstraints.NONE,
                         GridBagConstraints.CENTER,
                         zero_insets);
            addComponent(buttonPanel,
                         jButtonAddRequest,
                         3,
                         0,
                         1,
                         1,
                         0.0,
                         0.0,
                         GridBagConstraints.NONE,
                         GridBagConstraints.CENTER,
                         zero_insets);
            addComponent(buttonPanel,
                         horizontalStrut3,
                         4,
                         0,
                         1,
                         1,
                         0.0,
                         0.0,
                         GridBagConstraints.NONE,
                         GridBagConstraints.CENTER,
                         zero_insets);
            addComponent(buttonPanel,
                         jButtonDelete,
                         5,
                         0,
                         1,
                         1,
                         0.0,
                         0.0,
                         GridBagConstraints.NONE,
                         GridBagConstraints.CENTER,
                         zero_insets);
            addComponent(buttonPanel,
                         horizontalStrut4,
                         6,
                         0,
                         1,
                         1,
                         0.0,
                         0.0,
                         GridBagConstraints.NONE,
                         GridBagConstraints.CENTER,
                         zero_insets);
            addComponent(buttonPanel,
                         jButtonDown,
                         7,
                         0,
                         1,
                         1,
                         0.0,
                         0.0,
                         GridBagConstraints.NONE,
                         GridBagConstraints.CENTER,
                         zero_insets);
            addComponent(buttonPanel,
                         horizontalStrut5,
                         8,
                         0,
                         1,
                         1,
                         0.0,
                         0.0,
                         GridBagConstraints.NONE,
                         GridBagConstraints.CENTER,
                         zero_insets);
            addComponent(buttonPanel,
                         jButtonUp,
                         9,
                         0,
                         1,
                         1,
                         0.0,
                         0.0,
                         GridBagConstraints.NONE,
                         GridBagConstraints.CENTER,
                         zero_insets);
            addComponent(buttonPanel,
                         buttonFiller,
                         10,
                         0,
                         1,
                         1,
                         1.0,
                         0.0,
                         GridBagConstraints.NONE,
                         GridBagConstraints.CENTER,
                         zero_insets);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Give the Delete button the same preferred size as the Add Channel button
        jButtonDelete.setPreferredSize(jButtonAddChannel.getPreferredSize());
        // Add the button Panel on the bottom of the top Panel
        topPanel.add(buttonPanel, BorderLayout.SOUTH);

        this.setVisible(true);

        this.addComponentListener(new ComponentAdapter() {
            // Adjust the tablePanel width to be the same as the panel
            @Override
            public void componentResized(final ComponentEvent e) {
                // Only when the horizontal bar policy is NEVER
                if (jScrollTopPane.getHorizontalScrollBarPolicy() == ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) {
                    // With horizontal scrolling off, the table panel is forced to the panel's
                    // width so columns shrink instead of overflowing.
                    tablePanel.setSize(getWidth(), tablePanel.getHeight());
                }
            }
        });

    }

    /*
     * Handle the horizontal scrollBar position
     */
    static void handleHorizontalScrollBar(boolean hDown) {
        // Scrolls to the far end and turns the horizontal bar off. Otherwise it centres near the
        // selected cell and shows the bar as needed.
        if (hDown && jScrollTopPane != null) {
            // Go to the the end of the horizontal scrollBar
            jScrollTopPane.getHorizontalScrollBar().setValue(jScrollTopPane.getHorizontalScrollBar().getMaximum());
            // Scrollbar policy is changed to NEVER for jScrollTopPane
            jScrollTopPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        }
        else {
            if (jScrollTopPane != null) {
                // Adjust horizontal scrollBar position of jScrollTopPane around the selected cell
                jScrollTopPane.getHorizontalScrollBar()
                              .setValue(cellRect.x - (int) cellRect.getWidth() / 2);
                // Set scroll bar policy to AS_NEEDED for jScrollTopPane
                jScrollTopPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            }
        }
    }

    /*
     * Add a component to a grid bag layout
     */
    public static void addComponent(final Container container,
                                    final Component component,
                                    final int gridx,
                                    final int gridy,
                                    final int gridwidth,
                                    final int gridheight,
                                    final double weightx,
                                    final double weighty,
                                    final int fill,
                                    final int anchor,
                                    final Insets insets) throws AWTException {
        // Throws AWTException rather than adding the component with the container's other layout,
        // so a misplaced call fails loudly.
        final LayoutManager lm = container.getLayout();
        if (!(lm instanceof GridBagLayout)) {
            throw new AWTException("Invalid layout " + lm);
        }
        // Create GridBagLayout
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = gridx;
        gbc.gridy = gridy;
        gbc.gridwidth = gridwidth;
        gbc.gridheight = gridheight;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        gbc.fill = fill;
        gbc.anchor = anchor;
        gbc.insets = insets;
        ((GridBagLayout) lm).setConstraints(component, gbc);
        container.add(component);
    }

    // Here get some row numbers and act on the data list
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Update cellRect to the current selected cell
        cellRect = treeTable.getCellRect(treeTable.getSelectedRow(), treeTable.getSelectedColumn(), true);
        // Test that SingleLineSelection is true
        if (evt.getPropertyName().equals("SingleLineSelection")) {
            // Get the selected row
            int row = ((Integer) evt.getNewValue()).intValue();
            // Row -1 means nothing is selected; the buttons are then left as they were.
            if (row != -1) {
                // Test that we are in a leaf
                if (treeTable.getSelectedRequest(row) != null) {
                    // Test that row is complete:
                    if (treeTable.isComplete()) {
                        // The channel is complete, so the button "Add Request" can be activated:
                        jButtonAddRequest.setEnabled(true);
                    }
                }
                // Something is Selected: activate the delete button
                jButtonDelete.setEnabled(true);
            }
        }
        // If MultipleLineSelection is true, do not allow to add new Request and activate the delete
        // button
        else if (evt.getPropertyName().equals("MultipleLineSelection")) {
            jButtonAddRequest.setEnabled(false);
            jButtonDelete.setEnabled(true);
        }
        // If EmptySelection or IncoherentMultipleLineSelection is true, inactivate the buttons
        else if (evt.getPropertyName().equals("EmptySelection") || evt.getPropertyName().equals("IncoherentMultipleLineSelection")) {
            jButtonAddRequest.setEnabled(false);
            jButtonDelete.setEnabled(false);
        }
        // if RefreshDone, allow to add a channel when it is complete.
        else if (evt.getPropertyName().equals("RefreshDone")) {
            // Add Channel is only turned back on by a refresh once the table is complete; it was
            // turned off when a channel or request was added.
            if (treeTable.isComplete()) {
                jButtonAddChannel.setEnabled(true);
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        int row = treeTable.getSelectedRow();
        if (e.getActionCommand().equals("Add Channel")) {
            // Only disable the buttons if a channel was actually added
            boolean added = treeTable.addMdmaChannel();
            if (added) {
                jButtonAddChannel.setEnabled(false);
                jButtonAddRequest.setEnabled(false);
            }
        }
        else if (e.getActionCommand().equals("Add Request")) {
            if (row >= 0) {
                treeTable.addMdmaRequest();
                // Do not allow to add a channel or another request for now
                jButtonAddChannel.setEnabled(false);
                jButtonAddRequest.setEnabled(false);
            }
        }
        else if (e.getActionCommand().equals("Delete")) {
            int[] rows = treeTable.getSelectedRows();
            // Allow the Delete button if something is selected AND
            // the selected rows are in the same Channel
            if (rows.length > 0 && treeTable.coherentSelection(rows)) {
                boolean channelDeletion = false;
                NoRootTreeTableModel treeTableModel = (NoRootTreeTableModel) treeTable.getTreeTableModel();

                // Go through every selected row and check if it is a channel or a request,
                // in order to delete them from the channelList

                for (int i = 0; i < rows.length; i++) {
                    // Rows are processed in selection order. Nothing tells the tree of a removal
                    // before updateUI below, so each saved index still names the row it was.
                    row = rows[i];
                    Object object = treeTable.getPathForRow(row).getLastPathComponent();
                    // If the selected row corresponds to a Channel object:
                    if (object instanceof Channel) {
                        Channel channel = (Channel) object;
                        treeTableModel.removeChannel(channel);
                        channelDeletion = true;
                        // If one of the deleted channel is "Select", activate the "Add Channel"
                        // button:
                        if (channel.getName().equals("Select")) {
                            // Deleting a channel still named "Select" re-enables Add Channel,
                            // since that placeholder channel had kept the button off.
                            jButtonAddChannel.setEnabled(true);
                        }
                        treeTable.removeRow(row);
                    }
                    // If the selected row corresponds to a Request object:
                    if (object instanceof Request) {
                        // Find the parent channel:
                        int channelRow = row - 1;
                        while (treeTable.getPathForRow(channelRow).getLastPathComponent() instanceof Request) {
                            channelRow--;
                        }
                        Channel channel = (Channel) (treeTable.getPathForRow(channelRow).getLastPathComponent());
                        Request request = (Request) object;
                        if (channel.getRequestList().contains(request)) {
                            channel.removeRequest(request);
                            treeTable.removeRow(row);
                            // A channel left with no requests, or only its "Select" placeholder
                            // request, is removed along with its row.
                            if (channel.getRequestList().isEmpty()) {
                                // the channel has no request left, remove it too from channelList
                                treeTableModel.removeChannel(channel);
                                channelDeletion = true;
                                treeTable.removeRow(channelRow);
                            }
                            else if (channel.getRequestList().size() == 1 &&
                                     channel.getRequest(0).getName().equals("Select")) {
                                // the channel has only the Select request left
                                treeTableModel.removeChannel(channel);
                                channelDeletion = true;
                                treeTable.removeRow(channelRow);
                            }
                        }
                    }
                }
                jButtonAddRequest.setEnabled(false);
                jButtonDelete.setEnabled(false);
                if (channelDeletion) {
                    // After a channel is removed, the model is rebuilt on the same list so the
                    // tree structure is recomputed. Removing a request alone keeps the model and
                    // only needs treeChanged.
                    treeTableModel = new NoRootTreeTableModel(treeTableModel.getChannelList());
                    treeTable.setTreeTableModel(treeTableModel);
                }
                treeTable.updateUI();
                // Expand the tree after deletion of the selected rows:
                if (channelDeletion) {
                    treeTable.expandAll();
                }
                else {
                    // Needed to update the combo list:
                    // treeChanged is not needed if a channel is deleted, as
                    // expandAll (above) does the same job.
                    treeTable.treeChanged();
                }
                // The request map and channel list modes are rebuilt after the model changes and
                // before refresh, so refresh sees the new data.
                treeTable.updateRequestMap();
                treeTable.updateChannelListModes();

                // Remember the row preceding the first deleted row
                precedentRow = rows[0] - 1;

                treeTable.refresh();
            }
        }
    }

    void warning(String message, String title) {
        JOptionPane.showOptionDialog(this,
                                     message,
                                     title,
                                     JOptionPane.DEFAULT_OPTION,
                                     JOptionPane.WARNING_MESSAGE,
                                     null,
                                     null,
                                     null);

    }

    private void jButtonDownActionPerformed(java.awt.event.ActionEvent evt) {
        int[] selectedRows = null;
        int nbOfSelectedRows = 0;

        String textToDisplay = null;
        String title = "Interrupt Down warning";
        selectedRows = treeTable.getSelectedRows();
        nbOfSelectedRows = selectedRows.length;

        // If the selection is multiple, can't allow this operation: we can't move down several rows,
        // but only one after another!
        if (nbOfSelectedRows > 1) {
            textToDisplay = "Transfer Down does not work with multiple selection! Please select one transfer.";
            warning(textToDisplay, title);
        }
        else {
            if (nbOfSelectedRows == 0) {
                textToDisplay = "Please select the transfer to move down first!";
                warning(textToDisplay, title);
            }
            else {
                int row = treeTable.getSelectedRow();

                if (!(treeTable.getPathForRow(row).getLastPathComponent() instanceof Request)) {
                    // If the selected row is not a Request object: move_down is not allowed!!
                    textToDisplay = "Channels can't be moved. Please select the transfer to move down first!";
                    warning(textToDisplay, title);
                }
                else {
                    // Find the parent channel:
                    int channelRow = row - 1;
                    while (treeTable.getPathForRow(channelRow).getLastPathComponent() instanceof Request) {
                        channelRow--;
                    }
                    Channel channel = (Channel) (treeTable.getPathForRow(channelRow).getLastPathComponent());
                    Request request = (Request) (treeTable.getPathForRow(row).getLastPathComponent());

                    // position is the request's index within its channel; size()-1 is the last
                    // request, which can't move down.
                    int position = channel.position(request);
                    if (position == channel.getRequestList().size() - 1) {
                        textToDisplay = "Can't move down the last channel transfer!";
                        warning(textToDisplay, title);
                    }
                    else {
                        // A channel whose requests aren't all chosen yet can't be reordered.
                        if (!channel.isComplete()) {
                            textToDisplay = "Can't move a transfer in an incomplete channel. Please choose the MDMA request from the Select Combo Box first!";
                            warning(textToDisplay, title);
                        }
                        else {
                            // If the following request has full transfer trigger mode, it must
                            // have the same sw hw type as the moved request
                            Request followingRequest = (Request) (treeTable.getPathForRow(row + 1)
                                                                           .getLastPathComponent());
                            // A request in full transfer trigger mode must match the
                            // software/hardware type of the request before it. Moving this request
                            // below such a request would break that rule.
                            if (followingRequest.hasFullTransferMode() && !followingRequest.hasSameSwHwType(request)) {
                                textToDisplay = "Can't move down a transfer which has not the same software/hardware type as the next transfer which has full transfer trigger mode!";
                                warning(textToDisplay, title);
                            }
                            else {
                                // Get the selected mdmaRequestSet keeping track of the number of
                                // corresponding row:
                                MDMARequestSet mdmaRequestSet = treeTable.getMdmaRequestSet(channelRow);
                                // The service request set, the channel model and the ranks are all
                                // updated, so the stored order and the displayed numbers stay in
                                // step. Selection then follows the moved row.
                                mdmaRequestSet.moveDown(treeTable.getMdmaRequest(row));
                                channel.moveDown(request);
                                channel.renumberRequests();
                                treeTable.updateUI();
                                treeTable.treeChanged();
                                treeTable.refresh();
                                treeTable.setRowSelectionInterval(row + 1, row + 1);
                            }
                        }
                    }
                }
            }
        }
    }

    private void jButtonUpActionPerformed(java.awt.event.ActionEvent evt) {
        int[] selectedRows = null;
        int nbOfSelectedRows = 0;

        String textToDisplay = null;
        String title = "Interrupt Up warning";
        selectedRows = treeTable.getSelectedRows();
        nbOfSelectedRows = selectedRows.length;

        // If the selection is multiple, can't allow this operation: we can't move up several rows,
        // but only one after another!
        if (nbOfSelectedRows > 1) {
            textToDisplay = "Transfer Up does not work with multiple selection! Please select one transfer.";
            warning(textToDisplay, title);
        }
        else {
            if (nbOfSelectedRows == 0) {
                textToDisplay = "Please select the transfer to move up first!";
                warning(textToDisplay, title);
            }
            else {
                int row = treeTable.getSelectedRow();

                if (!(treeTable.getPathForRow(row).getLastPathComponent() instanceof Request)) {
                    // If the selected row is not a Request object: move_up is not allowed!!
                    textToDisplay = "Channels can't be moved. Please select the transfer to move up first!";
                    warning(textToDisplay, title);
                }
                else {
                    // Find the parent channel:
                    int channelRow = row - 1;
                    while (treeTable.getPathForRow(channelRow).getLastPathComponent() instanceof Request) {
                        channelRow--;
                    }
                    Channel channel = (Channel) (treeTable.getPathForRow(channelRow).getLastPathComponent());
                    Request request = (Request) (treeTable.getPathForRow(row).getLastPathComponent());
                    int position = channel.position(request);
                    // Position 0 is the first request of its channel; it has nothing above it in
                    // that channel.
                    if (position == 0) {
                        textToDisplay = "Can't move up the first channel transfer!";
                        JOptionPane.showOptionDialog(this,
                                                     textToDisplay,
                                                     title,
                                                     JOptionPane.DEFAULT_OPTION,
                                                     JOptionPane.WARNING_MESSAGE,
                                                     null,
                                                     null,
                                                     null);
                    }
                    else {
                        if (!channel.isComplete()) {
                            textToDisplay = "Can't move a transfer in an incomplete channel. Please choose the MDMA request from the Select Combo Box first!";
                            warning(textToDisplay, title);
                        }
                        else {
                            // A request with full transfer trigger mode must have the same
                            // sw hw type as the preceding request
                            Request precedingRequest = (Request) (treeTable.getPathForRow(row - 1)
                                                                           .getLastPathComponent());
                            // If the moved request is in full transfer trigger mode, the request
                            // it will follow must have the same software/hardware type.
                            if (request.hasFullTransferMode() && !precedingRequest.hasSameSwHwType(request)) {
                                textToDisplay = "Can't move up a transfer which has full transfer trigger mode and has not the same software/hardware type as the previous transfer!";
                                warning(textToDisplay, title);
                            }
                            else {
                                // Get the selected mdmaRequestSet keeping track of the number of
                                // corresponding row:
                                MDMARequestSet mdmaRequestSet = treeTable.getMdmaRequestSet(channelRow);
                                // Mirror of the move-down path: the request set, channel order and
                                // ranks change together, then selection moves up one row.
                                mdmaRequestSet.moveUp(treeTable.getMdmaRequest(row));
                                channel.moveUp(request);
                                channel.renumberRequests();
                                treeTable.updateUI();
                                treeTable.treeChanged();
                                treeTable.refresh();
                                treeTable.setRowSelectionInterval(row - 1, row - 1);
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * Scroll to the bottom of the table
     */
    static void scrollToBottom() {
        // A null check, because the static pane is unset until the first panel is built.
        if (jScrollTopPane != null) {
            jScrollTopPane.getVerticalScrollBar()
                          .setValue(jScrollTopPane.getVerticalScrollBar()
                                                  .getMaximum());
        }
    }
}
