/*
 * These tests write the host's PDF report into a temporary folder, read back the text of every
 * page, and check the MDMA section in three cases: the one-controller MCU, a split setup, and the
 * MDMA view placed on a service that is not the MDMA.
 */
package com.st.microxplorer.plugins.ip.mdma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mcu.MDMARequest;
import com.st.microxplorer.mcu.MDMAService;
import com.st.microxplorer.plugins.ipmanager.pluginmanagement.IpPluginManagement;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The MDMA section of the host's report. */
class ReportTest {

    @TempDir
    Path folder;

    /** Writes the report as the host's Report button does and reads its text back. */
    String report() throws Exception {
        File file = folder.resolve("report.pdf").toFile();
        MicroXplorer.report(file);
        PdfReader reader = new PdfReader(file.getPath());
        StringBuilder text = new StringBuilder();
        // PDF page numbers start at 1.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
        }
        return text.toString();
    }

    static int count(String text, String part) {
        // Splitting with a limit of -1 keeps trailing empty parts, so a match at the very end is
        // still counted: "a-b-" split on "-" gives 3 parts, hence a count of 2. part is a regular
        // expression.
        return text.split(part, -1).length - 1;
    }

    @Test
    void theOneControllerReportHasTheRequestTableAndTheSettingsOfEachRequest() throws Exception {
        MDMAService service = StartTest.start().getIP().getMDMAService();
        // An MDMA with nothing configured yet still gets a section saying so.
        assertTrue(report().contains("nothing configured in DMA service"));

        // Two requests on channel 0 plus a controller request that lands on MDMA_Channel1 give
        // three settings headings, only one of which is for SW.
        service.addRequest("MDMA_Channel0", "DMA1_Stream0_TC");
        MDMARequest sw = (MDMARequest) service.addRequest("MDMA_Channel0", "SW");
        sw.setRequestParameterValue("DataAlignment", "MDMA_DATAALIGN_LEFT");
        service.addControllerRequest("JPEG_INFIFO_TH", "MDMA");
        String text = report();

        assertFalse(text.contains("nothing configured"));
        assertTrue(text.contains("MDMA Request"), text);
        assertTrue(text.contains("JPEG_INFIFO_TH MDMA_Channel1 Buffer transfer Low"), text);
        assertEquals(3, count(text, "DMA request Settings"), text);
        assertEquals(1, count(text, "SW: MDMA_Channel0 DMA request Settings"), text);
        assertEquals(2, count(text, "Pack enable"), text);
        assertEquals(1, count(text, "Left aligned, padded with 0s"), text);
    }

    @Test
    void theSplitReportListsTheChainedRequestsWithTheirCore() throws Exception {
        MDMAService service = StartTest.start("splittable").getIP().getMDMAService();
        // The split setup lists its chained requests together with their core, and USART1_TX does
        // not appear among them.
        service.addControllerRequest("SW", "MDMA_A7");
        String text = report();

        assertTrue(text.contains("DMA Chained requests Context"), text);
        assertTrue(text.contains("USART1_RX Cortex-A7"), text);
        assertTrue(text.contains("SPI1_TX Cortex-M4"), text);
        assertFalse(text.contains("USART1_TX"), text);
    }

    @Test
    void aReportForAServiceThatIsNotTheMdmaSaysItCantBeGenerated() throws Exception {
        // This places the Mdma view on the DMA service and reloads the host, and the report for it
        // carries the error text.
        IpPluginManagement.registerViewForDebug(Mdma.class, "DMA");
        MicroXplorer.load();

        assertTrue(report().contains("Generate Report Error"));
    }
}
