/*
 * Collects the layout sizes and label texts shared by the MDMA configuration screens. Every pixel
 * size passes through STGuiConst.resizeInt, so the values are computed once when the interface is
 * loaded. Derived sizes such as the minimum tab size are built from these scaled values, not from
 * the raw numbers. The string constants are the button captions and field labels shown on those
 * screens.
 */
package com.st.microxplorer.plugins.ip.mdma;

import com.st.microxplorer.customgui.STGuiConst;

import javax.swing.JLabel;

public interface GuiConstants {
	
	public static final int Border_HMargin = STGuiConst.resizeInt(10.0);
	
	public static final int Border_VMargin = STGuiConst.resizeInt(10.0);
	
	public static final int BorderBox_TopMargin = STGuiConst.resizeInt(20.0);	
	
	public static final int Button_Width = STGuiConst.resizeInt(70.0);

	public static final int Button_Height = STGuiConst.resizeInt(23.0);
	
	public static final int Button_Separator = STGuiConst.resizeInt(10.0);
	
	public static final int Label_SmallWidth = STGuiConst.resizeInt(50.0);
	
	public static final int Label_Width = STGuiConst.resizeInt(100.0);
		
	public static final int Field_Height = STGuiConst.resizeInt(25.0);
	
	public static final int Field_Separator = STGuiConst.resizeInt(20.0);
		
	public static final int LabelField_Separator = STGuiConst.resizeInt(5.0);
	
	public static final int Combo_SmallWidth = STGuiConst.resizeInt(90.0);
	
	public static final int Combo_Width = STGuiConst.resizeInt(120.0);
	
	public static final int Combo_Height = STGuiConst.resizeInt(25.0);

	public static final int CheckBox_Width = STGuiConst.resizeInt(120.0); 

	/**
	 * Shares Field_Height, so a checkbox with no caption is as wide as a field row is tall.
	 */
	public static final int CheckBoxAlone_Width = Field_Height; 
	
	/**
	 * Fits three buttons and the two gaps between them in one row: with unscaled values this is
	 * 3*70+2*10 = 230.
	 */
	public static final int Tab_MinimumWidth = 3*Button_Width+2*Button_Separator;
	
	/**
	 * Multiplication comes before the integer division, so 230*2/3 gives 153 rather than losing
	 * the fraction early.
	 */
	public static final int Tab_MinimumHeight = Tab_MinimumWidth*2/3;

	public static final String Button_Add = "Add";

	public static final String Button_Delete = "Delete";

	
	public static final String Label_BufferTransferLength= "Buffer Transfer Length";
	
	public static final String Label_Endianness= "Endianness";
	
	public static final String Label_DataAlignment= "Data Alignment";
	
	public static final String Label_ThresHold= "Threshold";
	
	public static final String Label_IncrementMode= "Increment Mode";
	
	public static final String Label_IncrementSrcAddr= "Increment Source Address";
	
	public static final String Label_IncrementDestAddr= "Increment Destination Address";	
	
	public static final String Label_Source= "Source";
	
	public static final String Label_Destination= "Destination";
	
	public static final String Label_DataWidth= "Data Width";
	
	public static final String Label_SourceDataWidth= "Source Data Width";
	
	public static final String Label_DestinationDataWidth= "Destination Data Width";
	
	public static final String Label_BurstSize= "Burst Size";
	
	public static final String Label_SourceBurstSize= "Source Burst Size";
	
	public static final String Label_DestinationBurstSize= "Destination Burst Size";
	
	public static final String Label_BlockAddressOffset= "Block Address Offset";
	
	public static final String Label_SourceBlockAddressOffset= "Source Block Address Offset";
	
	public static final String Label_DestinationBlockAddressOffset= "Destination Block Address Offset";	
	
	public static final String Label_AddressMask= "Address Mask";
	
	public static final String Label_DataMask= "Data Mask";
	
	public static final String Label_SourceAddress= "Source Address";	
	
	public static final String Label_DestinationAddress= "Destination Address";	
		
	public static final String Label_Address= "Address";
	
	public static final String Label_BlockCount= "Block Count";
	
	public static final String Label_BlockDataLength= "Block Data Lenght";
	
	/**
	 * Label text is aligned to the left by default, using the Swing horizontal alignment constant.
	 */
	public static final int    Label_HStandardAlignment= JLabel.LEFT;

}
