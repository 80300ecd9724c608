/*
 * Edits the settings of the one request selected in a tree table or a flat table, reading and
 * writing its parameter values through MDMARequest and the shared MDMAService. Construction builds
 * labels, text fields and combo boxes in a grid, drops most of them when the service is
 * splittable, and fills them with reference defaults. Selection changes arrive through
 * propertyChange, which enables or disables the request and channel groups and calls refresh to
 * reload every component from the selected request. User edits arrive through actionPerformed,
 * keyReleased and focusLost; doAction validates each edit, writes it to the request and rebuilds
 * the combos that depend on it. The refreshInProgress flag silences these listeners while the
 * panel fills components itself, and displayedRequest names the request whose values the text
 * fields hold, so setValues writes back only to it.
 */
package com.st.microxplorer.plugins.ip.mdma;

import com.st.components.swing.GuiUtils;
import com.st.microxplorer.mcu.MDMARequest;
import com.st.microxplorer.mcu.MDMAService;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.util.MXGuiUtils;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registers itself as the listener for every field and combo it builds, so doAction tells them
 * apart by object identity, and focusLost tells them apart by the component name given with
 * setName.
 */
public class MdmaBottomPanel extends JPanel
                              implements ActionListener,
                                         PropertyChangeListener,
                                         FocusListener,
                                         KeyListener
{
    /**
     * Parameter components; the ones built inside a display-flag block stay null when that flag is
     * false, so code that touches them tests either the flag or the reference first.
     */
    JLabel      jLabelTransferLength;
    JTextField  jTextFieldTransferLength;
    JLabel      jLabelDataAlignment;
    JComboBox   jComboBoxDataAlignment = null;
    JLabel      jLabelMaskAddress = null;
    JTextField  jTextFieldMaskAddress = null;
    JLabel      jLabelMaskData = null;
    JTextField  jTextFieldMaskData = null;
    JLabel      jLabelSource;
    JLabel      jLabelDestination;
    JLabel      jLabelIncrementMode;
    JComboBox   jComboBoxIncrementSrcAddr;
    JComboBox   jComboBoxIncrementDestAddr;
    JLabel      jLabelDataWidth = null;
    JComboBox   jComboBoxSourceDataWidth = null;
    JComboBox   jComboBoxDestinationDataWidth = null;
    JLabel      jLabelAddress;      
    JLabel      jLabelBurstSize = null;
    JComboBox   jComboBoxSourceBurstSize = null;
    JComboBox   jComboBoxDestinationBurstSize = null;
    JLabel      jLabelBlockAddressOffset = null;
    JTextField  jTextFieldSrcBlockAddrOffset = null;    
    JTextField  jTextFieldDestBlockAddrOffset = null; 
    JSeparator  jSeparatorVertical;
    JSeparator  jSeparatorHorizontal;
    JLabel      jLabelEndianness = null;
    JComboBox   jComboBoxEndianness = null;
    /**
     * At most one of the two tables is set, by the matching constructor; when both are null,
     * getSelectedRequest returns null and every edit handler returns early.
     */
    private MdmaTreeTable  treeTable = null;
    private MdmaTable table = null;
    MDMAService mdma;
    /**
     * True while the panel fills components itself; doAction returns at once while it is set, so
     * action events fired by removeAllItems, addItem or setSelectedIndex are not written back into
     * the request.
     */
    boolean refreshInProgress = false;
    /**
     * Set while error() shows its dialog, so a second validation failure during that time does not
     * open another dialog on top of it.
     */
    boolean errorInProgress = false;
    /**
     * Maps request parameter names to their components; a hidden component is stored as null,
     * which fails the instanceof tests in setTextValue, getTextValue and
     * setComboboxPossibleValues, so those calls change no component.
     */
    private Map<String, JComponent> parameterComponentMap;
    private final int hGap = 10;
    private final int vGap = 10;
    final static Logger log = LogManager.getLogger(MdmaBottomPanel.class.getName());
    /**
     * Burst values captured in focusGained when the transfer length field gains focus; keystroke
     * updates pass them on so the burst combos reselect them when the new length still allows
     * them, and an empty value skips that step.
     */
    String initialSourceBurstSize = "";
    String initialDestinationBurstSize = "";
    // flag to show/hide specific parameters for linux device tree display.
    private boolean displayDataAlignment = true;
    /**
     * All eight flags start true and only setLinuxDeviceTreeDisplay clears them, all at once, so
     * the panel has either the full layout or the reduced one.
     */
    private boolean displayDataWidth = true;
    private boolean displayAddressDataMask = true;
    private boolean displayBurstSize = true;
    private boolean displayBlockAddressOffset = true;
    private boolean displayEndianness = true;
    /**
     * Gates the layout of every row after the first parameter row, the two separators and the
     * endianness row.
     */
    private boolean displayAllRows = true;
    private boolean displayAdditionnalParameters = true;
    /**
     * These two flags record the state last passed to enableRequestComponents and
     * enableChannelComponents; isUsed combines them to decide visibility and scroll bar handling.
     */
    private boolean isChannelComponentsEnabled = false;
    private boolean isRequestComponentsEnabled = false;
    /**
     * Address, block count and block data length components exist only when
     * displayAdditionnalParameters is true.
     */
    private JTextField jTextFieldSrcAddress; 
    private JTextField jTextFieldDestAddress; 
    private JLabel jLabelBlockCount; 
    private JTextField jTextFieldBlockCount;
    private JLabel jLabelBlockDataLength; 
    private JTextField jTextFieldBlockDataLength;
    // The request whose values the text fields show, or null while they show the defaults.
    private MDMARequest displayedRequest = null;

    
    
    /**
     * With no table, getSelectedRequest always returns null, so this panel only ever shows the
     * reference defaults.
     */
    public MdmaBottomPanel( MDMAService mdmaService) {
        super();
        mdma = mdmaService;
        addComponents();
    }

    /**
     * The tree table is kept to look up the selected request; propertyChange casts nothing from
     * the event and reads this field instead.
     */
    public MdmaBottomPanel( MdmaTreeTable treeTable, MDMAService mdmaService) {
        super();
        this.treeTable = treeTable;
        this.mdma = mdmaService;
        addComponents();
    }
    
    /**
     * The flat table is kept to look up the selected request and its selected row in
     * propertyChange.
     */
    public MdmaBottomPanel( MdmaTable table, MDMAService mdmaService) {
        super();
        this.table = table;
        this.mdma = mdmaService;
        addComponents();
    }
   
    /**
     * The display flags must be cleared before any component is built, because each creation block
     * and the layout below test them. Every label, field and combo is created disabled; only a
     * selection handled in propertyChange turns them on.
     */
    private void addComponents() {
    	if(mdma.isSplittable()) {
    		setLinuxDeviceTreeDisplay();
    	}
        // Grid columns: 0 and 1 hold a request-wide label and value, 2 the label of a
        // source/destination pair, 3 and 5 the source and destination values, and 4 the vertical
        // separator.
        setLayout( new GridBagLayout()); 
        setBorder(BorderFactory.createTitledBorder("MDMA Request Settings"));

        jLabelTransferLength = new JLabel( "Buffer Transfer Length", SwingConstants.LEFT);
        jLabelTransferLength.setEnabled(false);
        
        // Text fields get action, key and focus listeners: Enter goes through actionPerformed with
        // strict checks, each released key through keyReleased with partial input tolerated, and
        // leaving the field through focusLost, which reloads it from the request.
        jTextFieldTransferLength = new JTextField( "1");
        jTextFieldTransferLength.addActionListener(this);
        jTextFieldTransferLength.setName("Buffer Transfer Length");
        jTextFieldTransferLength.setEnabled(false);
        jTextFieldTransferLength.addKeyListener(this);
        jTextFieldTransferLength.addFocusListener(this);

        // One Insets object is shared by every addComponent call below.
        Insets insets = new Insets(5,5,5,5) ;

        if (displayDataAlignment) {
	        jLabelDataAlignment = new JLabel( "Data Alignment", SwingConstants.LEFT);
	        jLabelDataAlignment.setEnabled(false);
	        
	        // Combos are created empty; initializeParameterComponents fills them at the end of
	        // construction.
	        jComboBoxDataAlignment = new JComboBox();
	        jComboBoxDataAlignment.addActionListener(this);
	        jComboBoxDataAlignment.setName("Data Alignment");
	        jComboBoxDataAlignment.setEnabled(false);
        }
        
        if (displayAddressDataMask) {
        	jLabelMaskAddress = new JLabel( "Address Mask", SwingConstants.LEFT);
            jLabelMaskAddress.setEnabled(false);
            
            jTextFieldMaskAddress = new JTextField( "0");
            jTextFieldMaskAddress.addActionListener(this);
            jTextFieldMaskAddress.setName("Address Mask");
            jTextFieldMaskAddress.setEnabled(false);
            jTextFieldMaskAddress.addKeyListener(this);
            jTextFieldMaskAddress.addFocusListener(this);

            jLabelMaskData = new JLabel( "Data Mask", SwingConstants.LEFT);
            jLabelMaskData.setEnabled(false);
            
            jTextFieldMaskData = new JTextField( "0");
            jTextFieldMaskData.addActionListener(this);
            jTextFieldMaskData.setName("Data Mask");
            jTextFieldMaskData.setEnabled(false);
            jTextFieldMaskData.addKeyListener(this);
            jTextFieldMaskData.addFocusListener(this);
        }
        
        // These headings sit over columns 3 and 5, so each source value lines up under Source and
        // each destination value under Destination.
        jLabelSource = new JLabel( "Source", SwingConstants.CENTER);
        jLabelSource.setEnabled(false);
        
        jLabelDestination = new JLabel( "Destination", SwingConstants.CENTER);
        jLabelDestination.setEnabled(false);

        jLabelIncrementMode = new JLabel( "Increment Mode", SwingConstants.LEFT);
        jLabelIncrementMode.setEnabled(false);
        
        // The increment combos and the transfer length field exist in both layouts, which is why
        // their cases in initializeParameterComponents and their enable calls need no null test.
        jComboBoxIncrementSrcAddr = new JComboBox();
        jComboBoxIncrementSrcAddr.addActionListener(this);
        jComboBoxIncrementSrcAddr.setName("Increment Source Address");
        jComboBoxIncrementSrcAddr.setEnabled(false);
        
        jComboBoxIncrementDestAddr = new JComboBox();
        jComboBoxIncrementDestAddr.addActionListener(this);
        jComboBoxIncrementDestAddr.setName("Increment Destination Address");
        jComboBoxIncrementDestAddr.setEnabled(false);

        if (displayDataWidth) {
	        jLabelDataWidth = new JLabel( "Data Width", SwingConstants.LEFT);
	        jLabelDataWidth.setEnabled(false);
		        
	        jComboBoxSourceDataWidth = new JComboBox();
	        jComboBoxSourceDataWidth.addActionListener(this);
	        jComboBoxSourceDataWidth.setName("Source Data Width");
	        jComboBoxSourceDataWidth.setEnabled(false);
	        
	        jComboBoxDestinationDataWidth = new JComboBox();
	        jComboBoxDestinationDataWidth.addActionListener(this);
	        jComboBoxDestinationDataWidth.setName("Destination Data Width");
	        jComboBoxDestinationDataWidth.setEnabled(false);
        }

        if (displayBurstSize) {
	        jLabelBurstSize = new JLabel( "Burst Size", SwingConstants.LEFT);
	        jLabelBurstSize.setEnabled(false);
	
	        jComboBoxSourceBurstSize = new JComboBox();
	        jComboBoxSourceBurstSize.addActionListener(this);
	        jComboBoxSourceBurstSize.setName("Source Burst Size");
	        jComboBoxSourceBurstSize.setEnabled(false);
	        
	        jComboBoxDestinationBurstSize = new JComboBox();
	        jComboBoxDestinationBurstSize.addActionListener(this);
	        jComboBoxDestinationBurstSize.setName("Destination Burst Size");
	        jComboBoxDestinationBurstSize.setEnabled(false);
        }
        
        if (displayBlockAddressOffset) {
	        jLabelBlockAddressOffset = new JLabel( "Block Address Offset", SwingConstants.LEFT);
	        jLabelBlockAddressOffset.setEnabled(false);
	        
	        jTextFieldSrcBlockAddrOffset = new JTextField( "0");
	        jTextFieldSrcBlockAddrOffset.addActionListener(this);
	        jTextFieldSrcBlockAddrOffset.setName("Source Block Address Offset");
	        jTextFieldSrcBlockAddrOffset.setEnabled(false);
            jTextFieldSrcBlockAddrOffset.addKeyListener(this);
            jTextFieldSrcBlockAddrOffset.addFocusListener(this);

	        jTextFieldDestBlockAddrOffset = new JTextField( "0");
	        jTextFieldDestBlockAddrOffset.addActionListener(this);
	        jTextFieldDestBlockAddrOffset.setName("Destination Block Address Offset");
	        jTextFieldDestBlockAddrOffset.setEnabled(false);
            jTextFieldDestBlockAddrOffset.addKeyListener(this);
            jTextFieldDestBlockAddrOffset.addFocusListener(this);
        }
        
        // The "Block Data Lenght" spelling given to setName here is the string focusLost compares
        // against, so both must stay identical.
        if (displayAdditionnalParameters) {
        	jLabelAddress = new JLabel( "Address", SwingConstants.LEFT);
        	jLabelAddress.setEnabled(false);
        	
            jTextFieldSrcAddress = new JTextField( "0");
            jTextFieldSrcAddress.addActionListener(this);
            jTextFieldSrcAddress.setName("Source Address");
            jTextFieldSrcAddress.setEnabled(false);
            jTextFieldSrcAddress.addKeyListener(this);
            jTextFieldSrcAddress.addFocusListener(this);
            
            jTextFieldDestAddress = new JTextField( "0");
            jTextFieldDestAddress.addActionListener(this);
            jTextFieldDestAddress.setName("Destination Address");
            jTextFieldDestAddress.setEnabled(false);
            jTextFieldDestAddress.addKeyListener(this);
            jTextFieldDestAddress.addFocusListener(this);
            
            jLabelBlockCount = new JLabel( "Block Count", SwingConstants.LEFT);
        	jLabelBlockCount.setEnabled(false);
            jTextFieldBlockCount = new JTextField( "0");
            jTextFieldBlockCount.addActionListener(this);
            jTextFieldBlockCount.setName("Block Count");
            jTextFieldBlockCount.setEnabled(false);
            jTextFieldBlockCount.addKeyListener(this);
            jTextFieldBlockCount.addFocusListener(this);
            
            jLabelBlockDataLength = new JLabel( "Block Data Lenght", SwingConstants.LEFT);
        	jLabelBlockDataLength.setEnabled(false);
            jTextFieldBlockDataLength = new JTextField( "0");
            jTextFieldBlockDataLength.addActionListener(this);
            jTextFieldBlockDataLength.setName("Block Data Lenght");
            jTextFieldBlockDataLength.setEnabled(false);
            jTextFieldBlockDataLength.addKeyListener(this);
            jTextFieldBlockDataLength.addFocusListener(this);
        }
        
        if (displayEndianness) {
	        jLabelEndianness = new JLabel( "Endianness", SwingConstants.LEFT);
	        jLabelEndianness.setEnabled(false);
	        
	        jComboBoxEndianness = new JComboBox();
	        jComboBoxEndianness.addActionListener(this);
	        jComboBoxEndianness.setName("Endianness");
	        jComboBoxEndianness.setEnabled(false);
        }
        
        // The separators are created in both layouts but placed only when displayAllRows is true.
        jSeparatorVertical = new JSeparator(SwingConstants.VERTICAL);
        jSeparatorHorizontal = new JSeparator(SwingConstants.HORIZONTAL);
        
        try {
            // Add label and text field components to the grid bag panel
        	MdmaTopPanel.addComponent( this, jLabelSource, 3, 0, 1, 1,
                    1, 0, GridBagConstraints.NONE,
                    GridBagConstraints.CENTER, insets);

        	MdmaTopPanel.addComponent( this, jLabelDestination, 5, 0, 1, 1,
                    1, 0, GridBagConstraints.NONE,
                    GridBagConstraints.CENTER, insets);

        	MdmaTopPanel.addComponent( this, jLabelTransferLength, 0, 1, 1, 1,
                    0, 0, GridBagConstraints.NONE,
                    GridBagConstraints.LINE_START, insets);

        	MdmaTopPanel.addComponent( this, jTextFieldTransferLength, 1, 1, 1, 1,
                    1, 0, GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.LINE_START, insets);
        	
        	MdmaTopPanel.addComponent( this, jLabelIncrementMode, 2, 1, 1, 1,
                    0, 0, GridBagConstraints.NONE,
                    GridBagConstraints.LINE_START, insets);
           	
        	MdmaTopPanel.addComponent( this, jComboBoxIncrementSrcAddr, 3, 1, 1, 1,
                    1, 0, GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.LINE_START, insets);

        	MdmaTopPanel.addComponent( this, jComboBoxIncrementDestAddr, 5, 1, 1, 1,
                    1, 0, GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.LINE_START, insets);

        	// In the reduced layout nothing below row 1 is placed: only the headings, transfer
        	// length and the two increment combos appear.
        	if (displayAllRows) {
	        	MdmaTopPanel.addComponent( this, jLabelDataAlignment, 0, 2, 1, 1,
	                    0, 0, GridBagConstraints.NONE,
	                    GridBagConstraints.LINE_START, insets);
            
	        	MdmaTopPanel.addComponent( this, jComboBoxDataAlignment, 1, 2, 1, 1,
	                    1, 0, GridBagConstraints.HORIZONTAL,
	                    GridBagConstraints.LINE_START, insets);

	        	MdmaTopPanel.addComponent( this, jLabelDataWidth, 2, 2, 1, 1,
	                    0, 0, GridBagConstraints.NONE,
	                    GridBagConstraints.LINE_START, insets);
            
	        	MdmaTopPanel.addComponent( this, jComboBoxSourceDataWidth, 3, 2, 1, 1,
	                    1, 0, GridBagConstraints.HORIZONTAL,
	                    GridBagConstraints.LINE_START, insets);

	        	MdmaTopPanel.addComponent( this, jComboBoxDestinationDataWidth, 5, 2, 1, 1,
	                    1, 0, GridBagConstraints.HORIZONTAL,
	                    GridBagConstraints.LINE_START, insets);

	        	MdmaTopPanel.addComponent( this, jLabelMaskAddress, 0, 3, 1, 1,
	                    0, 0, GridBagConstraints.NONE,
	                    GridBagConstraints.LINE_START, insets);

	        	MdmaTopPanel.addComponent( this, jTextFieldMaskAddress, 1, 3, 1, 1,
	                    1, 0, GridBagConstraints.HORIZONTAL,
	                    GridBagConstraints.LINE_START, insets);
            
	        	MdmaTopPanel.addComponent( this, jLabelBurstSize, 2, 3, 1, 1,
	                    0, 0, GridBagConstraints.NONE,
	                    GridBagConstraints.LINE_START, insets);
            
	        	MdmaTopPanel.addComponent( this, jComboBoxSourceBurstSize, 3, 3, 1, 1,
	                    1, 0, GridBagConstraints.HORIZONTAL,
	                    GridBagConstraints.LINE_START, insets);

	        	MdmaTopPanel.addComponent( this, jComboBoxDestinationBurstSize, 5, 3, 1, 1,
	                    1, 0, GridBagConstraints.HORIZONTAL,
	                    GridBagConstraints.LINE_START, insets);

	        	MdmaTopPanel.addComponent( this, jLabelMaskData, 0, 4, 1, 1,
	                    0, 0, GridBagConstraints.NONE,
	                    GridBagConstraints.LINE_START, insets);
            
	        	MdmaTopPanel.addComponent( this, jTextFieldMaskData, 1, 4, 1, 1,
	                    1, 0, GridBagConstraints.HORIZONTAL,
	                    GridBagConstraints.LINE_START, insets);

	        	MdmaTopPanel.addComponent( this, jLabelBlockAddressOffset, 2, 4, 1, 1,
	                    0, 0, GridBagConstraints.NONE,
	                    GridBagConstraints.LINE_START, insets);
	       	
	        	MdmaTopPanel.addComponent( this, jTextFieldSrcBlockAddrOffset, 3, 4, 1, 1,
	                    1, 0, GridBagConstraints.HORIZONTAL,
	                    GridBagConstraints.LINE_START, insets);

	        	MdmaTopPanel.addComponent( this, jTextFieldDestBlockAddrOffset, 5, 4, 1, 1,
	                    1, 0, GridBagConstraints.HORIZONTAL,
	                    GridBagConstraints.LINE_START, insets);
	                    
	        	// Rows 0 to 4 are fixed; row then counts the optional rows so the separators and
	        	// endianness land below them.
	        	int row = 5;
	        	
                if (displayAdditionnalParameters) {
                	MdmaTopPanel.addComponent( this, jLabelBlockCount, 0, row, 1, 1,
        	                0, 0, GridBagConstraints.NONE,
        	                GridBagConstraints.LINE_START, insets);
                	
                	MdmaTopPanel.addComponent( this, jTextFieldBlockCount, 1, row, 1, 1,
        	                1, 0, GridBagConstraints.HORIZONTAL,
        	                GridBagConstraints.LINE_START, insets);
                	
                	MdmaTopPanel.addComponent( this, jLabelAddress, 2, row, 1, 1,
        	                0, 0, GridBagConstraints.NONE,
        	                GridBagConstraints.LINE_START, insets);

                	MdmaTopPanel.addComponent( this, jTextFieldSrcAddress, 3, row, 1, 1,
                            1, 0, GridBagConstraints.HORIZONTAL,
                            GridBagConstraints.LINE_START, insets);
                    
                	MdmaTopPanel.addComponent( this, jTextFieldDestAddress, 5, row, 1, 1,
                            1, 0, GridBagConstraints.HORIZONTAL,
                            GridBagConstraints.LINE_START, insets);
                	
                	// row reaches 7 after the block count and block data length rows; without
                	// those rows it stays at 5.
                	row++;
                	
                	MdmaTopPanel.addComponent( this, jLabelBlockDataLength, 0, row, 1, 1,
        	                0, 0, GridBagConstraints.NONE,
        	                GridBagConstraints.LINE_START, insets);
                	
                	MdmaTopPanel.addComponent( this, jTextFieldBlockDataLength, 1, row, 1, 1,
        	                1, 0, GridBagConstraints.HORIZONTAL,
        	                GridBagConstraints.LINE_START, insets);
                	
                	row++;
                }
                
                // The horizontal separator spans all six columns on the row after the last
                // parameter row, e.g. row 7 in the full layout.
                MdmaTopPanel.addComponent( this, jSeparatorHorizontal, 0, row, 6, 1,
	                    1, 0, GridBagConstraints.HORIZONTAL,
	                    GridBagConstraints.CENTER, insets);

	        	// The vertical separator starts at row 0 in column 4 and spans row rows, so it
	        	// ends just above the horizontal separator; weighty 1 lets it take spare height.
	        	MdmaTopPanel.addComponent( this, jSeparatorVertical, 4, 0, 1, row,
	                    0, 1, GridBagConstraints.VERTICAL,
	                    GridBagConstraints.CENTER, insets);

	        	// Endianness takes the row after the horizontal separator, row 8 in the full
	        	// layout, apart from the source/destination grid.
	        	row++;
            
	        	MdmaTopPanel.addComponent( this, jLabelEndianness, 0, row, 1, 1,
	                    0, 0, GridBagConstraints.NONE,
	                    GridBagConstraints.LINE_START, insets);
            
	        	MdmaTopPanel.addComponent( this, jComboBoxEndianness, 1, row, 1, 1,
	                    1, 0, GridBagConstraints.HORIZONTAL,
	                    GridBagConstraints.LINE_START, insets);
        	}
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        // The map must be built after the components exist, since it stores references to them,
        // and before the defaults are loaded.
        initializeParameterComponentMap();
        initializeParameterComponents();
    }

    /**
     * Keys are the parameter names used by MDMARequest and RefParameter; focusLost uses a separate
     * name-to-key mapping, so a new parameter needs an entry in both places.
     */
    private void initializeParameterComponentMap() {
    	
    	this.parameterComponentMap = new HashMap<String, JComponent>();
    	
    	parameterComponentMap.put("DataAlignment", jComboBoxDataAlignment);
    	parameterComponentMap.put("SourceInc", jComboBoxIncrementSrcAddr);
    	parameterComponentMap.put("DestinationInc", jComboBoxIncrementDestAddr);
    	parameterComponentMap.put("SourceDataSize", jComboBoxSourceDataWidth);
    	parameterComponentMap.put("DestDataSize", jComboBoxDestinationDataWidth);
    	parameterComponentMap.put("SourceBurst", jComboBoxSourceBurstSize);
    	parameterComponentMap.put("DestBurst", jComboBoxDestinationBurstSize);
    	parameterComponentMap.put("Endianness", jComboBoxEndianness);    	
    	
    	parameterComponentMap.put("BufferTransferLength", jTextFieldTransferLength);
    	parameterComponentMap.put("MaskAddress", jTextFieldMaskAddress);
    	parameterComponentMap.put("MaskData", jTextFieldMaskData);
    	parameterComponentMap.put("SourceBlockAddressOffset", jTextFieldSrcBlockAddrOffset);
    	parameterComponentMap.put("DestBlockAddressOffset", jTextFieldDestBlockAddrOffset);

    	parameterComponentMap.put("DstAddress", jTextFieldDestAddress);
    	parameterComponentMap.put("SrcAddress", jTextFieldSrcAddress);
    	parameterComponentMap.put("BlockCount", jTextFieldBlockCount);
    	parameterComponentMap.put("BlockDataLength", jTextFieldBlockDataLength);
    }

    /**
     * Full reset, including the endianness combo.
     */
    private void initializeParameterComponents() {
    	
    	boolean requestOnly = false;
    	initializeParameterComponents(requestOnly);
    }
    
    /**
     * Loads reference defaults from the service's last reference parameters, not from any request:
     * combos get the comment of every possible value, unfiltered, and text fields get each default
     * value. refreshInProgress silences the combo action events this fires, and displayedRequest
     * is cleared so setValues cannot copy these defaults into a request. With requestOnly true the
     * endianness combo is left as it is, for refresh to fill from the request.
     */
    @SuppressWarnings({ "fallthrough", "unlikely-arg-type" })
    private void initializeParameterComponents(boolean requestOnly) {

        refreshInProgress = true;
        displayedRequest = null;
        for( RefParameter refParam : mdma.getAllLastRefParameters()) {

            // Reference parameters whose names match no case are ignored.
            switch ( refParam.getName())
            {
            	case "DataAlignment":
	        	
	            	if ( this.jComboBoxDataAlignment != null)
	            	{
		        		List<RefParameter.ParamValue> paramValueList = refParam.getPossibleValues();

	                	// Items are cleared first, so a repeated call replaces the list instead of
	                	// appending to it.
	                	jComboBoxDataAlignment.removeAllItems();
	                	for ( RefParameter.ParamValue paramValue: paramValueList) {

		                	// Combos show the comment of each value; getStringValue maps a
		                	// selected comment back to its value.
		                	this.jComboBoxDataAlignment.addItem( paramValue.getComment());
	                	}
                	}
                	break;
                                	
	            case "SourceInc":
		        	List<RefParameter.ParamValue> paramValueList = refParam.getPossibleValues();

	            	jComboBoxIncrementSrcAddr.removeAllItems();
	            	for ( RefParameter.ParamValue paramValue: paramValueList) {

		            	this.jComboBoxIncrementSrcAddr.addItem( paramValue.getComment());
	            	}
                	break;
                				
	            case "DestinationInc":
		        	List<RefParameter.ParamValue> paramValueList2 = refParam.getPossibleValues();

	            	jComboBoxIncrementDestAddr.removeAllItems();
	            	for ( RefParameter.ParamValue paramValue: paramValueList2) {

		            	this.jComboBoxIncrementDestAddr.addItem( paramValue.getComment());
	            	}
                	break;
                				
	            case "SourceDataSize":
	            	if ( this.jComboBoxSourceDataWidth != null)
	            	{
		        		List<RefParameter.ParamValue> paramValueList3 = refParam.getPossibleValues();

	                	jComboBoxSourceDataWidth.removeAllItems();
	                	for ( RefParameter.ParamValue paramValue: paramValueList3) {

		                	this.jComboBoxSourceDataWidth.addItem( paramValue.getComment());
	                	}
                	}
                	break;
                				
	            case "DestDataSize":
	            	if ( this.jComboBoxDestinationDataWidth != null)
	            	{
		        		List<RefParameter.ParamValue> paramValueList4 = refParam.getPossibleValues();

	                	jComboBoxDestinationDataWidth.removeAllItems();
	                	for ( RefParameter.ParamValue paramValue: paramValueList4) {

		                	this.jComboBoxDestinationDataWidth.addItem( paramValue.getComment());
	                	}
                	}
                	break;
                				
	            case "SourceBurst":
	            	if ( this.jComboBoxSourceBurstSize != null)
	            	{
		        		List<RefParameter.ParamValue> paramValueList5 = refParam.getPossibleValues();

	                	jComboBoxSourceBurstSize.removeAllItems();
	                	for ( RefParameter.ParamValue paramValue: paramValueList5) {

		                	this.jComboBoxSourceBurstSize.addItem( paramValue.getComment());
	                	}
                	}
                	break;

	            case "DestBurst":
	            	if ( this.jComboBoxDestinationBurstSize != null)
	            	{
		        		List<RefParameter.ParamValue> paramValueList6 = refParam.getPossibleValues();

	                	jComboBoxDestinationBurstSize.removeAllItems();
	                	for ( RefParameter.ParamValue paramValue: paramValueList6) {

		                	this.jComboBoxDestinationBurstSize.addItem( paramValue.getComment());
	                	}
                	}
                	break;

                case "Endianness":
                	// Skipped on a channel refresh, where refreshChannelComponents then fills this
                	// combo from the request itself.
                	if (!requestOnly) {
                		if (this.jComboBoxEndianness != null) {
			        		List<RefParameter.ParamValue> paramValueList7 = refParam.getPossibleValues();

		                	jComboBoxEndianness.removeAllItems();
		                	for ( RefParameter.ParamValue paramValue: paramValueList7) {
	
			                	this.jComboBoxEndianness.addItem( paramValue.getComment());
		                	}
	                	}
                	}
                    break;
                	
                case "BufferTransferLength":
	            	{
			            // Text fields show the raw default value, not a comment, since these
			            // parameters are typed numbers.
			            String defaultValue = refParam.getDefaultValue();
	                	jTextFieldTransferLength.setText( defaultValue);
                	}
                	break;
                	
                case "MaskAddress":
	            	if ( this.jTextFieldMaskAddress != null)
	            	{
			            String defaultValue = refParam.getDefaultValue();
	                	jTextFieldMaskAddress.setText( defaultValue);
                	}
                	break;
                	
                case "MaskData":
	            	if ( this.jTextFieldMaskData != null)
	            	{
			            String defaultValue = refParam.getDefaultValue();
	                	jTextFieldMaskData.setText( defaultValue);
                	}
                	break;
                	
            	case "SourceBlockAddressOffset":
		    	    if ( this.jTextFieldSrcBlockAddrOffset != null) {
			    	    String defaultValue = refParam.getDefaultValue();
			    	    jTextFieldSrcBlockAddrOffset.setText( defaultValue);
		    	    }
		    	    break;
                
	            case "DestBlockAddressOffset":
		            if ( this.jTextFieldDestBlockAddrOffset != null) {
			            String defaultValue = refParam.getDefaultValue();
			            jTextFieldDestBlockAddrOffset.setText( defaultValue);
		            }
		            break;
		            
            	case "DstAddress":
            		if(this.jTextFieldDestAddress != null) {
            			String defaultValue = refParam.getDefaultValue();
            			jTextFieldDestAddress.setText(defaultValue);
            		}
            		break;
            		
	            case "SrcAddress":
	            	if(this.jTextFieldSrcAddress != null) {
        			String defaultValue = refParam.getDefaultValue();
        			jTextFieldSrcAddress.setText(defaultValue);
	            	}
	            	break;
	            	
	            case "BlockCount":
		            if ( this.jTextFieldBlockCount != null) {
	    			    String defaultValue = refParam.getDefaultValue();
	    			    jTextFieldBlockCount.setText(defaultValue);
		            }
		            break;
		            
            	case "BlockDataLength":
            		if(this.jTextFieldBlockDataLength != null) {
        			String defaultValue = refParam.getDefaultValue();
        			jTextFieldBlockDataLength.setText(defaultValue);
            		}
            		break;
            }
        }
        
        // The flag is cleared here unconditionally, so it ends false even when a caller had set it
        // before calling.
        refreshInProgress = false;
    }
    
    /**
     * Returns the value of the first possible value whose comment equals the given text, or null
     * when none matches, for example when the combo holds a comment from another list; callers
     * treat null as "leave the request unchanged".
     */
    private String getStringValue( RefParameter refParam, String comment) {

		for ( RefParameter.ParamValue val:refParam.getPossibleValues())
		{
			if ( val.getComment().equals( comment))
				return val.getValue();
		}
		
		return null;
	}
    
    /**
     * Walks up the parent chain to the nearest JDialog so the message box is centred on it; with
     * no enclosing dialog the owner is null. The flag drops a second message raised while the
     * first dialog is open and is cleared once the dialog returns.
     */
    private void error( String message) {
        if (errorInProgress)
            return;
        errorInProgress = true;
        Container container = this.getParent();
        while (container != null) {
            if (container instanceof JDialog) {
                break;
            }
            container = container.getParent();
        }
        GuiUtils.showOptionDialog(container, message, "Error", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, MXGuiUtils.getApplicationIcon() );
        errorInProgress = false;
    }
    
    /**
     * Exact match only: "0x" counts, "0x1F" does not.
     */
    private static boolean isStandardHexaPrefix( String value) {
    	
		 return value.equals("0x") || value.equals("0X");
	}
	
    /**
     * A bare prefix is treated as hex input still being typed. For BufferTransferLength a lone "0"
     * also counts, so typing toward "0x10" is not rejected at the first keystroke; a side effect
     * is that setValue never stores "0" for that parameter.
     */
    private static boolean isHexaPrefix( String param, String value) {
    	
    	if ( isStandardHexaPrefix( value))
    		return true;
    	
    	if ( param.equals( "BufferTransferLength") && value.equals("0"))
    		return true;
    	
		return false;
	}
    
	/**
	 * Strict form: a bare prefix or an empty string is rejected with an error dialog.
	 */
	private boolean isCorrectIntegerValue( RefParameter refParam, String value) {
		
		return isCorrectIntegerValue( refParam, value, false);
	}
	
    /**
     * Text after "0x" or "0X" is parsed as hex, other text as decimal, then checked against the
     * inclusive range [min, max]. Example: "0x20" parses to 32 and passes for min 1, max 65536.
     * With keyReleased true, a bare prefix and an empty string return true without any range
     * check; in strict mode "0x" reaches parseLong with an empty string and fails. Each failure
     * shows one error dialog and returns false.
     */
    private boolean isCorrectIntegerValue( RefParameter refParam, String value, boolean keyReleased) {
    	
    	long lValue = 0;
    	
    	try {
        	// The prefix test needs the parameter name because "0" counts as a prefix only for
        	// BufferTransferLength.
        	if ( isHexaPrefix( refParam.getName(), value) && keyReleased)
            	// incomplete input while typing is accepted
            	return true;
       		else
       			if ( value.startsWith( "0x") || value.startsWith( "0X"))
            		lValue = Long.parseLong( value.substring(2), 16);
       			else
       				lValue = Long.parseLong( value, 10);
		}
		catch ( NumberFormatException nfe) {
			if ( value.isEmpty() && keyReleased)
				return true;
			
			// NumberFormatException messages start with "For input string", which becomes
			// "Incorrect input string" followed by the parameter comment.
			error( nfe.getMessage().replace( "For", "Incorrect") + " for \"" + refParam.getComment() + "\"!");
			return false;
		}
		catch ( Exception e) {
			error( "Not a correct number!");
			return false;
		}
		
    	// The range is taken from the reference parameter the caller passes; getTextValue passes
    	// the service's last reference parameter, doAction the request's own.
    	long min = (long) refParam.getMin();
    	long max = (long) refParam.getMax();
 
		if ( lValue < min || lValue > max) {
			error( "Value \"" + value + "\" not in allowed range [" + min + " .. " + max + "] for \"" + refParam.getComment() + "\"!");
			return false;
		}
		
		return true;
	}
    
    /**
     * Lenient checks are off, so a bare prefix or an empty value is rejected with an error dialog.
     */
    private String getValue( MDMARequest request, String param, String comment) {

    	return getValue( request, param, comment, false);
    }
    
    /**
     * Returns the string to store, or null to reject. Integer and StringRW parameters store the
     * typed text itself after validation, unless getNoCheckOpt skips it; every other type maps the
     * displayed comment back to its value.
     */
    private String getValue( MDMARequest request, String param, String comment, boolean keyReleased) {
    	
		RefParameter refParam = request.getRequestParameter(param);

		if ( refParam.getType().equals("integer") || refParam.getType().equals("StringRW")) {
			
			if ( !refParam.getNoCheckOpt() && ! isCorrectIntegerValue( refParam, comment, keyReleased))
				return null;
			
			return comment;
		}

		return getStringValue( refParam, comment);
	}
    
	/**
	 * Writes the selected combo item into the selected request and returns true only when the
	 * stored value actually changed; no request, no selection, an unmatched comment or an equal
	 * value all give false. The doAction branches for combos ignore the result.
	 */
	private boolean setValue( String param, JComboBox combo) {
		
		MDMARequest request = getSelectedRequest();
    	if ( request == null)
    		return false;
		
		// removeAllItems clears the selection, so an emptied combo arrives here with a null item
		// and is skipped.
		if ( combo.getSelectedItem() == null)
			return false;

		String value = getValue( request, param, (String) combo.getSelectedItem());
        if ( value != null) {
        	String currentValue = request.getRequestParameterValue(param);
			if ( !currentValue.equals( value)) {
    			request.setRequestParameterValue( param, value);
                return true;
        	}
        }
        
        return false;
	}
	
	/**
	 * Returns true whenever the text is accepted, even if nothing is stored; false only for no
	 * request, null text or failed validation, which makes doAction put the stored value back into
	 * the field. Empty text and a bare hex prefix are accepted but not stored. Example while
	 * typing "0x1" as the address mask: "0" is stored, "0x" is accepted but not stored, and "0x1"
	 * is stored.
	 */
	private boolean setValue( String param, JTextField textfield, boolean keyReleased) {
		
		MDMARequest request = getSelectedRequest();
    	if ( request == null)
    		return false;
	
		if ( textfield.getText() == null)
			return false;

		String value = getValue( request, param, textfield.getText(), keyReleased);
        if ( value != null) {
        	if ( !value.isEmpty() && !isHexaPrefix( param, value)) {
        		String currentValue = request.getRequestParameterValue(param);
    			if ( !currentValue.equals( value)) {
	    			request.setRequestParameterValue( param, value);
    			}
        	}
            return true;
        }
        
        return false;
	}
	
    /**
     * The tree table wins when both are present; with neither, the result is null.
     */
    private MDMARequest getSelectedRequest() {
    	
    	if ( treeTable != null)
    		return treeTable.getSelectedRequest();
    	
    	if ( table != null)
    		return table.getSelectedRequest();

    	return null;
    }    	
	
    /**
     * Same lookup order as getSelectedRequest, but asks each table for its last selected request.
     */
    private MDMARequest getLastSelectedRequest() {
    	
    	if ( treeTable != null)
    		return treeTable.getLastSelectedRequest();
    	
    	if ( table != null)
    		return table.getLastSelectedRequest();

    	return null;
    }    	
	
    /**
     * Pushes the address mask text into the request when it validates, so isValidMaskAddress,
     * which reads the request and not the field, judges what is on screen.
     */
    private void updateMaskAddress(MDMARequest request) {
    	getTextValue( "MaskAddress", request);
	}
	
    /**
     * The data mask is editable only while the stored address mask is non-zero; otherwise it is
     * forced back to "0" in the request and the field.
     */
    private void updateMaskData(MDMARequest request) {
       	
        boolean maskDataEnable =  isValidMaskAddress();

        enableMaskDataComponents( maskDataEnable);

        if ( !maskDataEnable)
        	resetMaskData( request);
	}
	
	/**
	 * Does nothing in the reduced layout. The request is updated before the field; setText fires
	 * no action event, so this does not re-enter doAction.
	 */
	private void resetMaskData( MDMARequest request) {
		
		if ( jTextFieldMaskData == null)
			return;

        String defaultValue = "0";
        
        request.setRequestParameterValue( "MaskData", defaultValue);
        
        // update mask data
		jTextFieldMaskData.setText( defaultValue);	
	}
	
	/**
	 * Wrappers that bind a parameter name to setComboboxPossibleValues or setTextValue; the
	 * overloads taking an extra value ask for that value to be reselected when it is still
	 * offered.
	 */
	private void updateSourceBurstSize(MDMARequest request) {
		setComboboxPossibleValues( "SourceBurst", request);
	}
	
	private void updateSourceBurstSize(MDMARequest request, String initialParamValue) {
		setComboboxPossibleValues( "SourceBurst", request, initialParamValue);
	}
	
	private void updateDestinationBurstSize(MDMARequest request) {
		setComboboxPossibleValues( "DestBurst", request);
	}
	
	private void updateDestinationBurstSize(MDMARequest request, String initialParamValue) {
		setComboboxPossibleValues( "DestBurst", request,initialParamValue);
	}
	
	private void updateDataAlignment(MDMARequest request) {
		setComboboxPossibleValues( "DataAlignment", request);
	}
	
	private void updateSrcBlockAddrOffset(MDMARequest request) {
        setTextValue( "SourceBlockAddressOffset", request);
	}
	
	private void updateDestBlockAddrOffset(MDMARequest request) {
        setTextValue( "DestBlockAddressOffset", request);
	}
	
	/**
	 * The increment chosen before a data width change is passed as the value to restore, so it
	 * survives when the new width still allows it.
	 */
	private void updateSrcAddrIncrement(MDMARequest request, String sourceIncPreviousValue) {
        setComboboxPossibleValues( "SourceInc", request, sourceIncPreviousValue);
	}
	
	private void updateDestAddrIncrement(MDMARequest request, String destinationIncPreviousValue) {
        setComboboxPossibleValues( "DestinationInc", request, destinationIncPreviousValue);
	}
	
	/**
	 * Rebuilds the endianness list from the request, as its allowed values can depend on the
	 * destination data width.
	 */
	private void updateEndianness(MDMARequest request) {
        setComboboxPossibleValues( "Endianness", request);
	}
             
	/**
	 * Enter in a text field or a selection change in a combo, including one made by code, arrives
	 * here and is checked strictly.
	 */
	@Override
	public void actionPerformed( ActionEvent e) {
		
		doAction( e.getSource(), false);
	}
	
	/**
	 * Routes an edit to its parameter by comparing the source with each component. Text field
	 * branches put the stored value back into the field when setValue rejects the text; some
	 * branches also rebuild the components whose allowed values depend on the edited parameter.
	 */
	private void doAction( Object source, boolean keyReleased) {
		
		MDMARequest request = getSelectedRequest();
    	if ( request == null || refreshInProgress)
    		return;
		
        // Transfer length
        if ( source == jTextFieldTransferLength) {

			boolean valueSet = setValue( "BufferTransferLength", (JTextField)source, keyReleased);
            // An accepted transfer length clears the stored burst values for this request, so the
            // burst combos below are rebuilt from the new length; a rejected one keeps them.
            if (valueSet) {
                mdma.removeParameterValues("SourceBurst" + "-" + request.getRequestNameId(), "");
                mdma.removeParameterValues("DestBurst" + "-" + request.getRequestNameId(), "");
            }
 			
 			// On a keystroke the burst combos are rebuilt and the burst values captured in
 			// focusGained are reselected if the new length still allows them; on Enter they are
 			// rebuilt from the request's own values.
 			if (!valueSet)
 				jTextFieldTransferLength.setText( request.getRequestParameterValue( "BufferTransferLength"));
			else
				if (keyReleased)
				{
					updateSourceBurstSize(request, initialSourceBurstSize);
					updateDestinationBurstSize(request, initialDestinationBurstSize);
				}
				else
				{
					updateSourceBurstSize(request);
					updateDestinationBurstSize(request);
				}
        }
        
    	// Data Alignment
        else if ( source == jComboBoxDataAlignment) {
            // Data alignment has no dependents in this panel.
            setValue( "DataAlignment", (JComboBox)source);
        }
        
    	// Address Mask
        else if ( source == jTextFieldMaskAddress) {
					
			// An accepted address mask re-decides whether the data mask may be edited; a zero mask
			// also resets the data mask to "0".
			boolean valueSet = setValue( "MaskAddress", (JTextField)source, keyReleased);
			
			if (!valueSet)
				jTextFieldMaskAddress.setText( request.getRequestParameterValue( "MaskAddress"));
			else
		        updateMaskData( request);
        }
        
    	// Data Mask
        else if ( source == jTextFieldMaskData) {
            
             // The address mask text is pushed into the request first, so the check below uses
             // what is on screen, not an older stored value.
             updateMaskAddress( request);
             
             boolean maskDataEnable = isValidMaskAddress();
             
             if (!maskDataEnable)
            	 resetMaskData(request);
             else
             {
					boolean valueSet = setValue( "MaskData", (JTextField)source, keyReleased);
					
					if (!valueSet)
						jTextFieldMaskData.setText( request.getRequestParameterValue( "MaskData"));
             }
        }
        
    	// Increment Source Address 
        else if ( source == jComboBoxIncrementSrcAddr) {
            // A new source increment may make the source block offset fixed, so that field is
            // reloaded and its enabled state reset.
            setValue( "SourceInc", (JComboBox)source);
            
            	updateSrcBlockAddrOffset(request);
        }

    	// Data Width (Source) 
        else if ( source == jComboBoxSourceDataWidth) {
        	
        	// The previous increment is read before the width is written, because the write can
        	// change which increments are allowed and updateSrcAddrIncrement restores this value
        	// only if it still is.
        	String sourceIncPreviousValue = request.getRequestParameterValue("SourceInc");
            setValue( "SourceDataSize", (JComboBox)source);
            
            	updateDataAlignment( request);
                updateSrcAddrIncrement(request, sourceIncPreviousValue);
        }

    	// Burst Size (Source)
        else if ( source == jComboBoxSourceBurstSize) {
            setValue( "SourceBurst", (JComboBox)source);
        }

    	// Block Address Offset (Source) 
        else if ( source == jTextFieldSrcBlockAddrOffset) {
					
			boolean valueSet = setValue( "SourceBlockAddressOffset", (JTextField)source, keyReleased);
			
			if (!valueSet)
				jTextFieldSrcBlockAddrOffset.setText( request.getRequestParameterValue( "SourceBlockAddressOffset"));
        }

    	// Increment Destination Address 
        else if ( source == jComboBoxIncrementDestAddr) {
            // Mirrors the source branch: the destination block offset field is reloaded after an
            // increment change.
            setValue( "DestinationInc", (JComboBox)source);
            
            	updateDestBlockAddrOffset(request);
        }

    	// Data Width (Destination) 
        else if ( source == jComboBoxDestinationDataWidth) {
        	
        	String destinationIncPreviousValue = request.getRequestParameterValue("DestinationInc");
        	
            setValue( "DestDataSize", (JComboBox)source);
            
            	updateDataAlignment( request);
            	updateDestAddrIncrement(request, destinationIncPreviousValue);
            	// After a destination width change, the endianness combo is rebuilt, except for
            	// requests whose peripheral is named "MDMA".
            	if(!request.getPeripheralName().equals("MDMA"))
            		updateEndianness(request);
        }

    	// Burst Size (Destination)
        else if ( source == jComboBoxDestinationBurstSize) {
            setValue( "DestBurst", (JComboBox)source);
        }

    	// Block Address Offset (Destination) 
        else if ( source == jTextFieldDestBlockAddrOffset) {
					
			boolean valueSet = setValue( "DestBlockAddressOffset", (JTextField)source, keyReleased);
			
			if (!valueSet)
				jTextFieldDestBlockAddrOffset.setText( request.getRequestParameterValue( "DestBlockAddressOffset"));
        }

    	// Endianness
        else if ( source == jComboBoxEndianness) {
            setValue( "Endianness", (JComboBox)source);
        }
        
    	// Destination Address
        else if ( source == jTextFieldDestAddress) {
					
			boolean valueSet = setValue( "DstAddress", (JTextField)source, keyReleased);
			
			if (!valueSet)
				jTextFieldDestAddress.setText( request.getRequestParameterValue("DstAddress"));
        }

    	// Source Address 
        else if ( source == jTextFieldSrcAddress) {
					
			boolean valueSet = setValue( "SrcAddress", (JTextField)source, keyReleased);
			
			if (!valueSet)
				jTextFieldSrcAddress.setText( request.getRequestParameterValue("SrcAddress"));
        }

    	// Block Count
        else if ( source == jTextFieldBlockCount) {
					
			boolean valueSet = setValue( "BlockCount", (JTextField)source, keyReleased);
			
			if (!valueSet)
				jTextFieldBlockCount.setText( request.getRequestParameterValue("BlockCount"));
        }

    	// Block Data Length
        else if ( source == jTextFieldBlockDataLength) {
					
			boolean valueSet = setValue( "BlockDataLength", (JTextField)source, keyReleased);
			
			if (!valueSet)
				jTextFieldBlockDataLength.setText( request.getRequestParameterValue("BlockDataLength"));
        }
	}
	
	/**
	 * Called only through enableRequestComponents with enable true, after a selection; with
	 * assertions on, a missing request fails the assert, otherwise it returns false.
	 */
	private boolean isSoftwareRequest() {
		
    	MDMARequest request = getSelectedRequest();
    	
    	if ( request == null)
    	{
    		assert false:"null request in isSoftwareRequest";
    		return false;
    	}
    	
    	return request.getRequestName().equals( "SW");
	}
	
	/**
	 * Reads the address mask stored in the request, not the field. "0x"-prefixed text is parsed as
	 * hex, other text as decimal; decimal text that does not parse counts as valid, and with no
	 * selected request the result is false. Example: "0x00" gives 0 and false, "0xFF" gives 255
	 * and true.
	 */
	private boolean isValidMaskAddress() {
		
		long longValue = 0;
		MDMARequest request = getSelectedRequest();
		
		if (request != null) {
			
			String strValue = request.getRequestParameterValue( "MaskAddress");
			
			if ( strValue.matches("^0[xX].*"))
				longValue = Long.parseLong(strValue.substring(2),16);
			else
				try {
					longValue = Long.parseLong(strValue);
				} catch (Exception e) {
					return true;
				}	
		}
		
		return longValue!=0;
	}
		
    /**
     * Turns the whole request group on or off. The address mask is editable only for requests not
     * named "SW", and the data mask also needs a non-zero address mask. The flag is updated before
     * handleHorizontalScrollBar so that isUsed already reports the new state.
     */
    private void enableRequestComponents( boolean enable) {

    	jLabelTransferLength.setEnabled( enable);
    	jTextFieldTransferLength.setEnabled( enable);
    	
    	if (displayDataAlignment) {
	    	jLabelDataAlignment.setEnabled( enable);
	    	jComboBoxDataAlignment.setEnabled( enable);
    	}
    	
    	// The && short-circuits when disabling, so isSoftwareRequest and its selected-request
    	// lookup run only when enable is true.
    	boolean maskAddressEnable =  enable && ! isSoftwareRequest();
        enableMaskAddressComponents( maskAddressEnable);
        
        boolean maskDataEnable = maskAddressEnable && isValidMaskAddress();
        enableMaskDataComponents( maskDataEnable);
       
        jLabelSource.setEnabled( enable);
        jLabelDestination.setEnabled(enable);
        jLabelIncrementMode.setEnabled( enable);
        
        jComboBoxIncrementSrcAddr.setEnabled( enable);
        jComboBoxIncrementDestAddr.setEnabled( enable);
        
        if (displayDataWidth) {
        	jLabelDataWidth.setEnabled( enable);
        
        	jComboBoxSourceDataWidth.setEnabled( enable);
        	jComboBoxDestinationDataWidth.setEnabled( enable);
        }
        
        if (displayBurstSize) {
        	jLabelBurstSize.setEnabled( enable);
        	
        	jComboBoxSourceBurstSize.setEnabled( enable);
        	jComboBoxDestinationBurstSize.setEnabled( enable);
        }
        
        if (displayBlockAddressOffset) {
        	jLabelBlockAddressOffset.setEnabled( enable);
        	
        	jTextFieldSrcBlockAddrOffset.setEnabled( enable);
        	jTextFieldDestBlockAddrOffset.setEnabled( enable);
        }
        
        if (displayAdditionnalParameters) {
        	jLabelAddress.setEnabled(enable);
        	jTextFieldSrcAddress.setEnabled(enable);
            jTextFieldDestAddress.setEnabled(enable);
            
            jLabelBlockCount.setEnabled(enable);
            jTextFieldBlockCount.setEnabled(enable);
            
            jLabelBlockDataLength.setEnabled(enable);
        	jTextFieldBlockDataLength.setEnabled(enable);
        }
        
        isRequestComponentsEnabled = enable;
        MdmaTopPanel.handleHorizontalScrollBar(this.isUsed());
    }
    
    /**
     * The label and field change together; the null test covers the reduced layout, where both are
     * null.
     */
    private void enableMaskAddressComponents( boolean enable) {
    	if ( jTextFieldMaskAddress != null) {
    		jLabelMaskAddress.setEnabled( enable);
    		jTextFieldMaskAddress.setEnabled( enable);
    	}
    }
    
    private void enableMaskDataComponents( boolean enable) {
    	if ( jTextFieldMaskData != null) {
    		jLabelMaskData.setEnabled( enable);
    		jTextFieldMaskData.setEnabled( enable);
    	}
    }
    
    /**
     * The flag changes only when the endianness combo exists, so in the reduced layout
     * isChannelComponentsEnabled stays false and isUsed depends on the request group alone.
     */
    private void enableChannelComponents( boolean enable) {
    	if ( jComboBoxEndianness != null) {
    		jLabelEndianness.setEnabled(enable);
    		jComboBoxEndianness.setEnabled(enable);
    		isChannelComponentsEnabled = enable;
    		MdmaTopPanel.handleHorizontalScrollBar(this.isUsed());
    	}
    }
     
	/**
	 * For the tree table, a single selection on a request row turns on the request group, on a
	 * request-set row the channel group, and on any other row neither; empty or multiple
	 * selections turn both off. For the flat table, a single selection turns both groups on.
	 * Turning both off also calls setValues and reloads the defaults. Visibility then follows
	 * isUsed.
	 */
	@Override
	public void propertyChange( PropertyChangeEvent evt) {

		Object source = evt.getSource();
		
		if ( source instanceof MdmaTreeTable) {

			if ( evt.getPropertyName().equals( "SingleLineSelection")) {
		    	// A negative row means nothing is selected, and the event is ignored.
		    	int row = treeTable.getSelectedRow();
		        if ( row >= 0) {
		                
		        if ( treeTable.getMdmaRequest(row) != null) {
		            Object object = treeTable.getPathForRow(row).getLastPathComponent();
		            // Only a row whose last path component is a Request updates the panel; other
		            // tree nodes with a request leave it unchanged.
		            if ( object instanceof Request) {
				        enableRequestComponents( true);
				        enableChannelComponents(false);
				        refresh();
		            }
		        }
		        else
		        	if (treeTable.getMdmaRequestSet(row) != null)
		        	{
			        	enableRequestComponents( false);
		            	enableChannelComponents( true);
		            	
		            	refresh();
		        	}
				    else
				    {
					    enableRequestComponents( false);
				        enableChannelComponents( false);
				        
			        	// setValues writes only if displayedRequest is still the selected request;
			        	// the defaults then replace whatever the text fields held.
			        	setValues();
			        	initializeParameterComponents();
		        	}
		        }
			}
			else
				if (   evt.getPropertyName().equals( "EmptySelection") || evt.getPropertyName().equals( "MultipleLineSelection") || evt.getPropertyName().equals( "IncoherentMultipleLineSelection")) {
						
					// disable components and reset values
				    enableRequestComponents( false);
				    enableChannelComponents( false);
			        
		        	setValues();
		        	initializeParameterComponents();
				}
		}
		
		if ( source instanceof MdmaTable) {

			if ( evt.getPropertyName().equals( "SingleLineSelection"))
			{
		    	// Unlike the tree table, any selected row enables both groups, since a flat row
		    	// has no separate channel node.
		    	int row = table.getSelectedRow();
		        if ( row >= 0) {
		        
		        enableRequestComponents( true);
		        enableChannelComponents( true);
		        
		        refresh();
		        }
			}
			else
				if ( evt.getPropertyName().equals( "NoSelection")
						|| evt.getPropertyName().equals( "EmptyLineSelection")
						|| evt.getPropertyName().equals( "MultipleLineSelection")) {
					
					// disable components and reset values
				    enableRequestComponents( false);
				    enableChannelComponents( false);
			        
		        	setValues();
		        	initializeParameterComponents();
				}
		}
		
        // Hidden when neither group is enabled, such as after an empty or multiple selection.
        if (! this.isUsed())
        	this.setVisible(false);
        else
        	this.setVisible(true);
	}
                
    /**
     * Re-entrant calls return at once. Pending text is saved through setValues, then: no request
     * loads the defaults; a selected tree table channel reloads the request combos from reference
     * data and takes endianness from the request; a tree table request reloads the request group
     * only; the flat table reloads both groups.
     */
    protected void refresh() {

    	if ( !refreshInProgress) {
    		refreshInProgress = true;
    		
    		setValues();
    		
    		MDMARequest request = getSelectedRequest( );
    		
    		if ( request == null) {
    			initializeParameterComponents();
        	}
    		else
    			if (treeTable != null)
		        	if ( treeTable.isChannelSelected())
		        	{
    					boolean requestOnly = true;
    					initializeParameterComponents(requestOnly);
    					refreshChannelComponents( request);
    				}
    				else                                                     						
    				{
    					refreshRequestComponents( request);
    				}
    		else
    		{
    			refreshChannelComponents( request);
    			refreshRequestComponents( request);
    		}
                    
    		// updateUI runs before the flag is cleared, so action events fired by the components
    		// during it are ignored by doAction.
    		updateUI();
    		
            refreshInProgress = false;
    	}
    }

    /**
     * Writes the text fields into the request they show, while it is still the selected one; once
     * the selection has moved on, its typed values are already stored and no other request gets them.
     */
    protected void setValues() {
    	if ( displayedRequest != null && displayedRequest == getSelectedRequest())
    		getRequestComponentValues( displayedRequest);
    }
    
    /**
     * Endianness is the only parameter in the channel group.
     */
    private void refreshChannelComponents( MDMARequest request) {

		setComboboxPossibleValues( "Endianness", request);
    }
    
    /**
     * displayedRequest is set first, so a later setValues writes the text fields back into this
     * request and no other. The mask texts are loaded before the mask enables, because
     * isValidMaskAddress reads the request value that setTextValue may have just changed. Each
     * side is loaded in the order increment, data size, burst, block offset. A request named "SW"
     * gets both mask components disabled.
     */
    private void refreshRequestComponents( MDMARequest request) {

    	displayedRequest = request;
    	// Transfer length
		setTextValue( "BufferTransferLength", request);

		setComboboxPossibleValues( "DataAlignment", request);
		
		setTextValue( "MaskAddress", request);
		setTextValue( "MaskData", request);
        boolean isSoftwareRequest = request.getRequestName().equals( "SW");
        // update mask data components
        enableMaskAddressComponents(! isSoftwareRequest);
        enableMaskDataComponents(! isSoftwareRequest && isValidMaskAddress());

		setComboboxPossibleValues( "SourceInc", request); 
		setComboboxPossibleValues( "SourceDataSize", request);
		setComboboxPossibleValues( "SourceBurst", request);
		setTextValue( "SourceBlockAddressOffset", request);
        
		setComboboxPossibleValues( "DestinationInc", request);
		setComboboxPossibleValues( "DestDataSize", request);
		setComboboxPossibleValues( "DestBurst", request);
		setTextValue( "DestBlockAddressOffset", request);
		
		if (displayAdditionnalParameters) {
			setTextValue( "DstAddress", request);
			setTextValue( "SrcAddress", request);
			setTextValue( "BlockCount", request);
			setTextValue( "BlockDataLength", request);
		}
    }

    /**
     * Copies text fields into the request, each validated; text that fails shows an error and
     * leaves the old value. Combos need no copy since doAction stores them at once. The mask
     * fields are copied only when shown and the address mask field is enabled, and the data mask
     * comes last so a zero address mask can reset it first. Address and block fields are not
     * copied here; doAction stores them as they are typed.
     */
    private void getRequestComponentValues( MDMARequest request) {

		getTextValue( "BufferTransferLength", request);
		
		if (displayAddressDataMask && jTextFieldMaskAddress.isEnabled()) {
			getTextValue( "MaskAddress", request);
	        
			updateMaskData( request);
	        getTextValue( "MaskData", request);
		}

		getTextValue( "SourceBlockAddressOffset", request);
		getTextValue( "DestBlockAddressOffset", request);
    }
	
    /**
     * A parameter is fixed when the request allows exactly one value and records no wrong value,
     * in which case that value is stored; or when it is an integer whose min and max strings are
     * equal, in which case the default is stored. Example: min "4" and max "4" store the default
     * and make the caller disable the component. True means fixed.
     */
    private boolean setFixedParameter( String param, MDMARequest request) {
    	
    	List<String> requestPossibleValues = request.getParameterPossibleValues( param);
		// A recorded wrong value blocks the single-value case, so such a parameter is fixed only
		// through the integer test below.
		if( requestPossibleValues.size() == 1 && request.getWrongValue(param) == null) { 
			request.setRequestParameterValue( param, requestPossibleValues.get(0));
			return true;
		}
		else {
			RefParameter refParam = request.getRequestParameter(param);
			if ( refParam.getType().equals("integer") && refParam.getMinString().equals( refParam.getMaxString())) {
				request.setRequestParameterValue( param, refParam.getDefaultValue());
				return true;
			}

			return false;
		}
	}
	
    /**
     * Copies the request value into the field, the opposite direction to getTextValue. Fixed
     * values are forced first; a stored value that the request no longer allows, when checking
     * applies, has its entries removed through the service under the key
     * "parameter-requestNameId". The field is enabled exactly when the parameter is not fixed. For
     * a hidden component the request is still updated by setFixedParameter.
     */
    private void setTextValue( String param, MDMARequest request) {
    	
    	boolean fixedParameter = setFixedParameter( param, request);

    	JComponent component = parameterComponentMap.get( param);
		if ( component instanceof JTextField) {
			JTextField textfield = (JTextField) component;
			String value = request.getRequestParameterValue(param);
			if (!request.isPossibleValue(param, value) && !request.getRequestParameter( param).getNoCheckOpt())
				mdma.removeParameterValues( param + "-" + request.getRequestNameId(), "");
			// The value is read again rather than reusing the one above, so the field shows the
			// request after removeParameterValues.
			textfield.setText( request.getRequestParameterValue(param)); 
			if ( fixedParameter)
				textfield.setEnabled(false);
			else
				textfield.setEnabled(true);
		}
	}
	
    /**
     * Copies the field text into the request when getNoCheckOpt is set or the text passes the
     * strict check against the service's last reference parameter; otherwise the error dialog is
     * shown and the request keeps its old value.
     */
    private void getTextValue( String param, MDMARequest request) {
    	
    	JComponent component = parameterComponentMap.get( param);
		if ( component instanceof JTextField) {
			JTextField textfield = (JTextField) component;
			String value = textfield.getText();
			
			RefParameter refParam = mdma.getLastRefParameter( param);
			if ( request.getRequestParameter( param).getNoCheckOpt() || isCorrectIntegerValue( refParam, value))
				request.setRequestParameterValue( param, value);
		}
	}
	
    private void setComboboxPossibleValues( String param, MDMARequest request) {
    	
    	setComboboxPossibleValues( param, request, "");
    }
    
    /**
     * Rebuilds a combo from the reference values that the request allows and whose error condition
     * is false, in reference order; index counts added items only, so it matches combo positions.
     * Example: values A, B, C with A and C allowed and C current give items for A and C and index
     * 1. A current value not listed has its stored entries removed and is looked up again. A
     * non-empty initial value that is listed wins and is written to the request.
     */
    private void setComboboxPossibleValues( String param, MDMARequest request, String initialParamValue) {
    	
    	try {
    		if ( request != null) {
    	    	boolean fixedParameter = setFixedParameter( param, request);
    			// refresh possible values list
    			List<String>  possibleValues = request.getParameterPossibleValues( param);
    			RefParameter refParam = request.getRequestParameter( param);
    			String currentParamValue = request.getRequestParameterValue( param);
    			JComponent component = parameterComponentMap.get( param);
    			
    			if ( component instanceof JComboBox) {
    				// Silences doAction while items are removed and added, since
    				// DefaultComboBoxModel selects the first added item into an empty selection
    				// and fires an action event.
    				refreshInProgress = true;
    				log.debug( "setComboboxPossibleValues " + param + " " + request.getName() + " " + initialParamValue);
    				log.debug( "setComboboxPossibleValues currentParamValue="+currentParamValue);
    				JComboBox combobox = (JComboBox) component;
    				combobox.removeAllItems();
    				int index = -1;
    				int currentValueIndex = -1;
    				
    				for ( RefParameter.ParamValue paramValue: refParam.getPossibleValues()) {
    					
    					String condition = paramValue.getErrorCondition();
    					
    					if ( possibleValues.contains( paramValue.getValue())
    							&& !request.checkErrorCondition( condition)) {
    						index++;
    						combobox.addItem( paramValue.getComment());
    						if ( paramValue.getValue().equals( currentParamValue))
    							currentValueIndex = index;
    					}
    				}

    				// The second pass adds no items; it only finds the position of the value the
    				// request reports after removeParameterValues.
    				if ( currentValueIndex == -1) {
    						mdma.removeParameterValues( param + "-" + request.getRequestNameId(), "");

    					currentParamValue = request.getRequestParameterValue( param);
    					index = -1;
        				for ( RefParameter.ParamValue paramValue: refParam.getPossibleValues()) {
        					
        					String condition = paramValue.getErrorCondition();
        					if ( possibleValues.contains( paramValue.getValue())
        							&& !request.checkErrorCondition( condition)) {
        						index++;
        						
        						if ( paramValue.getValue().equals( currentParamValue))
        							currentValueIndex = index;
        					}
        				}
    				}

    				// A listed initial value overrides the selection found above and is also
    				// written to the request; an unlisted one changes nothing.
    				if ( !initialParamValue.isEmpty())
    				{
    					index = -1;
	    				for ( RefParameter.ParamValue paramValue: refParam.getPossibleValues()) {
	    					
	    					String condition = paramValue.getErrorCondition();
	    					if ( possibleValues.contains( paramValue.getValue())
	    							&& !request.checkErrorCondition( condition)) {
	    						index++;
	    						if ( paramValue.getValue().equals( initialParamValue))
	    						{
	    							currentValueIndex = index;
	    							request.setRequestParameterValue( param, initialParamValue);
	    		    				log.debug( "setRequestParameterValue " + param + " " + initialParamValue);
	    						}
	    					}
	    				}
    				}
    				// With no match, the combo keeps the first item that addItem selected, while
    				// the request keeps its own value.
    				if ( currentValueIndex != -1)
	    			{
	    					combobox.setSelectedIndex( currentValueIndex);
	    			}
    				
    				// Enabled exactly when the parameter is not fixed.
    				if ( fixedParameter)
    					combobox.setEnabled(false);
    				else
    					combobox.setEnabled(true);
    				refreshInProgress = false;
    			}
    		}
		}
		catch ( Exception e) {
		}
    	
    	return;
	}

	/**
	 * When the transfer length field gains focus, the current burst values are captured so
	 * keystroke updates in doAction can restore them after rebuilding the burst combos.
	 */
	@Override
	public void focusGained(FocusEvent e) {
		
        if (e.getSource() instanceof JTextField) {
            
            JTextField textField = (JTextField)e.getSource();
            MDMARequest focusGainedRequest = getSelectedRequest();
    			log.debug( "focusGained " + focusGainedRequest.getName() + " '" + textField.getName()  + "'=" + textField.getText());
    		
    		if ( textField.getName().equals("Buffer Transfer Length"))
    		{
    			initialSourceBurstSize = focusGainedRequest.getRequestParameterValue( "SourceBurst");
    			initialDestinationBurstSize = focusGainedRequest.getRequestParameterValue( "DestBurst");
    			log.debug( "focusGained initSrcBurstSize=" + initialSourceBurstSize + " initDestBurstSize=" + initialDestinationBurstSize);
    		}
        }
	}

	/**
	 * Reloads the field that lost focus from the request, which drops text that was accepted but
	 * not stored, such as a bare "0x", and resets its enabled state from setFixedParameter. Fields
	 * are matched by the names set in addComponents, so those strings must stay identical.
	 */
	@Override
	public void focusLost(FocusEvent e) {
		
        if (e.getSource() instanceof JTextField) {
            
            JTextField textField = (JTextField)e.getSource();
            MDMARequest focusLostRequest = getSelectedRequest();
    			log.debug( "focusLost " + focusLostRequest.getName() + " '" + textField.getName()  + "'=" + textField.getText());
    		
    		if ( textField.getName().equals("Buffer Transfer Length"))
    			setTextValue( "BufferTransferLength", focusLostRequest);
    		else if ( textField.getName().equals("Address Mask"))
    			setTextValue( "MaskAddress", focusLostRequest);
    		else if ( textField.getName().equals("Data Mask"))
    		{
    			setTextValue( "MaskData", focusLostRequest);
    			   // The data mask's enabled state is recomputed from the stored address mask,
    			   // with "SW" requests always disabled.
    			   boolean isSoftwareRequest = focusLostRequest.getRequestName().equals( "SW");
                   // update mask data components
                   enableMaskDataComponents(! isSoftwareRequest && isValidMaskAddress());
    		}
    		else if ( textField.getName().equals("Source Block Address Offset"))
    			setTextValue( "SourceBlockAddressOffset", focusLostRequest);
    		else if ( textField.getName().equals("Destination Block Address Offset"))
    			setTextValue( "DestBlockAddressOffset", focusLostRequest);
    		else if ( textField.getName().equals("Source Address"))
    			setTextValue( "SrcAddress", focusLostRequest);
    		else if ( textField.getName().equals("Destination Address"))
    			setTextValue( "DstAddress", focusLostRequest);
    		else if ( textField.getName().equals("Block Count"))
    			setTextValue( "BlockCount", focusLostRequest);
    		else if ( textField.getName().equals("Block Data Lenght"))
    			setTextValue( "BlockDataLength", focusLostRequest);
        }
	}

	/**
	 * Logging only; edits are handled in keyReleased.
	 */
	@Override
	public void keyTyped(KeyEvent e) {
		log.debug("keyTyped "+e.getKeyChar());
	}

	@Override
	public void keyPressed(KeyEvent e) {
		log.debug("keyPressed "+e.getKeyChar());
	}

	/**
	 * Every released key in a text field, navigation keys included, runs doAction in lenient mode,
	 * so the request follows the text as it is typed.
	 */
	@Override
	public void keyReleased(KeyEvent e) {
		log.debug("keyReleased "+e.getKeyChar());
		if (e.getSource() instanceof JTextField)
		    doAction( e.getSource(), true);
	}

	/**
	 * Called from addComponents only, before any component exists, when the service is splittable;
	 * it leaves just the transfer length and increment rows.
	 */
	private void setLinuxDeviceTreeDisplay() {
		displayDataAlignment = false;
        displayDataWidth = false;
        displayAddressDataMask = false;
        displayBurstSize = false;
        displayBlockAddressOffset = false;
        displayEndianness = false;
        displayAllRows = false;
        displayAdditionnalParameters = false;
	}
	
    /**
     * True when either group was last enabled; drives visibility and horizontal scroll bar
     * handling.
     */
    private boolean isUsed() {
		return isRequestComponentsEnabled || isChannelComponentsEnabled;
		
	}
}
