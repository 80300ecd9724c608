/*
 * Shows the MDMA requests of one peripheral or controller as an editable table and pushes each
 * user edit back into the MDMAService model. Every row holds one request; its cells are edited
 * through SelectComboBox editors kept per row in an EachRowEditor, and an extra "Select" row lets
 * the user add a request. A combo selection reaches itemStateChanged, which changes the service
 * model and then calls refresh or update to bring combos and model cells back in line with
 * mdmaRequests. The refreshInProgress flag stops the listener from reacting to combos being filled
 * from code. A stored configuration snapshot lets cancel undo every change made since construction
 * or the last apply.
 */
package com.st.microxplorer.plugins.ip.mdma;

import com.st.components.swing.EachRowEditor;
import com.st.components.swing.GuiUtils;
import com.st.components.swing.SelectComboBox;
import com.st.microxplorer.customgui.STGuiConst;
import com.st.microxplorer.mcu.DMAController;
import com.st.microxplorer.mcu.DMAFlow;
import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.MDMAFlow;
import com.st.microxplorer.mcu.MDMARequest;
import com.st.microxplorer.mcu.MDMARequestSet;
import com.st.microxplorer.mcu.MDMAService;
import com.st.microxplorer.mcu.NVICService;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.mcu.UserDMARequest;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.util.MXGuiUtils;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

public class MdmaTable extends JTable implements ItemListener {

	EachRowEditor rowEditor;

	private String[] tableHeader = {"MDMA Request", "Channel", "Trigger Mode", "Priority"};

	/**
	 * Service parameter names by column position when the channel column is shown;
	 * itemStateChanged shifts the index by one when it is hidden.
	 */
	private String[] tableParams = { "Request", "Instance", "TransferTriggerMode", "Priority" };

	MDMAService mdma;
	String ipName;

	/**
	 * Kept in step with the array returned by getAllRequests, which refills both on each call:
	 * whether each entry can be chosen, and why not.
	 */
	private boolean[] isavailable;
	private String[] diagnostic;

	/**
	 * Parallel to the table rows: row i shows mdmaRequests.get(i), and any row past the end of
	 * this list is the "Select" row.
	 */
	private List<MDMARequest> mdmaRequests = new ArrayList<>();
	/**
	 * Opaque snapshot from mdma.storeConfiguration, handed back unchanged to restoreConfiguration
	 * by cancel.
	 */
	private Object previousMdmaRequestSets = null;
	/**
	 * Set while combos are filled from code so that itemStateChanged ignores the selection events
	 * this causes.
	 */
	boolean refreshInProgress = false;
	boolean errorInProgress = false;

	private String[] select = new String[] { "Select" };

	/**
	 * Column positions; without the channel column, channelIndex becomes -1 and the other columns
	 * move down by one.
	 */
	private int requestIndex = 0;
	private int channelIndex = 1;
	private int triggerIndex = 2;
	private int priorityIndex = 3;

	// parameters used to set value of each cell. Due to design based on RefParameter, name of the described parameters
	// should not be changed

	private static final String requestParam = "Request";
	private static final String channelParam = "Instance";
	private static final String triggerParam = "TransferTriggerMode";
	private static final String priorityParam = "Priority";

	String[] priorityArray;

	/**
	 * Set by valueChanged: the previous and current single-selected rows, or -1.
	 */
	private int lastRow = -1;
	private int currentRow = -1;

	String controllerName;

	boolean displayChannel = true;

	public MdmaTable(MDMAService mdmaService, String ipName, String controllerName) {
		mdma = mdmaService;
		this.ipName = ipName;
		this.setRowHeight(STGuiConst.resizeInt(20.0));
		displayChannel = mdma.isChannelDisplayed();
		// A peripheral on a splittable service is tied to the first controller whose context
		// matches the peripheral's allowed context, replacing the name passed in.
		if (!ipName.equals(controllerName) && mdma.isSplittable()) {
			IP ip = mdma.getMcu().getIP(ipName);
			for (DMAController controller : mdmaService.getControllers()) {
				if (ip.getContextAllowed().sameContext(controller)) {
					controllerName = controller.getInstanceName();
					break;
				}
			}
		}
		this.controllerName = controllerName;

		if (displayChannel) {
			this.setModel(new DefaultTableModel(new Object[][] {}, tableHeader));
		} else {
			requestIndex = 0;
			channelIndex = -1;
			triggerIndex = 1;
			priorityIndex = 2;
			this.setModel(new DefaultTableModel(new Object[][] {}, new String[] {"MDMA Request", "Trigger Mode", "Priority"}));
		}
		this.getTableHeader().setReorderingAllowed(false);
		this.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

		TableColumnModel columnModel = this.getColumnModel();

		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			columnModel.getColumn(i).setPreferredWidth(200);
		}

		// Set editor to each row
		rowEditor = new EachRowEditor("MdmaTable", this);

		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			columnModel.getColumn(i).setCellEditor(rowEditor);
		}

		this.setCellSelectionEnabled(true);

		// Must run before update(), because adding rows fills the priority combos from
		// priorityArray.
		initializeComboBoxSelectionArrays();

		update();
	}

	/**
	 * Only the Priority parameter is cached; its display comments are read once here, in the
	 * service's order.
	 */
	private void initializeComboBoxSelectionArrays() {
		for (RefParameter refParam : mdma.getAllLastRefParameters()) {
			switch (refParam.getName()) {

			case priorityParam:
				priorityArray = initializeParamValueArray(refParam);
				break;

			default:
				break;
			}
		}

	}

	private String[] initializeParamValueArray(RefParameter refParam) {
		String[] valueArray;
		List<RefParameter.ParamValue> paramValueList = refParam.getPossibleValues();
		valueArray = new String[paramValueList.size()];
		int iIndex = 0;
		for (RefParameter.ParamValue paramValue : paramValueList) {
			valueArray[iIndex++] = paramValue.getComment();
		}
		return valueArray;
	}

	/**
	 * Clears every model row together with its editor row, so the two stay aligned, then rebuilds
	 * from the service and resynchronises the combos.
	 */
	protected void update() {
		mdmaRequests = new ArrayList<>();
		DefaultTableModel model = (DefaultTableModel) this.getModel();
		while (model.getRowCount() > 0) {
			// Stops any active cell editor before its row is removed.
			removeEditor();
			model.removeRow(0);
			rowEditor.deleteRow(0);
		}
		updateMdma(ipName);
		refresh();
	}

	/**
	 * ipNames may hold several names separated by commas. The controller's own name gives its
	 * controller requests; any other name gives that peripheral's requests gathered from every
	 * controller.
	 */
	private void updateMdma(String ipNames) {
		for (String ipName : ipNames.split(",")) {
			List<UserDMARequest> requests = new ArrayList<>();
			if (ipName.equals(controllerName)) {
				requests = mdma.getUserControllerRequests(controllerName);
			} else {
				for (DMAController controller : mdma.getControllers()) {
					requests.addAll(mdma.getUserPeripheralRequests(controller.getInstanceName(), ipName));
				}
			}
			for (UserDMARequest request : requests) {
				mdmaRequests.add((MDMARequest) request);
			}
		}

		for (MDMARequest request : mdmaRequests) {
			addTableDmaRequest(request);
		}

		// The snapshot is taken only on the first load, so later rebuilds after edits do not
		// overwrite the state that cancel returns to.
		if (previousMdmaRequestSets == null) {
			previousMdmaRequestSets = mdma.storeConfiguration(ipNames);
		}
	}

	/**
	 * A null request adds the "Select" placeholder row. Returns false when there is no free
	 * request to offer, so addRow can report why. Returns true without adding anything if the last
	 * row is already a placeholder.
	 */
	private boolean addTableDmaRequest(MDMARequest request) {
		refreshInProgress = true;
		DefaultTableModel model = (DefaultTableModel) this.getModel();
		int row = model.getRowCount();
		if ((request == null) && (row > 0) && (model.getValueAt(row - 1, requestIndex).equals("Select"))) {
			refreshInProgress = false;
			return true;
		}

		// This call also refills isavailable and diagnostic, so both arrays line up index by index
		// with requestNames for the rest of this method.
		String[] requestNames = getAllRequests((request != null ? request.getRequestName() : null));

		// With a null request the list starts with "Select", so a length of 1 means no request
		// names at all.
		if ((request == null) && (requestNames.length <= 1)) {
			refreshInProgress = false;
			return false;
		}

		boolean found = false;
		int i;
		// Index 0 holds "Select", which is always marked available, so the search for a real free
		// request starts at 1.
		if ((requestNames.length > 0) && requestNames[0].equals("Select")) {
			i = 1;
		} else {
			i = 0;
		}
		for (; (i < requestNames.length) && (!found); i++) {
			if (isavailable[i]) {
				found = true;
			}
		}
		if (!found) {
			refreshInProgress = false;
			return false;
		}

		SelectComboBox requestCombo = new SelectComboBox(row, requestIndex, requestNames);
		// Entries left unavailable because they clash with this row's own request stay visible and
		// get no diagnostic; otherwise visibility follows availability, and diagnostics starting
		// with "Conflict" are flagged.
		for (i = 0; i < requestNames.length; i++) {
			if ((request != null) && (!isavailable[i]) && (mdma.incompatibleRequests(request.getRequestName(), requestNames[i]))) {
				requestCombo.setVisible(i, true);
				requestCombo.setDiagnostic(i, null, false);
			} else {
				requestCombo.setVisible(i, isavailable[i]);
				requestCombo.setDiagnostic(i, diagnostic[i], (diagnostic[i] != null) && (diagnostic[i].startsWith("Conflict")));
			}
		}

		SelectComboBox channelCombo = null;
		if (displayChannel) {
			channelCombo = new SelectComboBox(row, channelIndex, select);
		}
		SelectComboBox triggerCombo = new SelectComboBox(row, triggerIndex, select);
		SelectComboBox priorityCombo = new SelectComboBox(row, priorityIndex, select);

		rowEditor.setEditorAt(row, requestIndex, requestCombo);
		if (displayChannel) {
			rowEditor.setEditorAt(row, channelIndex, channelCombo);
		}
		rowEditor.setEditorAt(row, triggerIndex, triggerCombo);
		rowEditor.setEditorAt(row, priorityIndex, priorityCombo);

		// Drops any edit in progress before the new row and its editors go live.
		rowEditor.cancelCellEditing();

		if (request != null) {
			String channel = getComment(channelParam, request.getFlowName());
			String trigger = getComment(triggerParam, request.getRequestParameterValue("TransferTriggerMode"));
			String priority = getComment(priorityParam, request.getRequestParameterValue("Priority"));
			model.addRow(new String[] { request.getRequestName(), channel, trigger, priority });

			// The listeners are attached only further down, so these selections made from code do
			// not reach itemStateChanged.
			requestCombo.setSelectedItem(request.getRequestName());

			if (displayChannel) {
				setTableCombo(row, channelIndex, getFlows(), channel, true);
			}
			setTableCombo(row, triggerIndex, getTriggerModes(request), trigger);
			setTableCombo(row, priorityIndex, getPriorities(), priority);
			priorityCombo.setSelectedItem(priority);
		} else {
			model.addRow(new String[] { "Select", "", "", "" });
			// Places the selection on the placeholder's request cell so the user can pick a
			// request there.
			this.setRowSelectionInterval(row, row);
			this.setColumnSelectionInterval(requestIndex, requestIndex);
		}
		requestCombo.addItemListener(this);
		if (displayChannel) {
			channelCombo.addItemListener(this);
		}
		triggerCombo.addItemListener(this);
		priorityCombo.addItemListener(this);
		refreshInProgress = false;
		return true;
	}

	/**
	 * Keys are channel display comments. A HashMap gives no order, so callers pass order=true to
	 * sort them.
	 */
	private Map<String, Boolean> getFlows() {
		List<DMAFlow> dmaFlows = mdma.getFlows(controllerName);
		Map<String, Boolean> flows = new HashMap<>();
		for (DMAFlow flow : dmaFlows) {
			flows.put(getComment("Instance", flow.getFlowName()), true);
		}
		return flows;
	}

	private Map<String, Boolean> getTriggerModes(UserDMARequest dmaRequest) {
		Map<String, Boolean> triggerModes = new HashMap<>();
		for (String triggerMode : dmaRequest.getParameterPossibleValues("TransferTriggerMode")) {
			triggerModes.put(getComment("TransferTriggerMode", triggerMode), true);
		}
		return triggerModes;
	}

	/**
	 * LinkedHashMap keeps the service's priority order instead of sorting it.
	 */
	private Map<String, Boolean> getPriorities() {
		Map<String, Boolean> priorities = new LinkedHashMap<>();
		for (String priority : priorityArray) {
			priorities.put(priority, true);
		}
		return priorities;
	}

	/**
	 * Turns an internal parameter value into its display comment using the service's last
	 * RefParameter; returns null when no possible value matches.
	 */
	private String getComment(String param, String value) {
		RefParameter ref = mdma.getLastRefParameter(param);
		for (RefParameter.ParamValue val : ref.getPossibleValues()) {
			if (val.getValue().equals(value)) {
				return val.getComment();
			}
		}
		return null;
	}

	public static String[] arrayConcatenate(String[] a, String[] b) {
		int aLen = a.length;
		int bLen = b.length;
		String[] c = new String[aLen + bLen];
		System.arraycopy(a, 0, c, 0, aLen);
		System.arraycopy(b, 0, c, aLen, bLen);
		return c;
	}

	public void setTableCombo(int row, int col, Map<String, Boolean> vals, String selection) {
		setTableCombo(row, col, vals, selection, false);
	}

	/**
	 * Refills a cell combo from vals (entry to visible). A selection missing from vals is added to
	 * the caller's map as visible. With a null selection, the first visible entry in iteration
	 * order is selected; e.g. {"A":false,"B":true} with null selects "B".
	 */
	public void setTableCombo(int row, int col, Map<String, Boolean> vals, String selection, boolean order) {
		try {
			String sel = selection;
			SelectComboBox combo = rowEditor.getCombo(row, col);
			combo.removeAllItems();
			if (selection != null && !vals.containsKey(selection)) {
				vals.put(selection, true);
			}
			List<String> sorted = new ArrayList<>();
			for (String str : vals.keySet()) {
				sorted.add(str);
			}
			Object[] sortedArray = sorted.toArray();
			if (order) {
				Arrays.sort(sortedArray, new InternalNumberComparator());
			}
			for (int i = 0; i < sortedArray.length; i++) {
				String str = (String) sortedArray[i];
				boolean visible = vals.get(str);
				combo.addItem(str);
				combo.setVisible(str, visible);
				if (visible && sel == null) {
					sel = str;
				}
			}
			combo.setSelectedItem(sel);
		} catch(Exception e) {}
	}

	/**
	 * While one error dialog is being shown, further calls return at once instead of opening
	 * another dialog.
	 */
	private void error(String message) {
		if (errorInProgress) {
			return;
		}
		errorInProgress = true;
		GuiUtils.showOptionDialog(GuiUtils.getParentFrame(this), message, "Error",
				JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, MXGuiUtils.getApplicationIcon());
		errorInProgress = false;
	}

	/**
	 * getAllRequests(null) here also refills isavailable and diagnostic. Example: ipName "A,B"
	 * with no free channels but free requests, where only A is a known IP, gives "No more
	 * available MDMA channel for A in " followed by the controller name with "MDMA_" removed.
	 */
	private String getDiagnostic() {
		boolean availableRequest = (getAllRequests(null).length > 1);
		boolean nomoreChannels = mdma.getFreeFlows(controllerName).isEmpty();
		String errorMessage;
		if (nomoreChannels && availableRequest) {
			errorMessage = "No more available MDMA channel";
		} else {
			errorMessage = "No available MDMA requests";
		}
		if (ipName.contains(",")) {
			StringTokenizer st = new StringTokenizer(ipName, ",");
			int i = 0;
			while (st.hasMoreTokens()) {
				String ip = st.nextToken();
				if (MxSystem.getMxMcu().getIP(ip)!= null) {
					if (i == 0) {
						errorMessage += " for " + ip;
					} else {
						errorMessage += "," + ip;
					}
					i++;
				}
			}
		} else {
			if (MxSystem.getMxMcu().getIP(ipName)!= null) {
				errorMessage += " for " + ipName;
			}
		}
		errorMessage += " in " + controllerName.replace("MDMA_", "");
		if (mdma.isSplittable() && availableRequest) {
			errorMessage += "\nplease check the MDMA Core channel allocation configuration";
		}
		return errorMessage;
	}

	void addRow() {
		if (!addTableDmaRequest(null)) {
			error(getDiagnostic());
		}
	}

	/**
	 * With a request name, returns a one-entry array for it, marked available. With null, returns
	 * "Select" followed by every request of all names in ipName, merged so that a later name's
	 * availability wins, sorted by internal name and returned as display comments.
	 */
	private String[] getAllRequests(String selectedRequest) {
		List<String> requestList = new ArrayList<>();
		boolean addSelect = (selectedRequest == null);
		Map<String, Boolean> requestMap = new HashMap<>();
		if (selectedRequest != null) {
			requestList.add(selectedRequest);
		} else {
			Map<String, Boolean> map;
			for (String name : ipName.split(",")) {
				if (name.equals(controllerName)) {
					map = mdma.getAllControllerDMARequests(controllerName);
				} else {
					map = mdma.getAllPeripheralDMARequests(name);
				}
				requestMap.putAll(map);
			}

			for (String next : requestMap.keySet()) {
				requestList.add(next);
			}
			Collections.sort(requestList);
		}
		String[] requestArray = new String[requestList.size() + (addSelect ? 1 : 0)];
		isavailable = new boolean[requestList.size() + (addSelect ? 1 : 0)];
		this.diagnostic = new String[requestList.size() + (addSelect ? 1 : 0)];
		int pos = 0;
		if (addSelect) {
			isavailable[pos] = true;
			requestArray[pos++] = "Select";
		}
		for (String request : requestList) {
			isavailable[pos] = (request.equals(selectedRequest) ? true : requestMap.get(request));
			this.diagnostic[pos] = null;
			if (!isavailable[pos]) {
				boolean found = false;
				// The text names the first request already in the table that the service reports
				// as incompatible; if none is found, it stays "Conflicts with ".
				this.diagnostic[pos] = "Conflicts with ";
				for (MDMARequest mdmaRequest : mdmaRequests) {
					if (mdma.incompatibleRequests(request, mdmaRequest.getRequestName())) {
						this.diagnostic[pos] += mdma.getRequestParamComment(mdmaRequest.getRequestName());
						found = true;
						break;
					}
				}
			}
			requestArray[pos++] = mdma.getRequestParamComment(request);
		}
		return requestArray;
	}

	void deleteRows() {
		int[] rows = this.getSelectedRows();
		if (rows.length > 0) {
			// Deletes from the highest selected index down, so each removal leaves the lower
			// indices still valid.
			for (int i = rows.length - 1; i >= 0; i--) {
				deleteRow(rows[i]);
			}
			updateMdmaInterrupt();
			update();
			this.firePropertyChange("EmptySelection", "oldValue", "newValue");
		}
	}

	void deleteRow(int row) {
		DefaultTableModel model = (DefaultTableModel) this.getModel();
		model.removeRow(row);
		removeEditor();
		rowEditor.deleteRow(row);
		// A row past the end of mdmaRequests is the placeholder and has no service request to
		// delete.
		if (row < mdmaRequests.size()) {
			mdma.deleteMDMARequest(mdmaRequests.get(row));
			mdmaRequests.remove(row);
		}
	}

	private void updateMdmaInterrupt() {
		// update NVIC
		NVICService nvic = mdma.getNVICService();
		if (nvic != null) {
			nvic.updateMdmaInterrupt();
		}
	}

	/**
	 * Tracks the previous and current row and tells listeners the kind of selection through
	 * property changes; a row past mdmaRequests is reported as EmptyLineSelection.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		super.valueChanged(e);
		DefaultListSelectionModel source = (DefaultListSelectionModel)e.getSource();
		int row1 = source.getMinSelectionIndex();
		int row2 = source.getMaxSelectionIndex();
		if(row1 != -1) {
			lastRow = currentRow;
			currentRow = row1;
		}

		if (row1 != row2) {
			currentRow = -1;
			this.firePropertyChange("MultipleLineSelection", "oldValue", row1);
		} else {
			int row = this.getSelectedRow();
			if (row == -1) {
				this.firePropertyChange("NoSelection", "oldValue", "newValue");
			} else if (row >= mdmaRequests.size()) {
				this.firePropertyChange("EmptyLineSelection", "oldValue", "newValue");
			} else {
				this.firePropertyChange("SingleLineSelection", "oldValue", row1);
			}
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (!refreshInProgress) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				Object src = e.getSource();
				if (src instanceof SelectComboBox) {
					SelectComboBox combo = (SelectComboBox)src;
					int row = combo.getRow();
					// Selects the combo's row so that the getSelectedRow calls below refer to this
					// row.
					this.setRowSelectionInterval(combo.getRow(), row);
					if (combo.getSelectedItem().toString().equals("Select")) {
						return;
					}
					MxSystem.getMxSystem().refreshing(true);
					if (combo.getCol() == requestIndex) {
						MDMARequest request = null;
						// On the placeholder row, mdmaRequests.get throws because the index is
						// past the end, so the catch branch creates a new controller request
						// instead of renaming one.
						try {
							// Update request
							request = mdmaRequests.get(this.getSelectedRow());
							String requestParamValue = getValue(requestParam, combo.getSelectedItem().toString());
							MDMARequest newRequest = mdma.updateRequestName(requestParamValue, request);
							mdmaRequests.remove(request);
							request=newRequest;
						} catch (Exception ex) {
							// Add request
							String requestParamValue = getValue(requestParam, combo.getSelectedItem().toString());
							request = (MDMARequest) mdma.addControllerRequest(mdma.getRequestName(requestParamValue), controllerName);
						}
						if (request!=null) {
							// Re-inserted at the row's own index to keep the list parallel to the
							// table rows.
							mdmaRequests.add(this.getSelectedRow(), request);
						} else {
							error("Can't add MDMA requests");
						}
						refresh();
					} else if ((combo.getCol() == channelIndex) && displayChannel) {
						//update flows
						String channelExternalName = combo.getSelectedItem().toString();
						String channelInternalName = getValue(channelParam, channelExternalName);
						MDMARequestSet otherMdmaRequestSet = mdma.getMDMARequestSet(channelInternalName);
						MDMARequest mdmaRequest = mdmaRequests.get(row);
						MDMARequestSet mdmaRequestSet = mdma.getMDMARequestSet(mdmaRequest.getFlowName());
						MDMAFlow oldFlow = mdmaRequestSet.getFlow();
						// Swaps channels: if this row uses channel A and the user picks B, held by
						// another request set, this set takes B and the other set gets A. If B was
						// free, A is left unmapped.
						MDMAFlow newFlow = (MDMAFlow) mdma.getFlow(channelInternalName);
						// update source channel and flow
						mdmaRequestSet.updateFlow(newFlow);
						if (otherMdmaRequestSet != null) {
							// give the old flow to the request set that used the new channel
							otherMdmaRequestSet.updateFlow(oldFlow);
							newFlow.setMappedMdmaRequest(mdmaRequestSet);
						} else {
							oldFlow.setMappedMdmaRequest(null);
						}
						// Flow changes can affect other rows, so the whole table is rebuilt rather
						// than refreshed.
						update();
					} else {
						if (displayChannel) {
							setValue(tableParams[combo.getCol()], combo);
						} else {
							// Without the channel column every column after the request column
							// sits one place to the left, e.g. trigger at column 1 maps to
							// tableParams[2].
							setValue(tableParams[combo.getCol() + 1], combo);
						}
						refresh();
					}
					this.firePropertyChange("SingleLineSelection", "oldValue", row);
					MxSystem.getMxSystem().refreshing(false);
				}
			}
		}
	}

	/**
	 * Reverse of getComment: display comment to internal value, or null when nothing matches.
	 */
	private String getValue(String param, String comment) {
		RefParameter ref = mdma.getLastRefParameter(param);
		for (RefParameter.ParamValue val : ref.getPossibleValues()) {
			if (val.getComment().equals(comment)) {
				return val.getValue();
			}
		}
		return null;
	}

	private void setValue(String param, JComboBox combo) {
		int selectedRow = this.getSelectedRow();
		if (selectedRow != -1) {
			MDMARequest request = mdmaRequests.get(selectedRow);
			if ((request != null) && (combo.getSelectedItem() != null)) {
				String value = getValue(param, (String) combo.getSelectedItem());
				if (param.equals("Instance")) {
					request.setDMAFlow(value, request.getPeripheralName());
				} else {
					String currentValue = request.getRequestParameterValue(param);
					// Writes the parameter only when the value actually changes.
					if (!currentValue.equals(value)) {
						request.setRequestParameterValue(param, value);
					}
				}
			}
		}
	}

	/**
	 * The selected row gets its combos rebuilt, with the request combo cut down to its current
	 * request; other rows only have their selection moved. Each combo's selection is then copied
	 * into the model so the rendered cells match.
	 */
	private void refresh() {
		if (!refreshInProgress) {
			refreshInProgress = true;
			int selectedRow = getSelectedRow();
			DefaultTableModel model = (DefaultTableModel) this.getModel();
			for (int row = 0; row < this.getRowCount(); row++) {
				if (row < mdmaRequests.size()) {
					MDMARequest mdmaRequest = mdmaRequests.get(row);
					String flowName = mdmaRequest.getFlowName();
					if (selectedRow == row) {
						SelectComboBox combo = rowEditor.getCombo(row, requestIndex);
						combo.removeAllItems();
						combo.addItem(getComment(requestParam, mdmaRequest.getRequestParameterValue("Request")));
						if (displayChannel) {
							setTableCombo(row, channelIndex, getFlows(), getComment(channelParam, flowName), true);
						}
						setTableCombo(row, triggerIndex, getTriggerModes(mdmaRequest), getComment(triggerParam, mdmaRequest.getRequestParameterValue("TransferTriggerMode")));
						setTableCombo(row, priorityIndex, getPriorities(), getComment(priorityParam, mdmaRequest.getRequestParameterValue("Priority")));
					} else {
						rowEditor.getCombo(row, requestIndex).setSelectedItem(getComment(requestParam, mdmaRequest.getRequestParameterValue("Request")));
						if (displayChannel) {
							rowEditor.getCombo(row, channelIndex).setSelectedItem(getComment(channelParam, mdmaRequest.getRequestParameterValue("Instance")));
						}
						rowEditor.getCombo(row, triggerIndex).setSelectedItem(getComment(triggerParam, mdmaRequest.getRequestParameterValue("TransferTriggerMode")));
						rowEditor.getCombo(row, priorityIndex).setSelectedItem(getComment(priorityParam, mdmaRequest.getRequestParameterValue("Priority")));
					}
					for (int i = 0; i < this.getColumnCount(); i++) {
						model.setValueAt(rowEditor.getCombo(row, i).getSelectedItem(), row, i);
					}
				} else if (selectedRow != row) {
					// An unselected row past the requests is rebuilt as a fresh placeholder, which
					// recomputes which requests are free.
					model.removeRow(row);
					removeEditor();
					rowEditor.deleteRow(row);
					addTableDmaRequest(null);
				}
			}
			refreshInProgress = false;
		}
	}

	protected MDMARequest getSelectedRequest() {
		int row = getSelectedRow();
		if (row != -1 && row < mdmaRequests.size()) {
			return mdmaRequests.get(row);
		}
		return null;
	}

	/**
	 * Uses the row selected before the current one, as tracked by valueChanged.
	 */
	protected MDMARequest getLastSelectedRequest() {
		if (lastRow != -1 && lastRow < mdmaRequests.size()) {
			return mdmaRequests.get(lastRow);
		}
		return null;
	}

	public void cancel() {
		mdma.restoreConfiguration(previousMdmaRequestSets);
	}

	/**
	 * After this, cancel returns to the configuration as it is now.
	 */
	public void apply() {
		previousMdmaRequestSets = mdma.storeConfiguration(ipName);
	}

	/**
	 * Deletes every request from the service and every row. Because refresh is used rather than
	 * update, no rows are rebuilt afterwards. NVIC and listeners are notified only if at least one
	 * row existed.
	 */
	public void restoreDefault() {
		DefaultTableModel model = (DefaultTableModel) this.getModel();
		boolean restoreDone = false;
		while (model.getRowCount() > 0) {
			model.removeRow(0);
			removeEditor();
			rowEditor.deleteRow(0);
			// the trailing "Select" row has no request behind it
			if (!mdmaRequests.isEmpty()) {
				mdma.deleteMDMARequest(mdmaRequests.get(0));
				mdmaRequests.remove(0);
			}
			restoreDone = true;
		}
		if (restoreDone) {
			updateMdmaInterrupt();
			refresh();
			this.firePropertyChange("EmptySelection", "oldValue", "newValue");
		}
	}

}
