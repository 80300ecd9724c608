/*
 * These tests cover the MDMA tab that the host adds to other IPs' dialogs, reached through the
 * "MDMA" common component provider, and the states the plugin and the provider report. The first
 * test drives that panel through the provider's done listener with UPDATE, APPLY, CANCEL, RESTORE
 * and OK, and counts the service's user requests after each step. The second changes request
 * parameters directly in the service and reads the states back.
 */
package com.st.microxplorer.plugins.ip.mdma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.components.swing.ActionDoneListener;
import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.MDMARequest;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugins.ipmanager.pluginmanagement.IPUIPlugin;
import com.st.microxplorer.util.CommonComponent;
import com.st.microxplorer.util.CommonComponentProvider;

import org.junit.jupiter.api.Test;

/** The MDMA tab in another IP's dialog and the states the host lists. */
class ProviderTest extends MdmaDialogFixture {

    @Test
    void anIpWithMdmaSupportGetsThePanelThatTheDialogButtonsReach() throws Exception {
        CommonComponentProvider provider = CommonComponent.getProvider("MDMA");
        IP jpeg = MxSystem.getMxMcu().getIP("JPEG");
        IP usart = MxSystem.getMxMcu().getIP("USART1");
        // JPEG supports the MDMA tab and USART1 does not, and an unsupported IP gets no panel at
        // all.
        assertTrue(provider.isCommonComponentSupported(jpeg));
        assertFalse(provider.isCommonComponentSupported(usart));
        assertNull(provider.getCommonComponent(usart));

        MdmaIpPanel[] panel = new MdmaIpPanel[1];
        Ui.run(() -> panel[0] = (MdmaIpPanel) provider.getCommonComponent(jpeg));
        ActionDoneListener done = provider.getActionDoneListener();
        // UPDATE fills the panel from the service, then Add creates row 0, where the JPEG
        // end-of-conversion request is picked.
        Ui.run(() -> done.done(ActionDoneListener.UPDATE, jpeg));
        Ui.run(() -> Ui.button(panel[0], "Add").doClick());
        Ui.run(() -> panel[0].requestTable.rowEditor.getCombo(0, 0).setSelectedItem("JPEG end of conversion"));
        // APPLY stores the added request. The controller request added after it is dropped by
        // CANCEL, which leaves one user request, and UPDATE then shows the stored one again.
        Ui.run(() -> done.done(ActionDoneListener.APPLY, jpeg));
        service.addControllerRequest("JPEG_INFIFO_TH", "MDMA");

        Ui.run(() -> done.done(ActionDoneListener.CANCEL, jpeg));
        assertEquals(1, service.getUserRequests().size());
        Ui.run(() -> done.done(ActionDoneListener.UPDATE, jpeg));
        assertEquals("JPEG end of conversion", panel[0].requestTable.getValueAt(0, 0));

        // RESTORE for USART1 leaves the JPEG request in place, while RESTORE, OK and then CANCEL
        // for JPEG end with no user requests.
        Ui.run(() -> done.done(ActionDoneListener.RESTORE, usart));
        assertEquals(1, service.getUserRequests().size());
        Ui.run(() -> done.done(ActionDoneListener.RESTORE, jpeg));
        Ui.run(() -> done.done(ActionDoneListener.OK, jpeg));
        Ui.run(() -> done.done(ActionDoneListener.CANCEL, jpeg));
        assertTrue(service.getUserRequests().isEmpty());
    }

    @Test
    void theStatesFollowTheRequestSetsAndTheValuesThatAreNoLongerPossible() {
        CommonComponentProvider provider = CommonComponent.getProvider("MDMA");
        IP jpeg = MxSystem.getMxMcu().getIP("JPEG");
        IPUIPlugin plugin = mdma;
        assertEquals("NOT_CONFIGURED", plugin.getState());

        MDMARequest request = (MDMARequest) service.addControllerRequest("JPEG_INFIFO_TH", "MDMA");
        // A 16-beat burst with the default length reads CONFIGURED. Setting the length to 8 turns
        // the plugin and JPEG states to Error, while QUADSPI still reads CONFIGURED.
        request.setRequestParameterValue("SourceBurst", "MDMA_SOURCE_BURST_16BEATS");
        assertEquals("CONFIGURED", plugin.getState());
        assertEquals("CONFIGURED", provider.getCommonComponentState(jpeg));

        request.setRequestParameterValue("BufferTransferLength", "8");
        assertEquals("Error", plugin.getState());
        assertEquals("Error", provider.getCommonComponentState(jpeg));
        assertEquals("CONFIGURED", provider.getCommonComponentState(MxSystem.getMxMcu().getIP("QUADSPI")));
    }
}
