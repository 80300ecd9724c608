/*
 * These tests cover the settings panel under the channel tree: which fields a selected row fills
 * and enables, how typed or entered text is checked and written into the request, and how Apply
 * writes only to the request being shown. Each test starts with channel 0 holding a JPEG request
 * and then a software request. open() is overridden so that every reopen also finds the settings
 * panel again.
 */
package com.st.microxplorer.plugins.ip.mdma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.microxplorer.mcu.MDMARequest;

import java.awt.HeadlessException;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The request settings below the channel tree, and how typed values are checked. */
class RequestSettingsTest extends MdmaDialogFixture {

    private MDMARequest jpeg;
    private MDMARequest sw;
    private MdmaBottomPanel settings;

    /** Opens the dialog; rows: 0 the channel, 1 the JPEG request, 2 the software request. */
    @BeforeEach
    void openOnTwoRequests() throws Exception {
        jpeg = (MDMARequest) service.addRequest("MDMA_Channel0", "JPEG_INFIFO_TH");
        sw = (MDMARequest) service.addRequest("MDMA_Channel0", "SW");
        open();
    }

    @Override
    void open() throws Exception {
        // super.open() must run first, since the settings panel is looked up inside the ui it
        // assigns.
        super.open();
        settings = Ui.find(ui, MdmaBottomPanel.class);
    }

    /** Types the text key by key, as the field sees it. */
    void type(JTextField field, String text) throws Exception {
        // Each key is appended and then handed to the panel's keyReleased, so the panel sees every
        // prefix in turn, such as "0", "0x", "0x1" and "0x10".
        Ui.run(() -> {
            field.setText("");
            for (char key : text.toCharArray()) {
                field.setText(field.getText() + key);
                settings.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_UNDEFINED, key));
            }
        });
    }

    void enter(JTextField field, String text) throws Exception {
        Ui.run(() -> {
            // postActionEvent fires the field's action listeners as Enter would, so the whole text
            // is checked in one go.
            field.setText(text);
            field.postActionEvent();
        });
    }

    @Test
    void aSelectedRequestFillsAndEnablesItsSettingsAndTakesWhatIsSetThere() throws Exception {
        // For the JPEG request, length 128 is shown and editable, mask address is enabled, and
        // mask data stays disabled until an address is entered.
        select(1);
        assertTrue(settings.isVisible());
        assertTrue(settings.jTextFieldTransferLength.isEnabled());
        assertEquals("128", settings.jTextFieldTransferLength.getText());
        assertTrue(settings.jTextFieldMaskAddress.isEnabled());
        assertFalse(settings.jTextFieldMaskData.isEnabled());

        // The hex text "0x10" is stored exactly as typed.
        type(settings.jTextFieldTransferLength, "0x10");
        assertEquals("0x10", jpeg.getRequestParameterValue("BufferTransferLength"));
        assertEquals(List.of("Single", "2 Beats", "4 Beats", "8 Beats", "16 Beats"), items(settings.jComboBoxSourceBurstSize));
        Ui.run(() -> settings.jComboBoxDestinationDataWidth.setSelectedItem("Word"));
        Ui.run(() -> settings.jComboBoxSourceBurstSize.setSelectedItem("16 Beats"));
        assertEquals("MDMA_SOURCE_BURST_16BEATS", jpeg.getRequestParameterValue("SourceBurst"));
        assertEquals("MDMA_DEST_DATASIZE_WORD", jpeg.getRequestParameterValue("DestDataSize"));

        // Entering a mask address enables the mask data field, and the value entered there goes
        // into the request.
        enter(settings.jTextFieldMaskAddress, "0xFF");
        assertTrue(settings.jTextFieldMaskData.isEnabled());
        enter(settings.jTextFieldMaskData, "0x0F");
        assertEquals("0x0F", jpeg.getRequestParameterValue("MaskData"));

        // The software request has no mask address, and its length also shows 128.
        select(2);
        assertFalse(settings.jTextFieldMaskAddress.isEnabled());
        assertEquals("128", settings.jTextFieldTransferLength.getText());

        // The channel row enables endianness but not the request-only fields.
        select(0);
        assertTrue(settings.jComboBoxEndianness.isEnabled());
        assertFalse(settings.jTextFieldTransferLength.isEnabled());
        assertFalse(settings.jComboBoxSourceBurstSize.isEnabled());
    }

    @Test
    void numbersAreDecimalOrHexWithinTheirRangeAndAWrongOneIsRefused() throws Exception {
        select(1);
        // Typing 64 stores it. Then 500, out of range, and "0x1G", not valid hex, are each refused
        // on Enter, and the stored 64 stays.
        type(settings.jTextFieldTransferLength, "64");
        assertEquals("64", jpeg.getRequestParameterValue("BufferTransferLength"));

        for (String wrong : new String[] { "500", "0x1G" }) {
            // Each wrong value is tried on a newly opened dialog.
            open();
            select(1);
            assertThrows(HeadlessException.class, () -> enter(settings.jTextFieldTransferLength, wrong), wrong);
            assertEquals("64", jpeg.getRequestParameterValue("BufferTransferLength"), wrong);
        }
    }

    @Test
    void applyWritesTheFieldsIntoTheRequestTheyShowAndIntoNoOther() throws Exception {
        select(1);
        // Apply writes 7 into the JPEG request being shown. The 9 typed afterwards is dropped when
        // another row is selected, so JPEG keeps 7, SW keeps 0, and the field shows SW's 0.
        Ui.run(() -> settings.jTextFieldSrcBlockAddrOffset.setText("7"));
        Ui.run(() -> Ui.find(ui, MdmaPanel.class).apply());
        assertEquals("7", jpeg.getRequestParameterValue("SourceBlockAddressOffset"));

        Ui.run(() -> settings.jTextFieldSrcBlockAddrOffset.setText("9"));
        select(2);
        assertEquals("0", sw.getRequestParameterValue("SourceBlockAddressOffset"));
        assertEquals("7", jpeg.getRequestParameterValue("SourceBlockAddressOffset"));
        assertEquals("0", settings.jTextFieldSrcBlockAddrOffset.getText());
    }
}
