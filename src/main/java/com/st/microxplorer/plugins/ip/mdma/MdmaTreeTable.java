/*
 * Provides a JXTreeTable that edits the MDMA configuration of one controller, with channel rows
 * (Channel nodes) that hold request rows (Request nodes). Every editable cell gets a
 * SaveLastValueComboBox stored in an OpenEachRowEditor. addComboForRows builds these combos from
 * the tree model, and doRefresh keeps them in step with the MDMAService request sets. Both rely on
 * the row-indexed maps that updateRequestMap rebuilds from the visible rows. User choices arrive
 * in itemStateChanged, which writes them to the service through setValue and then refreshes single
 * rows or rebuilds everything through treeChanged. update, apply and cancel take, replace and
 * restore a stored configuration snapshot.
 */
package com.st.microxplorer.plugins.ip.mdma;

import com.st.components.swing.GuiUtils;
import com.st.components.swing.SelectComboBox;
import com.st.microxplorer.mcu.DMAController;
import com.st.microxplorer.mcu.DMAFlow;
import com.st.microxplorer.mcu.MDMAFlow;
import com.st.microxplorer.mcu.MDMARequest;
import com.st.microxplorer.mcu.MDMARequestSet;
import com.st.microxplorer.mcu.MDMAService;
import com.st.microxplorer.mcu.MDMAService.RequestSelection;
import com.st.microxplorer.mcu.NVICService;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.mcu.RefParameter.ParamValue;
import com.st.microxplorer.mcu.UserDMARequest;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.util.MXGuiUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreePath;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.swingx.JXTreeTable;

public class MdmaTreeTable extends JXTreeTable implements TreeExpansionListener,
    ActionListener, ItemListener
{
  static final Logger log = LogManager.getLogger(MdmaTreeTable.class.getName());

  /**
   * Holds one combo per (row, column) cell and serves as the cell editor of every column.
   * treeChanged replaces it whenever rows move; previousRowEditor keeps the old one so that this
   * table can be detached from its combos.
   */
  OpenEachRowEditor rowEditor;
  OpenEachRowEditor previousRowEditor;

  /**
   * The service owns the real request sets and flows, and controllerName selects which
   * controller's flows and requests this table shows.
   */
  MDMAService mdma;
  String controllerName;
  String ipName;

  /**
   * Snapshot returned by mdma.storeConfiguration. The first update call takes it, each successful
   * apply replaces it, and cancel hands it back to restoreConfiguration.
   */
  private Object previousMdmaRequestSets = null;


  /**
   * Single blank item, used as the combo content for a cell whose model value is empty.
   */
  private final String[] emptySelect =
  {
    ""
  };
  /**
   * Placeholder label of a channel or request that is not chosen yet. itemStateChanged ignores a
   * selection equal to it, and updateChannelListModeAfterOk uses it to spot an undefined second
   * request.
   */
  static final String selectKeyword = "Select";
  private final String[] tableParams =
  {
    "",
    "Instance",
    "CircularMode",
    "Request",
    "TransferTriggerMode",
    "Priority"
  };

  /**
   * Column 0 is the tree column; columns 1 to 5 map to the parameters below, and
   * getValueAt/setValueAt and rowEditor use these indexes.
   */
  private static final int channelIndex=1;
  private static final int linkedListIndex=2;
  private static final int requestIndex=3;
  private static final int triggerIndex=4;
  private static final int priorityIndex=5;

  /**
   * Reference parameter names; initializeComboBoxSelectionArrays switches on them, and
   * getComment/getValue look values up under them.
   */
  private static final String channelParam= "Instance";
  private static final String linkedListParam= "CircularMode";

  private static final String requestParam= "Request";
  private static final String triggerParam= "TransferTriggerMode";

  private static final String priorityParam= "Priority";

  /**
   * Display labels (parameter comments) filled by initializeComboBoxSelectionArrays from the
   * service's last reference parameters.
   */
  String[] channelArray;
  String[] circularModeArray;
  String[] priorityArray;
  String[] requestArray;
  String[] transferTriggerModeArray;
  /**
   * Same as transferTriggerModeArray but without the "Full transfer" label, offered when the
   * following requests of the channel do not all share one software/hardware type.
   */
  String[] transferTriggerModeArrayWithoutFullTransfer;



  /**
   * Set for the whole of doRefresh so that the combo events it causes through setSelectedItem are
   * not handled as user edits by itemStateChanged and actionPerformed.
   */
  private boolean refreshInProgress = false;
  /**
   * Keeps error from opening a second dialog while one is already showing.
   */
  private boolean errorInProgress = false;

  /**
   * Labels of the first three possible circular mode values in their declared order. These fields
   * are static, so every table constructed afterwards overwrites them for all instances.
   */
  static String linearList="";
  static String circularListLoopingOnFirstTransfer="";
  static String circularListLoopingOnSecondTransfer="";
  /**
   * Default priority label given to a channel when its first request is created.
   */
  static final String lowPriority="Low";

  /**
   * Trigger mode labels written into Request nodes and into the trigger column.
   */
  static final String bufferTransfer="Buffer transfer";
  static final String fullTransfer="Full transfer";

  /**
   * Both maps are keyed by visible row index and rebuilt by updateRequestMap. A channel row maps
   * to its request set in mdmaChannels and to null in mdmaRequests. A request row of an expanded
   * channel maps to its MDMARequest.
   */
  private Map<Integer, MDMARequest> mdmaRequests =
      new HashMap<Integer, MDMARequest>();
  private Map<Integer, MDMARequestSet> mdmaChannels =
      new HashMap<Integer, MDMARequestSet>();
  /**
   * valueChanged keeps these two up to date: the request of the single selected row, and the one
   * selected before it.
   */
  private MDMARequest currentSelectedRequest = null;
  private MDMARequest lastSelectedRequest = null;

  /**
   * Only choice offered for the trigger mode when the previous request of the channel uses full
   * transfer.
   */
  String[] fullTransferOnlyTriggerModeArray =
  { fullTransfer };

  /**
   * Per-item availability and tooltip text that getAllChannels and getAllRequests write as a side
   * result, parallel to the array they return. updateCombo and the add methods read them right
   * after that call, because the next such call replaces them.
   */
  private boolean [] isavailable = null;
  private String [] diagnostic = null;

  /**
   * Installs the model, fixes the column layout and registers this table as the expansion
   * listener.
   */
  public MdmaTreeTable(NoRootTreeTableModel treeTableModel,
      MDMAService mdmaService, String controllerName)
  {
    super(treeTableModel);
    mdma = mdmaService;
    this.controllerName = controllerName;
    ipName = mdma.getInstanceName();
    getTableHeader().setReorderingAllowed(false);

    setAutoResizeMode(JXTreeTable.AUTO_RESIZE_ALL_COLUMNS);

    setRootVisible(false);
    TableColumnModel model = getColumnModel();
    setTreeTableColumnWidths();
    // One editor instance is shared by all columns; it looks up the combo stored for each (row,
    // column).
    rowEditor = new OpenEachRowEditor("treetable", this);
    previousRowEditor = rowEditor;

    for (int i = 0; i < getColumnCount(); i++)
    {
      model.getColumn(i).setCellEditor(rowEditor);
    }
    setCellSelectionEnabled(true);
    addTreeExpansionListener(this);

    // Must run before any combo is built, because addComboForRows reads these arrays and the
    // static list labels.
    initializeComboBoxSelectionArrays(controllerName);
    // Each channel renumbers its requests once, so the request labels are consistent from the
    // start.
    for (Channel channel : treeTableModel.getChannelList())
    {
      channel.renumberRequests();
    }

  }

  /**
   * Reapplies the preferred widths so that the columns of the new model get the same layout as in
   * the constructor.
   */
  public void setTreeTableModel(NoRootTreeTableModel treeTableModel)
  {
    super.setTreeTableModel(treeTableModel);
      setTreeTableColumnWidths();
  }



  /**
   * Every column starts at 175 pixels and two columns are then widened.
   */
  private void setTreeTableColumnWidths()
  {

    TableColumnModel model = getColumnModel();
    for (int i = 0; i < getColumnCount(); i++)
    {
      model.getColumn(i).setPreferredWidth(175);
    }
    // The request column holds the longest labels, request names with their DMA suffix.
    model.getColumn(linkedListIndex).setPreferredWidth(200);
    model.getColumn(requestIndex).setPreferredWidth(300);

  }

  // ////////////////////// Combos handling //////////////////////////

  public static String[] arrayConcatenate(String[] first, String[] second)
  {
    // Copies first and then second into a new array, for example {"a"} and {"b","c"} give
    // {"a","b","c"}.
    int firstLength = first.length;
    int secondLength = second.length;
    String[] result = new String[firstLength + secondLength];
    System.arraycopy(first, 0, result, 0, firstLength);
    System.arraycopy(second, 0, result, firstLength, secondLength);

    return result;
  }




  /**
   * Hides the "looping on second transfer" circular list entry when the
   * channel holds a single request
   */
  private void updateCircularListComboBox(Channel channel,
      SaveLastValueComboBox circularListComboBox)
  {

    // Only a channel with exactly one request is affected. The looping-on-second-transfer item is
    // hidden, and its diagnostic is set with the conflict flag false, so it reads as unavailable
    // and not as a conflict.
    if (channel.getRequestList().size()==1)
    {
      for (int i = 0; i<circularListComboBox.getItemCount(); i++)
      {
        if (circularListComboBox.getItemAt(i).equals(
            circularListLoopingOnSecondTransfer))
        {
          circularListComboBox.setVisible(i, false);
          circularListComboBox.setDiagnostic(i, "Not available for a single request", false);
        }

      }

      if (channel.getCircularList().equals(circularListLoopingOnSecondTransfer))
      {
      }

    }
  }

  /**
   * Builds combos for every visible row, from 0 to getRowCount() - 1.
   */
  private void addCombos()
  {
    addComboForRows(0, getRowCount() - 1);
  }

  /**
   * Rows are walked top-down so that lastRequest and lastTransferMode carry the previous request's
   * name and trigger value to the next request row. Each channel row resets them, which limits
   * that carry-over to one channel. Channel rows get instance, circular list and priority combos;
   * request rows get request and trigger combos.
   */
  private void addComboForRows(int row1, int row2)
  {
    String lastRequest = "";
    String lastTransferMode = "";
    Channel lastChannel = null;


    for (int row = row1; row <= row2; row++)
    {
      Object object = getPathForRow(row).getLastPathComponent();
      if (object instanceof Channel)
      {
        lastRequest = "";
        lastTransferMode = "";
        Channel channel = (Channel) object;
        lastChannel = channel;

        // An empty instance value means that the channel has no flow yet, so only the blank item
        // is offered. Otherwise every flow of the controller is listed, not only the free ones, so
        // the current one can stay selected.
        String channelValue = (String) getTreeTableModel().getValueAt(object, channelIndex);
        String[] channelSelectForAddition = emptySelect;
        if (!channelValue.isEmpty())
        {
          channelSelectForAddition = getAllChannels(false);
        }
        SaveLastValueComboBox channelCombo = new SaveLastValueComboBox(row, channelIndex,
            channelSelectForAddition);
        if (!channelValue.isEmpty())
        {
          channelCombo.setSelectedItem(channelValue);

        }
        // Must follow getAllChannels directly, because it reads the isavailable and diagnostic
        // arrays that this call has just filled.
        updateCombo(channelSelectForAddition, channelCombo);
        channelCombo.setActionCommand("channelSelect");
        channelCombo.addActionListener(this);
        channelCombo.addItemListener(this);
        rowEditor.setEditorAt(row, channelIndex, channelCombo);


        // Circular list choices depend on the channel's full transfer usage and on the
        // software/hardware mix of its requests, as computed by getTransferListTypeList.
        String[] circularSelectForAddition = circularModeArray;
        String linkedListValue = (String) getTreeTableModel().getValueAt(object, linkedListIndex);
        if (linkedListValue.isEmpty())
        {
          circularSelectForAddition = emptySelect;
        }
        else
        {
          List<String> listTypeList = getTransferListTypeList(channel);
          circularSelectForAddition = listTypeList.toArray(new String[listTypeList.size()]);
        }
        SaveLastValueComboBox circularListComboBox = new SaveLastValueComboBox(row,
            2, circularSelectForAddition);

        if (!linkedListValue.isEmpty())
        {
          circularListComboBox.setSelectedItem(linkedListValue);
        }

        updateCircularListComboBox(channel, circularListComboBox);

        circularListComboBox.setActionCommand("circularitySelect");
        circularListComboBox.addActionListener(this);
        circularListComboBox.addItemListener(this);
        rowEditor.setEditorAt(row, linkedListIndex, circularListComboBox);

        // Priority choices are the full list, unless the cell is empty.
        String[] prioritySelectForAddition = priorityArray;

        String priorityValue = (String) getTreeTableModel().getValueAt(object, priorityIndex);
        if (priorityValue.isEmpty())
        {
          prioritySelectForAddition = emptySelect;
        }

        SaveLastValueComboBox priorityCombo = new SaveLastValueComboBox(
            row, priorityIndex, prioritySelectForAddition);

        if (!priorityValue.isEmpty())
        {
          priorityCombo.setSelectedItem(priorityValue);


        }

        priorityCombo.addItemListener(this);
        rowEditor.setEditorAt(row, priorityIndex, priorityCombo);

      }

      if (object instanceof Request)
      {
        final Request request = (Request) object;

        // A chosen request is shown as "comment: DMA request". split(":")[0] keeps the comment,
        // getValue turns it back into the parameter value, and getRequestName gives the request
        // name. A chosen request yields a list holding only that request, while "Select" yields
        // the whole list from the service.
        String requestValue = (String) getTreeTableModel().getValueAt(object, requestIndex);
        String[] requestSelectForAddition = emptySelect;

        if (!requestValue.isEmpty())
        {

          String selectedRequest = "";
          if (!requestValue.equals("Select"))
          {
            String requestParamValue = getValue("Request",
                requestValue.split(":")[0]);
            selectedRequest = mdma.getRequestName(requestParamValue);
          }


          RequestSelection requestSelection;

          // After a full transfer request, the next request must be of the same kind. A previous
          // request named "SW" limits the list to software requests, and any other name limits it
          // to hardware ones.
          if (!lastRequest.isEmpty() && lastTransferMode.equals("MDMA_FULL_TRANSFER"))
          {

            if (lastRequest.equals("SW"))
            {
              requestSelection = RequestSelection.SOFTWARE;
            }
            else
            {
              requestSelection = RequestSelection.HARDWARE;
            }
          }
          else
          {
            requestSelection = RequestSelection.ALL;
          }
          requestSelectForAddition = getAllRequests(selectedRequest,
              requestSelection);



            // Only request rows with a value update lastRequest, so a blank row does not clear the
            // previous request's name.
            lastRequest = selectedRequest;

        }

        SaveLastValueComboBox requestCombo = new SaveLastValueComboBox(row, requestIndex,
            requestSelectForAddition);

        if (!requestValue.equals("Select"))
        {
          requestCombo.setSelectedItem(requestValue);

        }
        // Applies visibility and conflict tooltips from the getAllRequests call just above.
        updateCombo(requestSelectForAddition, requestCombo);
        requestCombo.setActionCommand("requestSelect");
        requestCombo.addActionListener(this);
        requestCombo.addItemListener(this);
        rowEditor.setEditorAt(row, requestIndex, requestCombo);

        String[] triggerSelectForAddition = transferTriggerModeArray;

        String triggerValue = (String) getTreeTableModel().getValueAt(object, triggerIndex);
        boolean triggerValueUpdated = false;

        // Three cases: an empty cell offers a blank item; after a full transfer request only full
        // transfer is offered, and a different current value is replaced; if the requests after
        // this one mix software and hardware, full transfer is removed from the choices.
        if (triggerValue.isEmpty())
        {
          triggerSelectForAddition = emptySelect;
        }
        else if (lastTransferMode.equals("MDMA_FULL_TRANSFER"))
        {
          if (!triggerValue.equals("MDMA_FULL_TRANSFER"))
          {
            triggerValue = "MDMA_FULL_TRANSFER";
            triggerValueUpdated=true;
          }

          triggerSelectForAddition = fullTransferOnlyTriggerModeArray;
        }
        else if (!lastChannel.followingRequestsHaveSameSwHwType(request))
        {

          triggerSelectForAddition = transferTriggerModeArrayWithoutFullTransfer;
        }

        SaveLastValueComboBox triggerCombo = new SaveLastValueComboBox(row, triggerIndex,
            triggerSelectForAddition);

        if (!triggerValue.isEmpty())
        {
          triggerCombo.setSelectedItem(triggerValue);

          // When the value had to be forced, setValue pushes the combo selection to the request,
          // and setValueAt puts the "Full transfer" label in the cell.
          if (triggerValueUpdated) {
            setValue("TransferTriggerMode", triggerCombo);
            setValueAt( fullTransfer, row, triggerIndex);
          }
        }

        // The cell label is converted back to its parameter value, so the next request row
        // compares against "MDMA_FULL_TRANSFER".
        if (!requestValue.isEmpty())
        {
          lastTransferMode = getValue("TransferTriggerMode",
              (String) getTreeTableModel().getValueAt(object, triggerIndex));

        }
        triggerCombo.addItemListener(this);
        rowEditor.setEditorAt(row, triggerIndex, triggerCombo);

      }
    }
  }

  /**
   * Marks every value visible. The LinkedHashMap keeps input order, and a repeated value keeps one
   * entry.
   */
  Map<String, Boolean> arrayToMap(String[] vals)
  {
    Map<String, Boolean> map = new LinkedHashMap<String, Boolean>();
    for (int i = 0; i < vals.length; i++)
      map.put(vals[i], Boolean.TRUE);
    return map;
  }

  /**
   * Same as the five-argument form, without sorting.
   */
  public void setTableCombo(int row, int col, Map<String, Boolean> vals,
      String selection)
  {
    setTableCombo(row, col, vals, selection, false);
  }

  /**
   * Refills the combo already stored at (row, col). A selection missing from vals is added to that
   * map, so callers pass a fresh map. With order true the items are sorted by
   * InternalNumberComparator. A null selection picks the first visible item. Any exception, for
   * instance when the cell has no combo, is caught and leaves the combo as far as it got.
   */
  public void setTableCombo(int row, int col, Map<String, Boolean> vals,
      String selection, boolean order)
  {



    try
    {
      String toSelect = selection;
      SaveLastValueComboBox combo = (SaveLastValueComboBox) rowEditor.getCombo(
          row, col);
      combo.removeAllItems();
      if (selection != null && !vals.containsKey(selection))
        vals.put(selection, Boolean.TRUE);

      List<String> sorted = new ArrayList<String>();
      for (String item : vals.keySet())
        sorted.add(item);
      Object[] sortedArray = sorted.toArray();
      if (order)
        Arrays.sort(sortedArray, new InternalNumberComparator());
      for (int i = 0; i < sortedArray.length; i++)
      {
        String item = (String) sortedArray[i];
        boolean visible = vals.get(item).booleanValue();
        combo.addItem(item);
        combo.setVisible(item, visible);
        if (visible && toSelect == null)
          toSelect = item;
      }

      combo.setSelectedItem(toSelect);

    }
    catch (Exception e)
    {
    }
  }

  /**
   * Detaches this table from every combo of the given editor, so combos that are being discarded
   * no longer deliver events to it.
   */
  void removeListeners(OpenEachRowEditor rowEditor)
  {

    ArrayList<ArrayList<Component>> componentListList = rowEditor.getComponents();
    for (ArrayList<Component> componentList : componentListList)
    {
      for (Component component : componentList)
      {
        if (component instanceof SaveLastValueComboBox)
        {
          ((SaveLastValueComboBox) component).removeActionListener(this);
          ((SaveLastValueComboBox) component).removeItemListener(this);
        }
      }
    }
  }

  /**
   * Rebuilds all editors after the visible rows change. The old combos are detached first, a fresh
   * editor is installed on every column, and combos are created for all rows. The refresh is
   * posted with invokeLater so that it runs after the pending tree updates, and it selects
   * MdmaTopPanel.precedentRow. previousRowEditor is set last, so the next call detaches these
   * combos.
   */
  void treeChanged()
  {

    removeListeners(previousRowEditor);
    rowEditor = new OpenEachRowEditor("treetable", this);

    TableColumnModel model = getColumnModel();

    for (int i = 0; i < getColumnCount(); i++)
    {
      model.getColumn(i).setCellEditor(rowEditor);
    }

    addCombos();
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        refresh(MdmaTopPanel.precedentRow);

      }

    });
    previousRowEditor = rowEditor;
  }

  /**
   * The array is sized by the number of flows the controller has. In possible-value order, each
   * value that names one of those flows contributes its comment.
   */
  private String[] initializeFlowValueArray(RefParameter refParam, String controllerName)
  {
    DMAController controller = mdma.getDMAController(controllerName);
    List<String> flowNames = new ArrayList<String>();
    for (DMAFlow flow : controller.getFlows())
    {
      flowNames.add(flow.getFlowName());
    }
    List<ParamValue> paramValueList = refParam.getPossibleValues();
    String[] valueArray = new String[flowNames.size()];
    int iIndex = 0;
    for (ParamValue paramValue : paramValueList)
    {
      if (flowNames.contains(paramValue.getValue()))
      {
        valueArray[iIndex++] = paramValue.getComment();
      }
    }
    return valueArray;
  }







  /**
   * Comments of all possible values, in declared order.
   */
  private String[] initializeParamValueArray(RefParameter refParam)
  {
    List<ParamValue> paramValueList = refParam.getPossibleValues();
    String[] valueArray = new String[paramValueList.size()];
    int iIndex = 0;
    for (ParamValue paramValue : paramValueList)
    {
      valueArray[iIndex++] = paramValue.getComment();
    }
    return valueArray;
  }

  /**
   * Counts the value first to size the array exactly. With three possible values of which one has
   * the omitted comment, the result holds the other two.
   */
  private String[] initializeParamValueArrayOmittingValue(RefParameter refParam, String value)
  {
    List<ParamValue> paramValueList = refParam.getPossibleValues();
    boolean valueFound=false;
    // check if value belongs to refparam values
    for (ParamValue paramValue : paramValueList)
    {
      if (paramValue.getComment().equals(value))
      {
        valueFound=true;
        break;
      }
    }
    String[] valueArray = new String[paramValueList.size()-(valueFound?1:0)];
    int iIndex = 0;
    for (ParamValue paramValue : paramValueList)
    {
      if (!paramValue.getComment().equals(value))
      valueArray[iIndex++] = paramValue.getComment();
    }
    return valueArray;
  }

  /**
   * Picks each array by parameter name. The circular mode labels are taken by position: index 0 is
   * the linear list, 1 loops on the first transfer and 2 loops on the second, so that parameter
   * needs at least three values. Request names are sorted alphabetically.
   */
  private void initializeComboBoxSelectionArrays(String controllerName)
  {
    for (RefParameter refParam : mdma.getAllLastRefParameters())
    {
      switch (refParam.getName())
      {
      case channelParam:
        channelArray = initializeFlowValueArray(refParam, controllerName);
        break;
      case linkedListParam:
        circularModeArray = initializeParamValueArray(refParam);

        linearList=circularModeArray[0];
        circularListLoopingOnFirstTransfer=circularModeArray[1];
        circularListLoopingOnSecondTransfer=circularModeArray[2];

        break;
      case priorityParam:
        priorityArray = initializeParamValueArray(refParam);
        break;
      case triggerParam:
        transferTriggerModeArray = initializeParamValueArray(refParam);
        transferTriggerModeArrayWithoutFullTransfer = initializeParamValueArrayOmittingValue(refParam, fullTransfer);

        break;

      default:
        break;
      }
    }
    List<String> mdmaRequestNames = mdma.getMDMAControllerRequests(controllerName);
    Collections.sort(mdmaRequestNames);
    requestArray = mdmaRequestNames.toArray(new String[mdmaRequestNames.size()]);


  }

  /**
   * Rebuilds both maps so that their keys match the visible rows. Request sets whose peripheral is
   * "MDMA" are taken in service order: each takes one row, and its requests take the following
   * rows only if that row is expanded. For example, set A expanded with two requests and set B
   * collapsed give rows 0 (A), 1 and 2 (A's requests) and 3 (B), and the method returns 4. This
   * holds only while the tree lists the channels in the same order as the service.
   */
  protected int updateRequestMap()
  {
      mdmaRequests.clear();
      mdmaChannels.clear();
      int row=0;
      for (MDMARequestSet mdmaRequestSet : mdma.getMdmaControllerRequestSets(controllerName))
      {
        if (mdmaRequestSet.getPeripheral().equals("MDMA"))
        {
          mdmaChannels.put(row, mdmaRequestSet);
          mdmaRequests.put(row, null);


          if (isExpanded(row))
          {
            for (MDMARequest mdmaRequest : mdmaRequestSet.getRequests())
            {
              row++;
              mdmaRequests.put(row, mdmaRequest);

            }
          }

          row++;
        }
      }
      return row;
  }



  /**
   * The snapshot is taken only while none exists, so repeated updates keep the state from the
   * first one until apply replaces it.
   */
  public void update()
  {

    if (previousMdmaRequestSets==null)
    {
      previousMdmaRequestSets=mdma
          .storeConfiguration(controllerName);
    }


    refresh();
  }

  /**
   * Copies each combo's selection into the model cell, so that the rendered value matches the
   * editor.
   */
  private void updateTableRow(int row)
  {
    for (int i = 0; i < getColumnCount(); i++)
    {
      SelectComboBox combo = rowEditor.getCombo(row, i);
      if (combo != null) setValueAt(combo.getSelectedItem(), row, i);
    }
  }

  /**
   * Refreshes all rows
   */
  protected void refresh()
  {
    // Maps are rebuilt first; mdmaRequests holds one entry per mapped row, which gives the last
    // row to refresh.
    updateRequestMap();
    doRefresh(0, mdmaRequests.size() - 1, false);
  }

  /**
   * Refreshes all rows, then selects the given row
   *
   * @param row row to select, -1 for the first row, -2 for no selection change
   */
  protected void refresh(int row)
  {
    // Rebuilds the maps and refreshes every mapped row before the selection is touched, so the
    // selected row already shows current values.
    updateRequestMap();
    doRefresh(0,  mdmaRequests.size() - 1, false);

    if (row==-1)
    {
      // Select first row
      row=0;
    }

    // An index past the end is clamped to the last row. -2, or an empty tree, leaves the selection unchanged.
    if (row>getRowCount()-1) row=getRowCount()-1;
    if (row>=0)
    {

      setRowSelectionInterval(row, row);

      setColumnSelectionInterval(0, 0);
    }
    // Resets the shared pending row to -2, so a later deferred refresh from treeChanged keeps the
    // selection unless a new row is set.
    MdmaTopPanel.precedentRow=-2;
  }






  /**
   * Maps are rebuilt before the range is refreshed, because row indexes may have moved since the
   * last build.
   */
  public void refresh(int row1, int row2, boolean newChannel)
  {
    updateRequestMap();
    doRefresh(row1, row2, newChannel);
  }

  /**
   * refresh rows from row1 to row2
   */
  public void doRefresh(int row1, int row2, boolean newChannel)
  {
    // Read before the loop. With newChannel, the row just above it (channel case) or the row
    // itself (request case) gets its item lists rebuilt instead of only having its selection set.
    int iSelected = getSelectedRow();

    // A nested call, coming from a combo event raised inside this loop, does nothing.
    if (!refreshInProgress)
    {
      refreshInProgress = true;

      for (int row = row1; row <= row2; row++)
      {

        // A row without a tree path stops the loop; the assert reports it when assertions are
        // enabled.
        if (getPathForRow(row) == null)
        {
          assert false : "getPathForRow(row) == null in doRefresh";
          break;
        }
        Object object = getPathForRow(row).getLastPathComponent();

        MDMARequestSet mdmaRequestSet = null;
        MDMARequest mdmaRequest = null;
        // A channel row takes its values from the first request of its set. A channel with no set
        // in mdmaChannels, such as a new one without a chosen request, is left unchanged.
        if (object instanceof Channel)
        {
          Channel channel = (Channel) object;
          mdmaRequestSet = mdmaChannels.get(row);

          if ( mdmaRequestSet != null)
          {
            mdmaRequest = (MDMARequest) mdmaRequestSet.getFirstRequest();

            // After the first request of a new channel is chosen, the channel row sits just above
            // the selected request row. Its instance, circular list and priority lists are
            // rebuilt, with instances sorted numerically.
            if (row == iSelected - 1 && newChannel)
            {

              String flowName = mdmaRequestSet.getFlowName();

              setTableCombo(row, channelIndex, getFlows(),
                  getComment("Instance", flowName), true);
              setTableCombo(row, linkedListIndex, getTransferListTypeMap(mdmaRequest),
                  getComment(linkedListParam,
                      mdmaRequest.getRequestParameterValue(linkedListParam)));

              SaveLastValueComboBox circularListComboBox = (SaveLastValueComboBox) rowEditor.getCombo(
                  row, linkedListIndex);
              updateCircularListComboBox(channel, circularListComboBox);
              setTableCombo(row, priorityIndex, getPriorities(mdmaRequest),
                  getComment(priorityParam,
                      mdmaRequest.getRequestParameterValue(priorityParam)));
            }
            else
            {
              rowEditor.getCombo(row, channelIndex).setSelectedItem(
                  getComment("Instance",
                      mdmaRequest.getRequestParameterValue("Instance")));
              rowEditor.getCombo(row, linkedListIndex).setSelectedItem(
                  getComment(linkedListParam,
                      mdmaRequest.getRequestParameterValue(linkedListParam)));

              SaveLastValueComboBox circularListComboBox = (SaveLastValueComboBox) rowEditor.getCombo(
                   row, linkedListIndex);
               updateCircularListComboBox(channel, circularListComboBox);

              rowEditor.getCombo(row, priorityIndex).setSelectedItem(
                  getComment(priorityParam,
                      mdmaRequest.getRequestParameterValue(priorityParam)));
            }
          }
        }

        if (object instanceof Request)
        {
          mdmaRequest = mdmaRequests.get(row);
          if ( mdmaRequest != null)
          {
            String dmaRequestName = mdmaRequest.associatedDMARequest();
            // The request label gets ": " and the associated DMA request name only when that name
            // is not empty, the same format that addComboForRows parses with split(":").
            if (row == iSelected  && newChannel)
            {

              setTableCombo(row, requestIndex, getAllRequests(mdmaRequest),

              getComment("Request", mdmaRequest.getRequestParameterValue("Request"))+ (dmaRequestName.isEmpty()?"":": "+dmaRequestName));

              setTableCombo(row, triggerIndex, getTriggerModes(mdmaRequest),
                  getComment("TransferTriggerMode",
                      mdmaRequest.getRequestParameterValue("TransferTriggerMode")));


            }
            else
            {

              rowEditor.getCombo(row, requestIndex).setSelectedItem(
                getComment("Request", mdmaRequest.getRequestParameterValue("Request"))+ (dmaRequestName.isEmpty()?"":": "+dmaRequestName));

              rowEditor.getCombo(row, triggerIndex).setSelectedItem(
                  getComment("TransferTriggerMode",
                      mdmaRequest.getRequestParameterValue("TransferTriggerMode")));

            }
          }
        }
        // Runs for every row in the range, including rows without a mapped object, so the cells
        // follow whatever the combos now hold.
        updateTableRow(row);
      }

      updateUI();


       // Listeners receive "RefreshDone" with the first refreshed row as new value.
       firePropertyChange("RefreshDone", "oldValue", row1);

      refreshInProgress = false;
    }
  }




  /**
   * With addSelect, only free flows are listed and "Select" comes first; without it, all flows of
   * the controller are listed. For example, three free flows with addSelect give ["Select", c1,
   * c2, c3]. Each entry is marked available with an empty diagnostic.
   */
  private String[] getAllChannels(boolean addSelect)
  {
    List<String> channelList = new ArrayList<String>();
    List<DMAFlow> flows = mdma.getFreeFlows(controllerName);
    if (!addSelect)
    {
      flows = mdma.getFlows(controllerName);
    }

    for (DMAFlow flow : flows)
    {

      channelList.add(getComment(channelParam, flow.getFlowName()));
    }
    String[] channelArray = new String[channelList.size()
        + (addSelect ? 1 : 0)];

    isavailable = new boolean[channelList.size()
        + (addSelect ? 1 : 0)];
    diagnostic = new String[channelList.size()
        + (addSelect ? 1 : 0)];

    int pos = 0;
    if (addSelect)
    {
      isavailable[pos] = true;
      diagnostic[pos] = "";
      channelArray[pos++] = selectKeyword;
    }
    for (String channel : channelList)
    {
      isavailable[pos] = true;
      diagnostic[pos] = "";
      channelArray[pos++] = channel;
    }
    return channelArray;
  }



  /**
   * Reads isavailable and diagnostic by index, so items must not be longer than the arrays from
   * the last getAllChannels or getAllRequests call. Only diagnostics starting with "Conflict" are
   * flagged as conflicts.
   */
  private void updateCombo(String[] items, SaveLastValueComboBox comboBox)
  {
    for (int i=0; i<items.length; i++)
    {
      comboBox.setVisible(i, isavailable[i]);
      comboBox.setDiagnostic(i, diagnostic[i], diagnostic[i] != null && diagnostic[i].startsWith("Conflict"));
    }
  }







  /**
   *
   * updates an array containing the names of available requests
   *
   * @param selectedRequest
   *          name of the already selected request
   * @return list of available requests as an Array
   */
  private String[] getAllRequests(String selectedRequest)
  {
    // Uses no software/hardware restriction.
    return getAllRequests(selectedRequest,RequestSelection.ALL);
  }


  /**
   * A non-empty selectedRequest yields just that request, marked available, with no "Select"
   * entry. An empty one yields "Select" followed by the service's requests for the given
   * selection, sorted by name, each with the availability found in the map. For example, a map
   * {A:true, B:false} gives ["Select", labelA, labelB] and isavailable [true, true, false].
   */
  private String[] getAllRequests(String selectedRequest,RequestSelection requestSelection)
  {
    List<String> requestList = new ArrayList<String>();
    boolean addSelect = selectedRequest.isEmpty();
    Map<String, Boolean> requestMap=new HashMap<>();



    if (!selectedRequest.isEmpty())
    {
      requestList.add(selectedRequest);
    }
    else
    {
      requestMap = mdma.getMDMARequests(controllerName,requestSelection);
      for (String next : requestMap.keySet())
      {
        requestList.add(next);
      }

      Collections.sort(requestList);

    }




    String[] requestArray = new String[requestList.size() + (addSelect ? 1 : 0)];

    isavailable= new boolean[requestList.size()+ (addSelect ? 1 : 0)];
    diagnostic = new String[requestList.size() + (addSelect ? 1 : 0)];
    int pos = 0;

    if (addSelect)
    {
      isavailable[pos] = true;
      diagnostic[pos] = null;
      requestArray[pos++] = selectKeyword;

    }

    for (String request : requestList)
    {


      isavailable[pos] = (request.equals(selectedRequest))?true:requestMap.get(request);
      diagnostic[pos] = null;

        // An unavailable request gets a "Conflicts with ..." diagnostic. It names the requests
        // mapped to its flows, joined by " and with ". When this controller's name starts with
        // "MDMA", it adds " in " and the controller name for flows of other controllers.
        if (!isavailable[pos])
        {
          boolean found = false;
          diagnostic[pos] = "Conflicts with ";

          for (DMAFlow flow : mdma.getFlows(request))
          {
            UserDMARequest req = flow.getMappedRequest();
            if (req != null) {
              if (found) diagnostic[pos] += " and with ";

              diagnostic[pos] += req.getRequestName();
              if (controllerName.startsWith("MDMA") && ! flow.getControllerName().equals(controllerName)) {
                diagnostic[pos] += " in "+flow.getControllerName();
              }

              found = true;
            }
          }

          // With no mapped flow found, the first request already in this table that the service
          // reports as incompatible is named instead.
          if (!found)

            // channel rows are stored with a null request
            for (UserDMARequest req : mdmaRequests.values())
            {
              if (req != null && mdma.incompatibleRequests(request, req.getRequestName()))
              {

                diagnostic[pos] += req.getRequestName();
               found = true;

               break;
              }

            }
       }

      String dmaRequestName = mdma.associatedDMARequestName(request);

      // Item label is the request parameter comment, plus ": " and the associated DMA request name
      // when there is one.
      requestArray[pos++] = mdma.getRequestParamComment(request)+ (dmaRequestName.isEmpty()?"":": "+dmaRequestName);
    }

    return requestArray;
  }

  /**
   * Turns a parameter value into its display comment, using the last reference parameter; returns
   * null when no possible value matches.
   */
  private String getComment(String param, String value)
  {
    RefParameter ref = mdma.getLastRefParameter(param);
    for (ParamValue val : ref.getPossibleValues())
    {
      if (val.getValue().equals(value))
      {
        return val.getComment();
      }
    }
    return null;
  }



  /**
   * A null value falls back to the parameter's default for the request id. The recursive call then
   * has a non-null value and resolves through the two-argument form; a missing default returns
   * null.
   */
  private String getComment(String param, String value, String id)
  {

    if (value == null)
    {
      String defaultValue = mdma.getParameterDefaultValue(param, id);
      if (defaultValue == null)
        return null;
      return getComment(param, defaultValue, id);
    }
    else
      return getComment(param, value);
  }



  /**
   * All flows known to the service, by display comment, all visible, in service order.
   */
  private Map<String, Boolean> getFlows()
  {


    List<DMAFlow> dmaFlows = mdma.getFlows();
    HashMap flows = new LinkedHashMap<String, Boolean>();

    for (DMAFlow flow : dmaFlows)
    {
      flows.put(getComment(channelParam, flow.getFlowName()), Boolean.TRUE);
    }
    return flows;
  }

  /**
   * Build list of available transfer modes for a request set
   */
  private Map<String, Boolean> getTransferListTypeMap(MDMARequest mdmaRequest)
  {

    // A mode is offered if it is the linear list, if no request of the channel uses full transfer,
    // or if all requests share one software/hardware type. Looping on the second transfer is also
    // offered when the requests from the second one on share a type. For example, a full transfer
    // channel with a software first request and two hardware ones gets the linear list and looping
    // on the second transfer, but not looping on the first.
    String requestId = mdmaRequest.getRequestNameId();
    Map<String, Boolean> linkedListTypes = new LinkedHashMap<String, Boolean>();
    boolean fullTransferMode=mdmaRequest.anyChannelRequestHasFullTransferMode();
    boolean allRequestsHaveSameSwHwType = mdmaRequest.allChannelRequestsHaveSameSwHwType();
    boolean allRequestsButFirstHaveSameSwHwType = mdmaRequest.channelRequestsHaveSameSwHwTypeStartingFrom(2);
    for (String listMode : mdmaRequest.getParameterPossibleValues(linkedListParam))
    {
      String userListMode = getComment( linkedListParam, listMode, requestId);

      if (userListMode.equals(linearList)
          || ( !fullTransferMode
          || allRequestsHaveSameSwHwType
          || ( allRequestsButFirstHaveSameSwHwType && userListMode.equals(circularListLoopingOnSecondTransfer))))
      {
        linkedListTypes.put(userListMode, Boolean.TRUE);
      }
    }

    return linkedListTypes;
  }


  /**
   * Build list of available transfer modes for a request set
   */
  private List<String> getTransferListTypeList(MDMARequestSet mdmaRequestSet)
  {

    // Same rule as getTransferListTypeMap, evaluated on the request set, with the possible values
    // of its first request.
    MDMARequest mdmaRequest = mdmaRequestSet.getFirstMdmaRequest();

    String requestId = mdmaRequest.getRequestNameId();
    List<String> linkedListTypes = new ArrayList<String>();
    boolean fullTransferMode=mdmaRequestSet.anyRequestHasFullTransferMode();
    boolean allRequestsHaveSameSwHwType = mdmaRequestSet.allRequestsHaveSameSwHwType();
    boolean allRequestsButFirstHaveSameSwHwType = mdmaRequestSet.requestsHaveSameSwHwTypeStartingFrom(2);

    for (String listMode : mdmaRequest.getParameterPossibleValues(linkedListParam))
    {
      String userListMode = getComment( linkedListParam, listMode, requestId);

      if (userListMode.equals(linearList)
          || ( !fullTransferMode
          || allRequestsHaveSameSwHwType
          || ( allRequestsButFirstHaveSameSwHwType && userListMode.equals(circularListLoopingOnSecondTransfer))))
      {
        linkedListTypes.add(userListMode);
      }
    }

    return linkedListTypes;
  }




  /**
   * Build list of available transfer modes for a channel
   */
  private List<String> getTransferListTypeList(Channel channel)
  {
    // Same rule again, evaluated on the tree model's Channel node over all comments of the
    // reference parameter, so it works before the channel exists in the service.
    RefParameter refParam = mdma.getLastRefParameter(linkedListParam);

    List<String> linkedListTypes = new ArrayList<String>();
    boolean fullTransferMode=channel.anyRequestHasFullTransferMode();
    boolean allRequestsHaveSameSwHwType = channel.allChannelRequestsHaveSameSwHwType();
    boolean allRequestsButFirstHaveSameSwHwType = channel.requestsHaveSameSwHwTypeStartingFrom(2);

    for (String listMode : refParam.getCommentValues())
    {

      if (listMode.equals(linearList)
          || ( !fullTransferMode
          || allRequestsHaveSameSwHwType
          || ( allRequestsButFirstHaveSameSwHwType && listMode.equals(circularListLoopingOnSecondTransfer))))
      {
        linkedListTypes.add(listMode);
      }
    }

    return linkedListTypes;
  }


  /**
   * Display comments of the request's possible priorities, all visible, with defaults resolved per
   * request id.
   */
  private Map<String, Boolean> getPriorities(UserDMARequest dmaRequest)
  {
    String requestId = dmaRequest.getRequestNameId();
    Map<String, Boolean> priorities = new LinkedHashMap<String, Boolean>();
    for (String priority : dmaRequest.getParameterPossibleValues(priorityParam))
    {
      priorities.put(getComment(priorityParam, priority, requestId),
          Boolean.TRUE);
    }
    return priorities;
  }

  /**
   * Every item is marked visible in the map, and availability from getAllRequests is not carried
   * over.
   */
  private Map<String, Boolean> getAllRequests(UserDMARequest dmaRequest)
  {
    // this is exactly only the currently selected request whose name is used for creating the combo menu
    Map<String, Boolean> requests = new LinkedHashMap<String, Boolean>();

    for (String request : getAllRequests(dmaRequest.getRequestName()))
    {

      requests.put(request, Boolean.TRUE);
    }
    return requests;
  }

  /**
   * Full transfer is kept only if the following requests share one software/hardware type. Every
   * other mode is kept only if the previous request does not use full transfer. If the previous
   * request uses full transfer and the following ones mix types, no mode is kept.
   */
  private Map<String, Boolean> getTriggerModes(MDMARequest dmaRequest)
  {


    String requestId = dmaRequest.getRequestNameId();
    Map<String, Boolean> triggerModes = new LinkedHashMap<String, Boolean>();
    boolean onlyAddFullTransfer=dmaRequest.hasPreviousRequestFullTransferMode();
    boolean addFullTransfer=dmaRequest.followingRequestsHaveSameSwHwType();

    for (String triggerMode : dmaRequest.getParameterPossibleValues(triggerParam))
    {
      if (!(triggerMode.equals("MDMA_FULL_TRANSFER")?(!addFullTransfer):onlyAddFullTransfer))

      triggerModes.put(getComment(triggerParam, triggerMode, requestId),
          Boolean.TRUE);
    }
    return triggerModes;
  }

  /**
   * Shows a modal error dialog over the parent frame.
   */
  private void error(String message)
  {
    if (errorInProgress) return;
    errorInProgress = true;
    GuiUtils.showOptionDialog(GuiUtils.getParentFrame(this), message, "Error",
        JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,

        MXGuiUtils.getApplicationIcon());
    errorInProgress = false;
  }

  /**
   * Index 0 of the array is "Select", so more than one entry means at least one flow is free. The
   * new Channel with one "Select" request lives only in the tree model; the service gets a request
   * set once a request is chosen in itemStateChanged. The new last row is expanded and refreshed,
   * and its request row is selected.
   */
  protected boolean addMdmaChannel()
  {
    log.debug("*** addMdmaChannel ***");
    String[] availableChannels = getAllChannels(true);
    if (availableChannels.length>1)
    {
      boolean found=false;
      for (int i=1; i<availableChannels.length && !found; i++)
      {
        if (isavailable[i]) found=true;
      }

       if (!found) return false;

      List<Request> requestList = new ArrayList<Request>();
      Request requestNode = new Request(1, "Select", "");
      requestList.add(requestNode);
      Channel channel = new Channel("", "", "", requestList);




      NoRootTreeTableModel treeTableModel = (NoRootTreeTableModel) getTreeTableModel();

      treeTableModel.addChannel(channel);

      updateUI();

      TreePath treePath = getPathForRow(getRowCount()-1);
      expandPath( treePath ) ;

      refresh();
      int row = getRowCount()-1;
      setRowSelectionInterval(row, row);

      // The request column is selected, so the user picks the request next.
      setColumnSelectionInterval(requestIndex, requestIndex);


      return true;
    }
    else
    {
        // "RefreshDone" is fired now and again after pending events, so listeners waiting for it
        // also run after the dialog closes.
        error("No more available MDMA channel");

        firePropertyChange("RefreshDone", "oldValue", "newValue");
        SwingUtilities.invokeLater(new Runnable()
        {
        public void run()
        {
          firePropertyChange("RefreshDone", "oldValue", "newValue");

        }

        });
    }

    return false;
  }


  /**
   * The owning channel row is found by walking up from the selected row. The offered requests are
   * limited to the kind of the channel's first full transfer request, if one exists. A "Select"
   * placeholder numbered after the existing requests is added, the combos are rebuilt, the channel
   * is expanded, and the new row (channel row plus request count) is selected in the request
   * column.
   */
  protected boolean addMdmaRequest()
  {
    log.debug("*** addMdmaRequest ***");
    int selectedRow = getSelectedRow();

    int channelRow=selectedRow;

    Object object = getPathForRow(selectedRow).getLastPathComponent();
    Channel channel=null;
    if (object instanceof Channel)
    {
      channel=(Channel)object;

    }
    else if (object instanceof Request)
    {
      // walk up until the owning channel row is reached
      channelRow = selectedRow - 1;
      while (getPathForRow(channelRow).getLastPathComponent() instanceof Request)
      {        channelRow--;      }
      channel = (Channel) getPathForRow(channelRow).getLastPathComponent();
    }

    /*
     * If a request of the channel uses full transfer mode, only requests of
     * the same kind (hardware or software) are offered.
     */
    MDMARequest fulltransferRequest=null;
    // Requests of a channel that already uses full transfer are limited to the same kind as its
    // first full transfer request.
    // A channel whose first request is not chosen yet has no request set, so no full transfer.
    MDMARequestSet requestSet=getMdmaRequestSet(channelRow);
    for (MDMARequest mdmaRequest:requestSet == null ? new ArrayList<MDMARequest>() : requestSet.getRequests())
    {

      if (mdmaRequest.hasFullTransferMode()) {
        fulltransferRequest=mdmaRequest;
        break;
      }
    }
    RequestSelection requestSelection=RequestSelection.ALL;
    if (fulltransferRequest!=null)
    {
      if (fulltransferRequest.getRequestName().equals("SW"))
      {
        requestSelection=RequestSelection.SOFTWARE;
      }
      else
      {
        requestSelection=RequestSelection.HARDWARE;
      }
    }

    // Empty selectedRequest yields the service's list with "Select" at index 0, and the
    // availability arrays are read right after.
    String[] availableRequests= getAllRequests("",requestSelection);

    if (availableRequests.length>0)
    {
      boolean found=false;
      for (int i=0; i<availableRequests.length && !found; i++)
      {
        if (isavailable[i]) found=true;
      }

       if (!found) return false;

    Request request = new Request(channel.getRequestList().size() + 1, "Select",
        "");

    channel.addRequest(request);
    channel.renumberRequests();




    updateUI();

    // The row count changed, so every combo and the row maps must be rebuilt.
    treeChanged();


    if ( !isExpanded(channelRow) )
    {
      TreePath treePath = getPathForRow(channelRow);
      expandPath( treePath ) ;
    }



    int row = channelRow+channel.getRequestList().size();
    setRowSelectionInterval(row, row);


    setColumnSelectionInterval(requestIndex, requestIndex);


    return true;
    }
    else
    {
      refreshInProgress=false;
    }


    return false;
  }


  private NoRootTreeTableModel getNoRootTreeTableModel()
  {
    return (NoRootTreeTableModel) getTreeTableModel();
  }




  private Channel getLastChannel()
  {
    return getNoRootTreeTableModel().getLastChannel();
  }





  /**
   * Delegates to MdmaTopPanel's static scroll.
   */
  private void scrollToBottom()
  {

    MdmaTopPanel.scrollToBottom();
  }








  /**
   * Expanding changes which rows exist, so the combos and row maps are rebuilt.
   */
  public void treeExpanded(TreeExpansionEvent event)
  {

    treeChanged();


  }

  /**
   * Collapsing changes which rows exist, so the combos and row maps are rebuilt.
   */
  public void treeCollapsed(TreeExpansionEvent event)
  {

    treeChanged();
  }



  /**
   * A single row is always coherent. Otherwise each selected channel row is checked against the
   * row after it. If that is one of its own requests in an expanded channel, the channel's own
   * coherentSelection decides, and the walk skips the channel and as many entries as it has
   * requests. Other channel rows and request rows advance by one.
   */
  boolean coherentSelection( int[] rows)
  {
    if (rows.length==1) return true;

    int i=0;
    while (i<rows.length)
    {
      int row = rows[i];

      if ( getPathForRow(row).getLastPathComponent() instanceof Channel)
      {
        if (i==rows.length-1) return true;
        int nextRow = rows[i+1];

          if ( getPathForRow(nextRow).getLastPathComponent() instanceof Channel)
          {
            i++;
          }
          else
          {
            Channel channel = (Channel) getPathForRow(row).getLastPathComponent();
            Request request = (Request) getPathForRow(nextRow).getLastPathComponent();


            if (channel.getRequestList().isEmpty() || !channel.getRequestList().contains(request))
            {
              i++;
            }
            else if (isExpanded(row))
              {
                if (!channel.coherentSelection(i, rows)) return false;
                i+=channel.getRequestList().size()+1;
              }

          }

      }
      else if ( getPathForRow(row).getLastPathComponent() instanceof Request)
      {
        i++;
      }

    }
    return true;
  }


  /**
   * Calls getLastPathComponent on getPathForRow(row) without a null check, so the row must be
   * visible.
   */
  protected boolean isChannel(int row)
  {
    return getPathForRow(row).getLastPathComponent() instanceof Channel;
  }

  /**
   * A row without a path counts as not a request.
   */
  protected boolean isRequest(int row)
  {

    TreePath treePath=getPathForRow(row);
    if (treePath!=null) return treePath.getLastPathComponent() instanceof Request;

    return false;
  }


  protected int getSelectedChannelRow()
  {
    return getChannelRowFromRowNumber(getSelectedRow());
  }

  /**
   * Returns -1 for an out-of-range row or a node that is neither channel nor request. For a
   * request row it walks up to the nearest channel row, since requests appear directly under their
   * channel.
   */
  protected int getChannelRowFromRowNumber(int row)
  {

    if (row < 0 || row >= getRowCount()) return -1;

    int channelRow;

    Object object = getPathForRow(row).getLastPathComponent();
    if (object instanceof Channel)
    {
      channelRow = row;

    }
    else if (object instanceof Request)
      {
        // walk up until the owning channel row is reached
        channelRow = row - 1;
        while (getPathForRow(channelRow).getLastPathComponent() instanceof Request)
        {
          channelRow--;
        }
      }
      else return -1;  // is root

     return channelRow;
  }


  /**
   * Null when nothing is selected or the selection has no channel.
   */
  protected Channel getSelectedChannel()
  {
    Channel channel=null;
    int channelRow = getSelectedChannelRow();
    if (channelRow!=-1)
    {
      channel= (Channel) getPathForRow(channelRow).getLastPathComponent();

    }
    return channel;
  }





  /**
   * selection changes when mouse button is pressed on a cell
   */
  public void valueChanged(ListSelectionEvent e)
  {

    // The selection behaviour of the superclass runs first. When the minimum index is -1, the
    // tracked requests are left unchanged.
    super.valueChanged(e);

    DefaultListSelectionModel source = (DefaultListSelectionModel) e.getSource();
    int row1 = source.getMinSelectionIndex();
    int row2 = source.getMaxSelectionIndex();
    log.debug("valueChanged row1=" + row1+ " row2="+row2);


    if (row1 != -1)
    {
      lastSelectedRequest =currentSelectedRequest;

      if (isRequest(row1)) {
        currentSelectedRequest = mdmaRequests.get(row1);
      }
      else {
        currentSelectedRequest = null;
      }
    }


    // A range clears the current request and asks coherentSelection which event to fire; a single
    // row, or no selection, fires "SingleLineSelection" with row1.
    if (row1 != row2)
    {
      currentSelectedRequest = null;
      if (log.isDebugEnabled()) log.debug("lastSelectedRequest=" +
          (lastSelectedRequest == null ? "null" : lastSelectedRequest.getRequestNameId()) +
          " currentSelectedRequest=" +
          (currentSelectedRequest == null ? "null" : currentSelectedRequest.getRequestNameId()));

      int[] rows = getSelectedRows();
      if (coherentSelection(rows))
      {
        firePropertyChange("MultipleLineSelection", "oldValue", row1);
      }
      else
      {
        firePropertyChange("IncoherentMultipleLineSelection", "oldValue", row1);
      }
    }
    else
    {
      if (log.isDebugEnabled()) log.debug("lastSelectedRequest=" +
          (lastSelectedRequest == null ? "null" : lastSelectedRequest.getRequestNameId()) +
          " currentSelectedRequest=" +
          (currentSelectedRequest == null ? "null" : currentSelectedRequest.getRequestNameId()));
      firePropertyChange("SingleLineSelection", "oldValue", row1);
    }
  }

  public void actionPerformed(ActionEvent e)
  {
    if (!refreshInProgress)
    {
      if (e.getSource() instanceof SaveLastValueComboBox)
      {
        SaveLastValueComboBox combo = (SaveLastValueComboBox) e.getSource();
        if (combo.getActionCommand().equals("requestSelect")
            || combo.getActionCommand().equals("channelSelect"))
        {

           }

        else if (combo.getActionCommand().equals("circularitySelect")) {



        }

      }
    }
  }

  /**
   * The NVIC service may be absent, in which case nothing is updated.
   */
  private void updateDmaInterrupts()
  {
    NVICService nvic = mdma.getNVICService();
    if (nvic != null)
    {
      nvic.updateDmaInterrupts();
    }
  }

  /**
   * Inverse of getComment: the value of the first possible value whose comment matches, or null.
   */
  private String getValue(String param, String comment)
  {

    RefParameter ref = mdma.getLastRefParameter(param);
    for (ParamValue val : ref.getPossibleValues())
    {
      if (val.getComment().equals(comment))
      {
        return val.getValue();
      }
    }
    return null;
  }

  /**
   * The target request is the first request of the set for a channel row, and the mapped request
   * for a request row. An "Instance" change moves the request to another flow and updates DMA
   * interrupts when setDMAFlow returns true. Any other parameter is written only if its value
   * differs.
   */
  private void setValue(String param, SelectComboBox combo)
  {
    int selectedRow = combo.getRow();
    if (selectedRow != -1)
    {
      UserDMARequest request = getSelectedRequest(selectedRow);
      if (request != null && combo.getSelectedItem() != null)
      {
        String value = getValue(param, (String) combo.getSelectedItem());

        if (param.equals("Instance"))
        {
          if (request.setDMAFlow(value, controllerName)) updateDmaInterrupts();
        }
        else
        {
          String currentValue = request.getRequestParameterValue(param);
          if (!currentValue.equals(value))
          {
            request.setRequestParameterValue(param, value);
          }
        }
      }
    }
  }

  /**
   * Handles only SELECTED events outside a refresh, and ignores "Select". The work runs between
   * MxSystem refreshing(true) and refreshing(false).
   */
  public void itemStateChanged(ItemEvent e)
  {
    if (!refreshInProgress)
    {
      if (e.getStateChange() == ItemEvent.SELECTED)
      {
        Object src = e.getSource();
        if (src instanceof SaveLastValueComboBox)
        {
          SaveLastValueComboBox combo = (SaveLastValueComboBox) src;

          int row = combo.getRow();

          if (combo.getSelectedItem().toString().equals(selectKeyword)) return;

          MxSystem.getMxSystem().refreshing(true);

            // Choosing a flow used by another set swaps flows: that set takes the old flow, and
            // the whole table is refreshed because two rows change. A free flow only unmaps the
            // old one and refreshes this row.
            if (combo.getCol() == channelIndex)
            {
              log.debug("*** itemStateChanged channel ***");
              String channelExternalName = combo.getSelectedItem().toString();
              String channelInternalName = getValue("Instance", channelExternalName);

              MDMARequestSet otherMdmaRequestSet=mdma.getMDMARequestSet(channelInternalName);

              MDMARequestSet mdmaRequestSet = mdmaChannels.get(row);

              MDMAFlow oldFlow = mdmaRequestSet.getFlow();
              MDMAFlow newFlow = (MDMAFlow) mdma.getFlow(channelInternalName);

              mdmaRequestSet.updateFlow(newFlow);

              if (otherMdmaRequestSet!=null)
              {
                otherMdmaRequestSet.updateFlow(oldFlow);
                newFlow.setMappedMdmaRequest(mdmaRequestSet);

                refresh();



              }
              else
              {
                oldFlow.setMappedMdmaRequest(null);
                refresh(row, row, false);
              }



            }
            else if (combo.getCol() == requestIndex)
            {
              log.debug("*** itemStateChanged request ***");

              String displayedRequestName = combo.getSelectedItem().toString();



              String requestParamValue = getValue("Request", displayedRequestName.split(":")[0]);

              String requestName = mdma.getRequestName(requestParamValue);

              // The previous item decides the case: a real request is renamed in place, while
              // "Select" means the request is created now.
              String lastRequest=combo.getLastSelectedItem().toString();

                  setValue(requestParam, combo);
                  setValueAt(combo.getSelectedItem(), row, combo.getCol());

                  if (!lastRequest.equals(selectKeyword))
                  {

                    MDMARequest mdmaRequest = mdmaRequests.get(row);


                    mdmaRequest = mdma.updateRequestName(requestParamValue, mdmaRequest);


                    refresh(row, row, false);

                  }
                  else
                  {


                    int channelRow = getChannelRowFromRowNumber(row);

                                       Request request = (Request) getPathForRow(row).getLastPathComponent();
                    Channel channel = (Channel) getPathForRow(channelRow).getLastPathComponent();

                    MDMARequest mdmaRequest=null;


                    // The first request of a channel creates the request set on the first free
                    // flow. It fills missing channel name, linear list and low priority defaults,
                    // and records the new request and set at this row and the row above.
                    if (row==channelRow+1)
                    {

                      List<DMAFlow> flows=mdma.getFreeFlows(controllerName);

                      String channelName=flows.get(0).getFlowName();

                      String displayedChannelName = getComment(channelParam, channelName);

                      mdmaRequest = (MDMARequest) mdma.addRequest(channelName, requestName);

                      if (channel.getName().isEmpty()) channel.setName(displayedChannelName);
                      if ( channel.getCircularList().isEmpty()) channel.setCircularList(linearList);
                      if ( channel.getPriority().isEmpty()) channel.setPriority(lowPriority);
                      if (mdmaRequest != null)
                      {
                        mdmaRequests.put(row, mdmaRequest);

                        mdmaChannels.put(row-1, mdma.getMDMARequestSet(mdmaRequest));
                      }
                      else
                      {
                        error("Can't add MDMA request \"" + displayedRequestName +
                            "\"");
                      }
                    }
                    else
                    {
                      // A later request joins the channel's existing flow, copies the channel's
                      // common parameters and aligns its transfer mode with the previous request.
                      String internalChannelName = getValue(channelParam, channel.getName());
                      mdmaRequest = (MDMARequest) mdma.addRequest(internalChannelName, requestName);
                      if (mdmaRequest != null)
                      {

                        mdmaRequest.updateCommonParameters();

                        // align the new request transfer mode with the
                        // previous request in the list
                        mdmaRequest.updateTransferModeParameter();

                        mdmaRequests.put(row, mdmaRequest);

                      }
                      else
                      {
                        error("Can't add MDMA request \"" + displayedRequestName +
                            "\"");
                      }
                    }

                    // A request the service refused ends the handler after the error, and the
                    // service refreshing flag is cleared as at the end.
                    if (mdmaRequest == null)
                    {
                      MxSystem.getMxSystem().refreshing(false);
                      return;
                    }

                    request.setName(displayedRequestName);
                    if (mdmaRequest.hasFullTransferMode()) {
                      request.setTriggerMode(fullTransfer);
                    }
                    else {
                      request.setTriggerMode(bufferTransfer);
                    }

                    // A set that now mixes software and hardware requests changes the choices of
                    // other rows, so all combos are rebuilt. Otherwise only the affected rows are
                    // refreshed with newChannel set, and for a first request that includes the
                    // channel row above.
                    MDMARequestSet requestSet=getMdmaRequestSet(channelRow);

                    if (!requestSet.requestsHaveSameSwHwType())
                    {

                      treeChanged();
                    }
                    else
                    {

                      if (row == channelRow+1) {

                          refresh(row-1, row, true);

                      }
                      else
                      {
                          refresh(row, row, true);

                      }
                    }


                  }
                  lastSelectedRequest=currentSelectedRequest;

                  log.debug("***** itemStateChanged request *****");

                  if (log.isDebugEnabled()) log.debug("lastSelectedRequest=" +
                      (lastSelectedRequest == null ? "null" : lastSelectedRequest.getRequestNameId()) +
                      " currentSelectedRequest=" +
                      (currentSelectedRequest == null ? "null" : currentSelectedRequest.getRequestNameId()));


            }
            else if (combo.getCol() == linkedListIndex)
            {
              // The list mode is stored on the channel's first request, in the Channel node and as
              // a common parameter of every request in the set, whose transfer modes are then
              // updated.
              setValue(linkedListParam, combo);
              setValueAt(combo.getSelectedItem(), row, combo.getCol());

              Object object = getPathForRow(combo.getRow()).getLastPathComponent();
              Channel channel = (Channel) object;


              channel.renumberRequests();

              channel.updateTransferModes();


              String value=getValue(linkedListParam, (String)combo.getSelectedItem());
              int channelRow = getChannelRowFromRowNumber(row);
              MDMARequestSet requestSet=mdmaChannels.get(channelRow);


              requestSet.updateCommonParameter(linkedListParam, value);

              requestSet.updateTransferModes();


              // A non-linear list in a channel that uses full transfer changes trigger choices on
              // several rows, so all combos are rebuilt.
              if (! channel.getCircularList().equals("Linear list")
                  && channel.anyRequestHasFullTransferMode())
              {
                  treeChanged();
              }
              else
              {
                refresh(row, row, false);
              }

            }
            else if (combo.getCol() == priorityIndex)
            {
              // Priority is common to the channel, so it is written to every request of the set.
              setValue(priorityParam, combo);
              setValueAt(combo.getSelectedItem(), row, combo.getCol());

              String value=getValue(priorityParam, (String)combo.getSelectedItem());
              int channelRow = getChannelRowFromRowNumber(row);
              MDMARequestSet requestSet=mdmaChannels.get(channelRow);
              requestSet.updateCommonParameter(priorityParam, value);
              refresh(row, row, false);

            }


             else if (combo.getCol() == triggerIndex)
            {

              MDMARequest request = getSelectedRequest(row);
              String oldTriggerValue=request.getRequestParameterValue(triggerParam);
              setValue(triggerParam, combo);
              String newTriggerValue=request.getRequestParameterValue(triggerParam);


              setValueAt(combo.getSelectedItem(), row, combo.getCol());


              // Switching a request to full transfer also updates the transfer modes of the
              // requests after it.
              if (newTriggerValue.equals("MDMA_FULL_TRANSFER"))
                request.updateFollowingTransferModes();

              // Entering or leaving full transfer can change the channel's list type. A non-empty
              // result is copied to the Channel node, and all combos are rebuilt.
              if (oldTriggerValue.equals("MDMA_FULL_TRANSFER") || newTriggerValue.equals("MDMA_FULL_TRANSFER"))
              {
                String listType=request.updateChannelTransferListType();

                if (!listType.isEmpty())
                {
                  int channelRow = getChannelRowFromRowNumber(row);
                  Channel channel = (Channel) getPathForRow(channelRow).getLastPathComponent();
                  channel.setCircularList(listType);

                  channel.renumberRequests();
                }
                treeChanged();
              }
              else
              {
                  refresh(row, row, false);

              }

            }

          MxSystem.getMxSystem().refreshing(false);

        }
      }
    }
  }












  /**
   * Deleting a channel row removes its whole request set. Deleting a request row removes only that
   * request when the set has more than one, and otherwise the whole set. A row without a service
   * object is treated as deleted. After a deletion, interrupts are updated and "EmptySelection" is
   * fired.
   */
  protected boolean removeRow(int row)
  {
    if (row <0 || row >=getRowCount())
    {
     return false;
    }
    boolean deleted=true;
    Object object = getPathForRow(row).getLastPathComponent();
    if (object instanceof Channel)
    {

      MDMARequestSet mdmaRequestSet = mdmaChannels.get(row);
      if (mdmaRequestSet != null)
      {
        MxSystem.getMxSystem().refreshing(true);
        deleted = mdma.deleteRequestSet(mdmaRequestSet);
        MxSystem.getMxSystem().refreshing(false);
        mdmaChannels.remove(row);
        mdmaRequests.remove(row);
      }
    }
    else if (object instanceof Request)
    {
      int channelRow = row - 1;
      while (getPathForRow(channelRow).getLastPathComponent() instanceof Request)
      {
        channelRow--;
      }

      MDMARequestSet mdmaRequestSet = mdmaChannels.get(channelRow);
      MDMARequest mdmaRequest = mdmaRequests.get(row);



      if (mdmaRequest != null)
      {

        // remove row if mdmRequestSet contains at least two request
        // otherwise delete mdmREquestSet
        if (mdmaRequestSet.getRequests().size() > 1)
        {
          MxSystem.getMxSystem().refreshing(true);
          deleted = mdmaRequestSet.deleteRequest(mdmaRequest);
          MxSystem.getMxSystem().refreshing(false);
          mdmaRequests.remove(row);
        }
        else
        {
          MxSystem.getMxSystem().refreshing(true);
          deleted = mdma.deleteRequestSet(mdmaRequestSet);
          MxSystem.getMxSystem().refreshing(false);
          mdmaChannels.remove(channelRow);
          mdmaRequests.remove(row);
        }



      }
    }

    if (deleted)
    {
      updateMdmaInterrupt();
      firePropertyChange("EmptySelection", "oldValue", "newValue");
    }

    return deleted;
  }


  /**
   * The NVIC service may be absent, in which case nothing is updated.
   */
  private void updateMdmaInterrupt()
  {
    NVICService nvic = mdma.getNVICService();
    if (nvic != null)
    {
      nvic.updateMdmaInterrupt();
    }
  }

  /**
   * Restores the snapshot taken by update or the last successful apply.
   */
  public void cancel()
  {

    mdma.restoreConfiguration(previousMdmaRequestSets);
  }

  /**
   * The snapshot is replaced only when every channel is complete; otherwise the old one is kept
   * and an error is shown.
   */
  public void apply()
  {


    if (isComplete())
    {
      previousMdmaRequestSets = mdma.storeConfiguration(controllerName);
    }
    else {
      error("Can't save incomplete configuration");
    }
  }

  public void ok()
  {
    updateChannelListModesAfterOk();
  }

  /**
   * Applies updateChannelListMode to each visible channel row.
   */
  public void updateChannelListModes()
  {
    for (int row=0; row<getRowCount(); row++)
    {
      if (getPathForRow(row).getLastPathComponent() instanceof Channel)
      {
        updateChannelListMode( row);
      }
    }

  }

  /**
   * A channel left with one request cannot loop on the second transfer, so a first request with
   * that mode is set back to the linear list value. Requests are renumbered in every case.
   */
  public void updateChannelListMode(int row)
  {
    MDMARequest mdmaRequest;

    if (getPathForRow(row).getLastPathComponent() instanceof Request) return;

    Channel channel=(Channel)getPathForRow(row).getLastPathComponent();
    if (channel.getRequestList().size()==1)
    {
      channel.updateCircularMode();
      MDMARequestSet mdmaRequestSet=mdmaChannels.get(row);
      if (mdmaRequestSet!=null)
      {

        mdmaRequest=(MDMARequest)mdmaRequestSet.getFirstRequest();

        if (mdmaRequest != null && mdmaRequest.getRequestParameterComment(linkedListParam).equals(circularListLoopingOnSecondTransfer))
        {
          mdmaRequest.setRequestParameterValue(linkedListParam,getValue(linkedListParam, linearList));
        }
      }
    }
    channel.renumberRequests();
  }

  public void updateChannelListModesAfterOk()
  {
    for (int row=0; row<getRowCount(); row++)
    {
      if (getPathForRow(row).getLastPathComponent() instanceof Channel)
      {
        updateChannelListModeAfterOk( row);
      }
    }

  }

  /**
   * Like updateChannelListMode, but a two-request channel whose second request is still "Select"
   * first loses that request in the tree model. It then gets the same single-request list fix.
   */
  public void updateChannelListModeAfterOk(int row)
  {
    MDMARequest mdmaRequest;

    if (getPathForRow(row).getLastPathComponent() instanceof Request) return;

    Channel channel=(Channel)getPathForRow(row).getLastPathComponent();
    if (channel.getRequestList().size()==1)
    {
      channel.updateCircularMode();
      MDMARequestSet mdmaRequestSet=mdmaChannels.get(row);
      if (mdmaRequestSet!=null)
      {

        mdmaRequest=(MDMARequest)mdmaRequestSet.getFirstRequest();

        if (mdmaRequest != null && mdmaRequest.getRequestParameterComment(linkedListParam).equals(circularListLoopingOnSecondTransfer))
        {
          mdmaRequest.setRequestParameterValue(linkedListParam,getValue(linkedListParam, linearList));
        }
      }
    }

    // drop a second request that is still undefined
    else if (channel.getRequestList().size()==2)
    {
      if ( channel.getRequest(1).getName().equals(selectKeyword)) {

      channel.getRequestList().remove(1);

      channel.updateCircularMode();
      MDMARequestSet mdmaRequestSet=mdmaChannels.get(row);
      if (mdmaRequestSet!=null)
      {

        mdmaRequest=(MDMARequest)mdmaRequestSet.getFirstRequest();

        if (mdmaRequest != null && mdmaRequest.getRequestParameterComment(linkedListParam).equals(circularListLoopingOnSecondTransfer))
        {
          mdmaRequest.setRequestParameterValue(linkedListParam,getValue(linkedListParam, linearList));
        }
      }
    }

    }
    channel.renumberRequests();
  }



  /**
   * Null when no row is selected.
   */
  protected MDMARequest getSelectedRequest()
  {
    MDMARequest mdmaRequest = null;
    int row = getSelectedRow();
    if (row != -1)
    {
      mdmaRequest = getSelectedRequest(row);
    }
    return mdmaRequest;
  }

  /**
   * A channel row yields the first request of its set, and a request row the request mapped to it;
   * a row with no mapping yields null.
   */
  protected MDMARequest getSelectedRequest(int row)

  {
    MDMARequest mdmaRequest = null;
    if (isChannel(row))
    {
      MDMARequestSet requestSet=mdmaChannels.get(row);
      if (requestSet!=null)
      {
        mdmaRequest = (MDMARequest) requestSet.getFirstRequest();

      }
    }
    else
    {
      mdmaRequest = mdmaRequests.get(row);

    }

    return mdmaRequest;
  }


  protected MDMARequest getLastSelectedRequest()
  {
    return lastSelectedRequest;
  }

  /**
   * Assumes a selection exists; getSelectedRow must return a row that has a path.
   */
  protected boolean isChannelSelected()
  {
    boolean selected=false;

    int row = getSelectedRow();
    Object object = getPathForRow(row).getLastPathComponent();

    if (object instanceof Channel) {
        selected=true;
    }

    return selected;
  }



  protected MDMARequestSet getMdmaRequestSet( int row)
  {
    MDMARequestSet requestSet=mdmaChannels.get(row);
    return requestSet;
  }


  protected MDMARequest getMdmaRequest( int row)
  {

    MDMARequest request=mdmaRequests.get(row);
    return request;
  }


  /**
   * True only when every channel of the tree model reports itself complete; an empty channel list
   * counts as complete.
   */
  protected boolean isComplete()
  {

    boolean complete=true;
    NoRootTreeTableModel treeTableModel = (NoRootTreeTableModel) getTreeTableModel();

    for (Channel channel : treeTableModel.getChannelList())
    {
      if(!channel.isComplete())
      {
        complete=false;
        break;
      }

    }

    return complete;

  }





}
