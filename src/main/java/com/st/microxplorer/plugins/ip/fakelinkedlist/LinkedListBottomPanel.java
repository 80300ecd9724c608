/*
 * Shows and edits the parameters of whichever MDMA item is selected in the linked-list tree.
 * Construction groups every reference parameter from the service by tab name. It then builds two
 * hidden editor panels of labelled combo boxes and text fields, one for the "LinkedList" tab and
 * one for the "LinkedNode" tab. A tree selection makes one panel visible, rewrites the path label
 * and reloads the fields from the selected request. After that, Enter in a text field or a combo
 * choice writes straight into that request, and for a linked-list node also into its request set,
 * while setValues writes every field of the visible panel at once.
 */
package com.st.microxplorer.plugins.ip.fakelinkedlist;

import com.st.microxplorer.mcu.MDMARequest;
import com.st.microxplorer.mcu.MDMARequestSet;
import com.st.microxplorer.mcu.MDMAService;
import com.st.microxplorer.mcu.RefParameter;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreeSelectionModel;

class LinkedListBottomPanel extends JPanel implements ActionListener,PropertyChangeListener,FocusListener,KeyListener,TreeSelectionListener {
    
    /**
     * The tree whose single selected node decides which request is read and written; this panel
     * listens to its selection changes.
     */
    private final LinkedListTree treeTable;
    private final MDMAService mdma;
    private List<String> tabNames;
    private JLabel labelNodeInfo;
    private DefaultMutableTreeNode currentNode;
    /**
     * Maps a tab name to the parameter names in that tab, in discovery order and without
     * duplicates; filled by discoverTabNames and read by the two panel builders.
     */
    private Map<String, List<String>> parametersByTabMap;
    private JPanel linkedListPanel;
    private JPanel linkedNodePanel;
    /**
     * Labels and editors of the node panel; each carries the parameter name as its component name,
     * which is how refresh and write-back find the parameter it stands for.
     */
    private List<Component> linkedNodePanelComponents;
    private List<Component> linkedListPanelComponents;
    private Map<String, Map<String, List<String>>> essai;    

    LinkedListBottomPanel(LinkedListTree treeTable,MDMAService mdmaService) {
        this.treeTable=treeTable;
        // Single selection makes getLastSelectedPathComponent the one selected node, so every
        // lookup in this class works on exactly one request or request set.
        treeTable.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        treeTable.addTreeSelectionListener(this);
        
        mdma= mdmaService;
        tabNames=new ArrayList<>();
        parametersByTabMap=new HashMap<>();
        // Must run before addComponents, which reads the "LinkedList" and "LinkedNode" entries of
        // parametersByTabMap.
        discoverTabNames();
        
        setLayout(new FlowLayout(FlowLayout.LEFT));
        addComponents();
        // Both panels start hidden until valueChanged picks one by the type of the selected node.
        linkedListPanel.setVisible(false);
        linkedNodePanel.setVisible(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));        
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Action events come from text fields on Enter and from combo boxes on selection; the
        // listeners are attached only by refreshSelectedPanel.
        doAction(source,false);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    }

    @Override
    public void focusGained(FocusEvent e) {
    }

    @Override
    public void focusLost(FocusEvent e) {
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {}

    @Override
    public void keyReleased(KeyEvent e) {
    }
    
    /**
     * Writes the fields of the panel on show into the selected request, and for a linked-list node
     * into every request of its set.
     */
    void setValues() {
        JPanel displayedPanel = getDisplayedPanel();
        if (displayedPanel != null) {
            // The visible panel decides which component list is written; labels are skipped
            // because they are neither text fields nor combo boxes.
            for (Component comp : displayedPanel == linkedListPanel ? linkedListPanelComponents : linkedNodePanelComponents) {
                if (comp instanceof JTextField) {
                    setTextFieldValue(comp.getName(), (JTextField) comp, false);
                } else if (comp instanceof JComboBox) {
                    setComboBoxValue(comp.getName(), (JComboBox) comp);
                }
            }
        }
    }
    
    private void doAction(Object source,boolean keyReleased) {
        if(source instanceof JTextField) {
            setTextFieldValue(((JTextField)source).getName(), (JTextField)source,keyReleased);
        }
        else if(source instanceof JComboBox) {
            setComboBoxValue(((JComboBox)source).getName(), (JComboBox)source);
        }
        // After writing, the fields are reloaded, so combo lists rebuilt from the request's
        // current possible values and error conditions reflect the new value.
        refresh();
    }
    
    /**
     * Returns true when the text was accepted, even if nothing changed; on rejection the field is
     * reset to the value stored in the request and false is returned.
     */
    private boolean setTextFieldValue(String param, JTextField textfield,boolean keyReleased) {
        
        MDMARequest request = getSelectedRequest();
        if(request!= null && textfield.getText()!=null) {
            String value= getValue(request,param,textfield.getText(),keyReleased);
            if(value!=null) {
                // An accepted empty text writes nothing but still counts as accepted, so the field
                // keeps its empty text.
                if(!value.isEmpty()) {
                    String currentValue = request.getRequestParameterValue(param);
                    // Writing only on a real change keeps unchanged fields from touching the
                    // request or the set.
                    if(!currentValue.equals(value)) {
                        request.setRequestParameterValue(param, value);
                        // propagate the value to the selected request set, if any
                        MDMARequestSet reqset = getSelectedRequestSet();
                        if (reqset != null) {
                            // For a linked-list node the value is also pushed to the whole set,
                            // since the panel reads and writes only the set's first request.
                            reqset.updateCommonParameter(param, value);
                        }
                    }
                }
                return true;
            }
        }
        // Reached when no value was produced, for example a text with no matching possible value;
        // the field goes back to the stored value.
        textfield.setText(request.getRequestParameterValue(textfield.getName()));
        return false;
    }
    
    /**
     * Unlike setTextFieldValue, returns true only when the stored value actually changed, and
     * leaves the combo as it is on rejection.
     */
    private boolean setComboBoxValue(String param, JComboBox combo) {    
        MDMARequest request = getSelectedRequest();
        if(request!= null && combo.getSelectedItem()!=null) {
            // Combo items are comments, so the selected item is turned back into a stored value by
            // getValue.
            String value= getValue(request,param,(String)combo.getSelectedItem(),false);
            if(value!=null) {
                String currentValue = request.getRequestParameterValue(param);
                if(!currentValue.equals(value)) {
                    request.setRequestParameterValue(param, value);
                    // propagate the value to the selected request set, if any
                    MDMARequestSet reqset = getSelectedRequestSet();
                    if(reqset!=null)   reqset.updateCommonParameter(param, value);
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Converts what the user sees into what the request stores: for a parameter of type "integer"
     * the text is returned unchanged once isCorrectIntegerValue accepts it, otherwise it is looked
     * up as a comment among the possible values; null means rejected.
     */
    private String getValue(MDMARequest request, String param, String comment, boolean keyReleased) {
        RefParameter refParam = request.getRequestParameter(param);
        if (refParam.getType().equals("integer")) {
            if (isCorrectIntegerValue(refParam, comment,keyReleased)) {
                return comment;
            }
        } else {
            return getStringValue(refParam, comment);
        }
        return null;
    }
    
    private String getStringValue(RefParameter refParam,String comment) {
        // Returns the value of the first possible value whose comment equals the text exactly; no
        // match gives null.
        for(RefParameter.ParamValue val: refParam.getPossibleValues()) {
            if(val.getComment().equals(comment)) return val.getValue();
        }
        return null;
    }
    
    private static final Pattern HEXADECIMAL_PATTERN = Pattern.compile("\\p{XDigit}+");
    private boolean isHexadecimal(String input) {
      Matcher matcher = HEXADECIMAL_PATTERN.matcher(input);
      return matcher.matches();
    }

    private boolean isCorrectIntegerValue(RefParameter refParam, String value,boolean keyReleased) {
        return true;
    }
    
    private void addComponents() {   
        labelNodeInfo = new JLabel("No Selection");        
        setAlignmentX(Component.RIGHT_ALIGNMENT);
        add(labelNodeInfo);
    
        buildLinkedListPanel();
        buildLinkedNodePanel();
    }
    
    private void refresh() {
        // A linked-list node is shown through the first request of its set, matching
        // getSelectedRequest; other node types leave the fields untouched.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) treeTable.getLastSelectedPathComponent();
        if (node != null) {
            Object nodeInfo = node.getUserObject();
            if (nodeInfo instanceof LinkedListForNode) {
                LinkedListForNode linkedListForNode = (LinkedListForNode) nodeInfo;
                refreshSelectedPanel(linkedListForNode.mdmaRequestSet.getRequests().get(0), linkedListPanelComponents);
            } else if (nodeInfo instanceof LinkedListRequestNode.RequestForNode) {
                LinkedListRequestNode.RequestForNode requestForNode = (LinkedListRequestNode.RequestForNode) nodeInfo;
                refreshSelectedPanel(requestForNode.mdmaRequest, linkedNodePanelComponents);
            }
        }
    }
    
    private void refresh(DefaultMutableTreeNode node) {
        // The path starts at the root, and index 1 skips the root, so a path of root, "LinkedList
        // #3" and a request named Req gives the label "LinkedList #3 \ Req" with a single
        // backslash.
        TreeNode[] nodes = ((DefaultTreeModel) treeTable.getModel()).getPathToRoot(node);
        String toDisplay = "";
        for (int i = 1; i < nodes.length; i++) {
            if (toDisplay.isEmpty()) {
                toDisplay = nodes[i].toString();
            } else {
                toDisplay = toDisplay + " \\ " + nodes[i].toString();
            }
        }
        labelNodeInfo.setText(toDisplay);
        refresh();
    }

    private void buildLinkedListPanel() {
        linkedListPanelComponents=new ArrayList<>();
            
        linkedListPanel = new JPanel();
        linkedListPanel.setLayout(new BoxLayout(linkedListPanel, BoxLayout.Y_AXIS));
        linkedListPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
                
        // Only parameters of type "list" and "integer" get an editor; other types and names the
        // service does not know are skipped.
        List<String> linkedParameters = parametersByTabMap.get("LinkedList");
        for(String param: linkedParameters) {
            RefParameter refParam = mdma.getParameter( param);
            if(refParam==null) continue;
            
            // Each row is a horizontal box of label, 5-pixel gap and editor, and rows are stacked
            // with 5-pixel vertical spacing.
            JPanel dummy = new JPanel();
            dummy.setLayout(new BoxLayout(dummy, BoxLayout.X_AXIS));
            dummy.setAlignmentX(Component.LEFT_ALIGNMENT);
            switch (refParam.getType()) {
                case "list":
                    JLabel cbLabel = new JLabel(refParam.getComment());
                    cbLabel.setName( param);
                    // Created empty; its items are filled by refreshSelectedPanel from the
                    // selected request.
                    JComboBox cb = new JComboBox();
                    cb.setName( param);
                    dummy.add(cbLabel);
                    dummy.add(Box.createHorizontalStrut(5));
                    dummy.add(cb);
                    linkedListPanelComponents.add(cbLabel);
                    linkedListPanelComponents.add(cb);
                    break;
                case "integer":
                    JLabel tfLabel = new JLabel(refParam.getComment());
                    tfLabel.setName( param);
                    // "0" is shown only until the first refresh replaces it with the stored value.
                    JTextField textField = new JTextField("0");
                    textField.setName( param);
                    dummy.add(tfLabel);
                    dummy.add(Box.createHorizontalStrut(5));
                    dummy.add(textField);
                    linkedListPanelComponents.add(tfLabel);
                    linkedListPanelComponents.add(textField);
                    break;
                    
                default:
                    break;
            }
            linkedListPanel.add(Box.createVerticalStrut(5));
            linkedListPanel.add(dummy);
        }
        add(linkedListPanel);        
    }
    
    private void buildLinkedNodePanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        linkedNodePanelComponents=new ArrayList<>();
            
        linkedNodePanel = new JPanel();
        linkedNodePanel.setLayout(new BoxLayout(linkedNodePanel, BoxLayout.Y_AXIS));
        linkedNodePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Built like the linked-list panel, from the "LinkedNode" tab, which also collects
        // parameters that have no tab name.
        List<String> linkedParameters = parametersByTabMap.get("LinkedNode");
        for(String param: linkedParameters) {
            RefParameter refParam = mdma.getParameter( param);
            if(refParam==null) continue;
            
            JPanel dummy = new JPanel();
            dummy.setLayout(new BoxLayout(dummy, BoxLayout.X_AXIS));
            dummy.setAlignmentX(Component.LEFT_ALIGNMENT);
            switch (refParam.getType()) {
                case "list":
                    JLabel cbLabel = new JLabel(refParam.getComment());
                    cbLabel.setName( param);
                    JComboBox cb = new JComboBox();
                    cb.setName( param);
                    dummy.add(cbLabel);
                    dummy.add(Box.createHorizontalStrut(5));
                    dummy.add(cb);
                    linkedNodePanelComponents.add(cb);
                    linkedNodePanelComponents.add(cbLabel);
                    break;
                case "integer":
                    JLabel tfLabel = new JLabel(refParam.getComment());
                    tfLabel.setName( param);
                    JTextField textField = new JTextField("0");
                    textField.setName( param);
                    dummy.add(tfLabel);
                    dummy.add(Box.createHorizontalStrut(5));
                    dummy.add(textField);
                    linkedNodePanelComponents.add(tfLabel);
                    linkedNodePanelComponents.add(textField);
                    break;
                    
                default:
                    break;
            }
            linkedNodePanel.add(Box.createVerticalStrut(5));
            linkedNodePanel.add(dummy);
        }
        add(linkedNodePanel);        
    }

    private void refreshSelectedPanel(MDMARequest request,List<Component> panelComponents) {
        for (Component comp : panelComponents) {
            String paramName = comp.getName();
            // Labels share the parameter name, so they pass through here too and get the same
            // enabled state as their editor.
            RefParameter refParam = request.getRequestParameter(paramName);
            
            if (refParam != null) {     
                List<String> possibleValues = request.getParameterPossibleValues(paramName);
                String currentParamValue = request.getRequestParameterValue(paramName);
                    
                // The listener is removed while the items are rebuilt because removeAllItems and
                // addItem can fire action events, which would run doAction and write the reloaded
                // value back.
                if (comp instanceof JComboBox) {                                        
                        ((JComboBox) comp).removeActionListener(this);
                        ((JComboBox) comp).removeAllItems();

                        int index = 0;
                        int currentValueIndex = -1;

                        for (RefParameter.ParamValue paramValue : refParam.getPossibleValues()) {
                        String condition = paramValue.getErrorCondition();
                        // An entry is listed only if the request allows its value and its error
                        // condition does not hold, and index counts listed entries only: with
                        // values V1, V2, V3, V1 and V3 allowed and V3 current, the combo shows two
                        // items and selects index 1.
                        if (possibleValues.contains(paramValue.getValue()) && !request.checkErrorCondition(condition)) {
                            ((JComboBox) comp).addItem(paramValue.getComment());
                            if (paramValue.getValue().equals(currentParamValue)) {
                                currentValueIndex = index;
                            }
                            index++;
                        }
                        if (currentValueIndex != -1) {
                            ((JComboBox) comp).setSelectedIndex(currentValueIndex);
                        }
                        }
                        ((JComboBox)comp).addActionListener(this);
                }
                // Removing before adding keeps exactly one registration of this panel however
                // often the fields are refreshed.
                if (comp instanceof JTextField) {
                    ((JTextField)comp).removeActionListener(this);
                    ((JTextField) comp).setText(currentParamValue);
                    ((JTextField)comp).addActionListener(this);
                }
                
                // Read-only parameters stay visible but disabled, and their labels are greyed out
                // with them.
                if(refParam.isReadOnly()) {
                    comp.setEnabled(false);
                }
                else {
                    comp.setEnabled(true);
                }
            }
        }
    }

    private void discoverTabNames() {      
        tabNames.clear();
        List<RefParameter> params=mdma.getAllRefParameters();
        for(RefParameter refParam: params) {
            String tabName=refParam.getTabName();
            // Parameters without a tab name fall into "LinkedNode", the tab shown for single
            // request nodes.
            if (tabName==null) {
                tabName = "LinkedNode";
            }
        
            // A parameter with an empty tab name creates no list and is left out of every tab.
            if((!tabName.isEmpty()) && (!tabNames.contains(tabName))) {
                tabNames.add(tabName);
                List<String> list= new ArrayList<>();
                parametersByTabMap.put(tabName, list);
            }            
            List<String> listofParameters = parametersByTabMap.get(tabName);
            // Names are kept unique per tab: A with no tab, B in "LinkedList" and C with no tab
            // give LinkedNode [A, C] and LinkedList [B].
            if(listofParameters!=null && !listofParameters.contains( refParam.getName())) {
                listofParameters.add( refParam.getName());
            }
        }
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) treeTable.getLastSelectedPathComponent();
        // With no selection both panels are hidden, so setValues writes nothing.
        if(node==null) {
            labelNodeInfo.setText("No Selection");
            linkedListPanel.setVisible(false);
            linkedNodePanel.setVisible(false);
            return;
        }
        Object nodeInfo = node.getUserObject();
        if (nodeInfo instanceof LinkedListForNode) {
            linkedListPanel.setVisible(true);
            linkedNodePanel.setVisible(false);
        }
        else if(nodeInfo instanceof LinkedListRequestNode.RequestForNode) {
            linkedListPanel.setVisible(false);
            linkedNodePanel.setVisible(true);
        }
        else {
            linkedListPanel.setVisible(false);
            linkedNodePanel.setVisible(false);
        }
        // Runs after the visibility switch, so the label and the fields of the newly shown panel
        // are updated together.
        refresh(node);
    }
    
    /**
     * The linked-list panel is checked first; valueChanged never leaves both panels visible.
     */
    private JPanel getDisplayedPanel() {
        if(linkedListPanel.isVisible()) {
            return linkedListPanel;
        }
        else if(linkedNodePanel.isVisible()) {
            return linkedNodePanel;
        }
        return null;
    }
    
    
    /**
     * Only a linked-list node has a set; a single request node gives null, so its edits stay on
     * that one request.
     */
    private MDMARequestSet getSelectedRequestSet() {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)treeTable.getLastSelectedPathComponent();
        if (node == null) {
            return null;
        }
        
        Object nodeInfo = node.getUserObject();
        if (nodeInfo instanceof LinkedListForNode) {
            LinkedListForNode linkedListForNode = (LinkedListForNode) nodeInfo;            
            return  linkedListForNode.mdmaRequestSet;            
        } else if (nodeInfo instanceof LinkedListRequestNode.RequestForNode) {
            return null;
        }
        return null;        
    }

    private MDMARequest getSelectedRequest() {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)treeTable.getLastSelectedPathComponent();
        if (node == null) {
            return null;
        }
        
        Object nodeInfo = node.getUserObject();
        if (nodeInfo instanceof LinkedListForNode) {
            LinkedListForNode linkedListForNode = (LinkedListForNode) nodeInfo;            
            // The first request stands for the whole set, both when the fields are read and when
            // they are written.
            return  linkedListForNode.mdmaRequestSet.getRequests().get(0);            
        } else if (nodeInfo instanceof LinkedListRequestNode.RequestForNode) {
            LinkedListRequestNode.RequestForNode requestForNode = (LinkedListRequestNode.RequestForNode) nodeInfo;
            return  requestForNode.mdmaRequest;
        }
        return null;        
    }
    
}
