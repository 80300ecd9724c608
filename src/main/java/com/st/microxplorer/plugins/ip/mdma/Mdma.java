/*
 * Plugs the MDMA peripheral into the configuration tool in three ways: getUI builds a tabbed
 * editor for the MDMA service, getReport writes its settings as PDF tables, and the
 * common-component methods give other IPs an embedded MDMA panel. The constructor registers the
 * instance as the "MDMA" common-component provider. Panels made by getCommonComponent are kept in
 * the panels map, and done and getCommonComponentPropertyChangeFirer later look them up by the
 * same IP key. The tabbed pane is created only by getUI, so clearGraphicListeners needs getUI to
 * have run first. Report generation reads services from the global MCU model rather than from
 * plugin fields.
 */
package com.st.microxplorer.plugins.ip.mdma;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Chapter;
import com.lowagie.text.Element;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Section;
import com.lowagie.text.Table;
import com.st.components.swing.ActionDoneListener;
import com.st.microxplorer.customgui.STGraphicChart;
import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.maingui.ReportFormatManager;
import com.st.microxplorer.mcu.Context;
import com.st.microxplorer.mcu.DMAController;
import com.st.microxplorer.mcu.IDMAService;
import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.MDMARequest;
import com.st.microxplorer.mcu.MDMARequestSet;
import com.st.microxplorer.mcu.MDMAService;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.mcu.UserDMARequest;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugins.ipmanager.pluginmanagement.IPUIPlugin;
import com.st.microxplorer.plugins.ipmanager.pluginmanagement.IpPluginManagement;
import com.st.microxplorer.plugins.ipmanager.util.IPReport;
import com.st.microxplorer.plugins.ipmanager.util.UtilReport;
import com.st.microxplorer.util.CommonComponent;
import com.st.microxplorer.util.CommonComponentProvider;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Mdma extends IPUIPlugin implements CommonComponentProvider, ActionDoneListener
{

    final static Logger log = LogManager.getLogger(Mdma.class.getName());

    /**
     * Per-IP embedded panels created by getCommonComponent; a later call for the same IP replaces
     * the earlier entry, and done uses this map to route OK, Cancel and the other actions.
     */
    private HashMap<IP, MdmaIpPanel> panels = new HashMap<>();

    private MdmaTabbedPanel pane;
    /**
     * Scratch map of report labels to parameter names; fillMDMAParam replaces it with a fresh
     * getLabelParam result on every call.
     */
    private HashMap<String, String> hashLabelValueParam = new HashMap<>();

    public Mdma()
    {
        super();
        // Registering in the constructor makes the provider available as soon as the plugin is
        // instantiated, before any UI is built.
        CommonComponent.addProvider("MDMA", this);
    }

    @Override
    public Component getUI()
    {

        // Only an MDMA service gets a UI; for any other IP getUI returns null.
        if (super.ip instanceof MDMAService)
        {
            final MDMAService mdmaService = (MDMAService) super.ip;
            pane = new MdmaTabbedPanel(super.getParent(), this);

            // Splittable services get one tab per controller instance that has at least one flow,
            // plus a chained-request tab; other services get two tabs per controller, a controller
            // panel and an IP panel.
            if (mdmaService.isSplittable())
            {
                // create a JPanel per splittable mDMA controller in use
                // i.e MPU, REDIRECT etc
                for (DMAController ctrl : mdmaService.getControllers())
                {
                    if (!ctrl.getFlows().isEmpty())
                    {

                        // The instance name serves as IP name, panel id and controller name alike.
                        JPanel mdmaPanel = new MdmaIpPanel(mdmaService, ctrl.getInstanceName(), ctrl.getInstanceName(), ctrl.getInstanceName());
                        // The tab title drops the "MDMA_" prefix, so an instance named "MDMA_MPU"
                        // shows as "MPU".
                        pane.addTab(ctrl.getInstanceName().replace("MDMA_", ""), mdmaPanel);
                    }
                }
                DMAChainedRequestPanel chainedPanel = new DMAChainedRequestPanel();
                pane.addTab("DMA Chained Requests", chainedPanel);
            }
            else
            {

                // create a JPanel per mDMA controller such as MDMA_1, MDMA_2
                for (DMAController ctrl : mdmaService.getControllers())
                {
                    JPanel mdmaPanel = new MdmaPanel(super.getParent(), this, mdmaService, ctrl.getInstanceName());
                    pane.addTab(ctrl.getInstanceName(), mdmaPanel);
                }

                //create a JPanel per IP
                for (DMAController ctrl : mdmaService.getControllers())
                {
                    // The tab title and the panel's IP name are the supported-IP string reported
                    // for the controller's name, while the panel still binds to the controller's
                    // instance name.
                    String ipsWithMdma = mdmaService.getSupportedIps(ctrl.getName());

                    JPanel mdmaPanel = new MdmaIpPanel(mdmaService, ipsWithMdma, ipsWithMdma, ctrl.getInstanceName());
                    pane.addTab(ipsWithMdma, mdmaPanel);
                }

            }
            // Runs after every tab is added, so the restored selection can refer to any of them.
            pane.restoreSelectedTab();
            return pane;

        }
        else
        {
            return (null);
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Autodebug">
    public static void main(String[] args)
    {
        Class<?> ipPluginClass = Mdma.class;
        // Registers this class for IP names matching the regular expression, i.e. any starting
        // with "MDMA", then starts the full application so the plugin can be exercised.
        String ipMatch = "MDMA.*";

        IpPluginManagement.registerViewForDebug(ipPluginClass, ipMatch);
        MicroXplorer.main(args);
    }
    //</editor-fold>

    @Override
    public void getReport(Chapter chapter) throws BadElementException
    {
        // The section is keyed by this plugin's IP instance name, which also selects the DMA
        // service read from the MCU model.
        addMDMASection(ip.getInstanceName(), chapter);
    }

    /**
     * add MDMA settings to the report
     *
     * @param ipName
     * @param chapter
     */
    private void addMDMASection(String ipName, Chapter chapter)
    {
        Paragraph title = new Paragraph(ipName + " configuration\n", ReportFormatManager.sectionL2TitleFont);
        // The section is added at depth 2 before any content check, so even an unconfigured
        // service gets its titled section.
        Section section = chapter.addSection(title, 2);
        IDMAService dmaService = MxSystem.getMxMcu().getDmaService(ipName);
        // A missing service, or one with no user requests, writes a single "nothing configured"
        // subsection instead of tables.
        if (dmaService != null && !dmaService.getUserRequests().isEmpty())
        {

            try
            {
                // The cast sits inside the try, so a service that is not an MDMAService, like any
                // other runtime failure while building tables, ends in the logged "Generate Report
                // Error" paragraph rather than aborting the whole report.
                MDMAService mdmaService = (MDMAService) MxSystem.getMxMcu().getDmaService(ipName);
                if (mdmaService.isSplittable())
                {
                    // Splittable services report only the chaining table; the per-request settings
                    // blocks are written for non-splittable services only.
                    fillMPUMDMATable(section);
                }
                else
                {
                    fillMCUMDMATable(section);
                    for (UserDMARequest dmaRequest : dmaService.getUserRequests())
                    {

                        // Each user request expands into a set of MDMA requests, and each member
                        // of the set gets its own title and parameter table.
                        MDMARequestSet mdmaRequestSet = mdmaService.getMDMARequestSet(dmaRequest);

                        // one settings block per MDMA request of the set

                        for (MDMARequest mdmaRequest : mdmaRequestSet.getRequests())
                        {

                            boolean isForCubeContext = dmaRequest.isRequestForCubeContext();
                            // The title names the MDMA request, then either the flow name for
                            // requests tied to a Cube context or the DMA controller name; e.g.
                            // request "R1" on controller "MDMA" with no Cube context gives "R1:
                            // MDMA DMA request Settings: ".
                            Paragraph dmaSettingTitle = new Paragraph(mdmaRequest.getRequestName() + ": " + (isForCubeContext ? dmaRequest.getFlowName() : dmaRequest.getDMAControllerName()) + " DMA request Settings: ", ReportFormatManager.modeUnderLineFont);
                            section.add(dmaSettingTitle);
                            fillMDMAParam(section, mdmaRequest);
                            section.add(new Paragraph("\n"));
                        }
                    }

                }
            }
            catch (Exception ex)
            {
                log.fatal("Exception caught", ex);
                section.add(new Paragraph("Generate Report Error"));
                section.add(new Paragraph("\n"));
            }
        }
        else
        {
            section.addSection("nothing configured in DMA service", 0);
            section.add(new Paragraph("\n"));
        }

    }

    /**
     * fill the report with MPU MDMA parameters
     *
     * @param section ReportCSection to add data
     */
    private void fillMPUMDMATable(Section section)
    {
        try
        {
            // Two columns starting with one row; further rows are added as cells fill the table.
            Table mdmaTable = new Table(2, 1);

            mdmaTable.setBorderColor(STGraphicChart.DarkGray.getColor());
            mdmaTable.setPadding(1);
            mdmaTable.setSpacing(0);
            mdmaTable.setBorderWidth(1);
            Cell defaultCell = mdmaTable.getDefaultCell();
            defaultCell.setVerticalAlignment(Element.ALIGN_CENTER);
            defaultCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            defaultCell.setBorderColor(STGraphicChart.DarkGray.getColor());
            mdmaTable.setDefaultCell(defaultCell);

            // add headers
            Cell c1 = new Cell("DMA Chained requests");
            mdmaTable.addCell(c1);
            c1 = new Cell("Context");
            mdmaTable.addCell(c1);
            // Marks the rows added so far as the header, which iText repeats when the table spans
            // pages.
            mdmaTable.endHeaders();

            mdmaTable.setWidth(100f);
            // Two equal relative widths split the full page width 50/50.
            float[] colSizes = new float[2];
            colSizes[0] = 50;
            colSizes[1] = 50;
            mdmaTable.setWidths(colSizes);

            // Chained requests come from the DMA service named "DMA", not from the MDMA service;
            // without that service only the header row is written.
            if (MxSystem.getMxMcu().getDmaService("DMA") != null)
            {
                for (UserDMARequest dmaRequest : MxSystem.getMxMcu().getDmaService("DMA").getUserRequests())
                {
                    // Only requests that define MDMA_Chaining and set it to "ENABLE" produce a
                    // row: the request name, then the core name of the first context containing
                    // the request's IP.
                    RefParameter parameter = dmaRequest.getRequestParameter("MDMA_Chaining");
                    if (parameter != null)
                    {
                        String value = dmaRequest.getRequestParameterValue("MDMA_Chaining");
                        if (value.equals("ENABLE"))
                        {
                            // fill values
                            String ipRequestName = dmaRequest.getRequestName();
                            c1 = IPReport.createTableCell(ipRequestName, STGraphicChart.White.getColor(), false);
                            mdmaTable.addCell(c1);
                            Context lContext = (Context) dmaRequest.getIP().getContextAllowed().getContextsContainingIP().get(0);
                            c1 = IPReport.createTableCell(lContext.getCoreName(), STGraphicChart.White.getColor(), false);
                            mdmaTable.addCell(c1);
                        }
                    }
                }
            }
            section.add(mdmaTable);
            section.add(new Paragraph("\n"));
        }
        catch (BadElementException ex)
        {
            // A table-building failure is logged, and the table and its trailing blank line are
            // not added; the section keeps whatever was added before.
            log.fatal("Exception caught", ex);
        }

    }

    /**
     * fill the report with MDMA Request Parameters
     *
     * @param section ReportCSection to add data
     */
    private void fillMCUMDMATable(Section section)
    {
        try
        {
            // Reads the service named "MDMA" directly, whatever ipName led to this call.
            MDMAService dmaService = (MDMAService) MxSystem.getMxMcu().getDmaService("MDMA");
            Table mdmaTable = new Table(4, 1);
            mdmaTable.setBorderColor(STGraphicChart.DarkGray.getColor());
            mdmaTable.setPadding(1);
            mdmaTable.setSpacing(0);
            mdmaTable.setBorderWidth(1);
            Cell defaultCell = mdmaTable.getDefaultCell();
            defaultCell.setVerticalAlignment(Element.ALIGN_CENTER);
            defaultCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            defaultCell.setBorderColor(STGraphicChart.DarkGray.getColor());
            mdmaTable.setDefaultCell(defaultCell);

            // add headers
            Cell c1 = new Cell("MDMA Request");
            mdmaTable.addCell(c1);

            c1 = new Cell("Channel");
            mdmaTable.addCell(c1);
            c1 = new Cell("Trigger Mode");
            mdmaTable.addCell(c1);
            c1 = new Cell("Priotity");
            mdmaTable.addCell(c1);
            mdmaTable.endHeaders();

            mdmaTable.setWidth(100f);
            // Relative widths 35/15/25/25 sum to 100, so the request column takes about a third of
            // the page width.
            float[] colSizes = new float[4];
            colSizes[0] = 35;
            colSizes[1] = 15;
            colSizes[2] = 25;
            colSizes[3] = 25;

            mdmaTable.setWidths(colSizes);

            // Without an MDMA service only the headers are written.
            if (dmaService != null)
            {

                // One row per user request: request name, flow name shown as the channel, then
                // trigger mode and priority read through createDMATabCell by parameter name.
                for (UserDMARequest dmaRequest : dmaService.getUserRequests())
                {

                    String dmString = dmaRequest.getRequestName();
                    c1 = IPReport.createTableCell(dmString, STGraphicChart.White.getColor(), false);
                    mdmaTable.addCell(c1);

                    String channelString = dmaRequest.getFlowName();
                    c1 = IPReport.createTableCell(channelString, STGraphicChart.White.getColor(), false);
                    mdmaTable.addCell(c1);
                    c1 = UtilReport.createDMATabCell(dmaRequest, "TransferTriggerMode");
                    // Cells from createDMATabCell get the WhiteBG background here, while text
                    // cells get White when they are created.
                    c1.setBackgroundColor(STGraphicChart.WhiteBG.getColor());
                    mdmaTable.addCell(c1);

                    c1 = UtilReport.createDMATabCell(dmaRequest, "Priority");
                    c1.setBackgroundColor(STGraphicChart.WhiteBG.getColor());
                    mdmaTable.addCell(c1);

                }
            }
            section.add(mdmaTable);
            section.add(new Paragraph("\n"));

        }
        catch (BadElementException ex)
        {
            log.fatal("Exception caught", ex);
        }
    }

    /**
     * fill the report with MDMA parameters
     *
     * @param section ReportCSection to add data
     */
    private void fillMDMAParam(Section section, MDMARequest mdmaRequest)
    {
        try
        {
            hashLabelValueParam = getLabelParam();

            Table mdmaParam = new Table(2, 1);

            mdmaParam.setBorderColor(STGraphicChart.WhiteFG.getColor());
            mdmaParam.setPadding(1);
            mdmaParam.setSpacing(0);
            mdmaParam.setBorderWidth(1);
            Cell defaultCell = mdmaParam.getDefaultCell();
            defaultCell.setVerticalAlignment(Element.ALIGN_CENTER);
            defaultCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            defaultCell.setBorderColor(STGraphicChart.WhiteFG.getColor());
            mdmaParam.setDefaultCell(defaultCell);

            mdmaParam.setWidth(100f);
            // Label column 20% and value column 80% of the full width.
            float[] colSizes = new float[2];
            colSizes[0] = 20;
            colSizes[1] = 80;
            mdmaParam.setWidths(colSizes);

            // Java does not define HashMap iteration order, so the parameter rows need not follow
            // the order of the puts in getLabelParam.
            for (Map.Entry<String, String> e : hashLabelValueParam.entrySet())
            {
                Cell c1 = IPReport.createTableCell(e.getKey(), STGraphicChart.White.getColor(), false);
                mdmaParam.addCell(c1);
                // The value cell reads the request parameter whose name is the map value, e.g.
                // "BlockCount" for the "Block Count:" label.
                c1 = UtilReport.createDMATabCell(mdmaRequest, e.getValue());
                mdmaParam.addCell(c1);
            }
            section.add(mdmaParam);

        }
        catch (BadElementException ex)
        {
            log.fatal("Exception caught", ex);
        }

    }

    /**
     * Maps each report label to the request parameter name read by UtilReport.createDMATabCell;
     * the values must match the parameter names exactly.
     */
    public HashMap<String, String> getLabelParam()
    {
        // A new map is built on each call, so a caller may change the result without affecting
        // later calls.
        HashMap<String, String> hm = new HashMap<>();
        hm.put("Buffer Transfer Length:", "BufferTransferLength");
        hm.put("Data Alignement:", "DataAlignment");
        hm.put("Address Mask:", "MaskAddress");
        hm.put("Data Mask:", "MaskData");
        hm.put("Block Count:", "BlockCount");
        hm.put("Block Data Length:", "BlockDataLength");
        hm.put("Source Increment mode:", "SourceInc");
        hm.put("Destination Increment mode:", "DestinationInc");
        hm.put("Source Data Width:", "SourceDataSize");
        hm.put("Destination Data Width:", "DestDataSize");
        hm.put("Source Burst Size:", "SourceBurst");
        hm.put("Destination Burst Size:", "DestBurst");
        hm.put("Source Block Address Offset:", "SourceBlockAddressOffset");
        hm.put("Destination Block Address Offset:", "DestBlockAddressOffset");
        hm.put("Source Address:", "SrcAddress");
        hm.put("Destination Address:", "DstAddress");
        hm.put("Endianness:", "Endianness");
        return hm;
    }

    // ################## Common Ip Support #####################
    @Override
    public Component getCommonComponent(IP ip)
    {
        // An IP with no MDMA service, or one the service reports as unsupported, yields null and
        // no map entry.
        MDMAService mdmaService = ip.getMDMAService();

        if (mdmaService == null)
        {
            return null;
        }
        else
        {
            if (mdmaService.isMDMASupported(ip.getInstanceName()))
            {
                // The three-argument constructor makes the panel use the service's own name as
                // controller name.
                MdmaIpPanel panel = new MdmaIpPanel(mdmaService, ip.getInstanceName(), ip.getInstanceName());
                // Stored so that done and getCommonComponentPropertyChangeFirer can find this
                // panel by IP.
                panels.put(ip, panel);
                return panel;
            }
        }
        return null;
    }

    @Override
    public Component getCommonComponentPropertyChangeFirer(IP ip)
    {
        // Returns null when getCommonComponent has not built a panel for this IP.
        MdmaIpPanel panel = panels.get(ip);
        return panel;
    }

    @Override
    public ActionDoneListener getActionDoneListener()
    {
        // Returns the plugin itself, so dialog actions arrive at done below.
        return this;
    }

    @Override
    public void clearGraphicListeners(Component ipPluginUI)
    {
        // Uses the pane built by getUI.
        pane.clear();
    }

    @Override
    public void done(Object o, Object ip)
    {
        // The second argument is cast to IP to find the panel; IPs without a stored panel and
        // unmatched action values are ignored.
        MdmaIpPanel panel = panels.get((IP) ip);
        if (panel != null)
        {
            if (o.equals(ActionDoneListener.CANCEL))
            {
                panel.cancel();
            }
            else if (o.equals(ActionDoneListener.APPLY))
            {
                panel.apply();
            }
            else if (o.equals(ActionDoneListener.OK))
            {
                // The panel's ok does the same work as apply.
                panel.ok();
            }
            else if (o.equals(ActionDoneListener.UPDATE))
            {
                panel.update();
            }
            else if (o.equals(ActionDoneListener.RESTORE))
            {
                panel.restoreDefault();
            }
        }
    }

    @Override
    public void setSaveData(boolean save, IP ip)
    {
    }

    @Override
    public void setConfigurationState()
    {
        // The state starts as NOT_USED and stays so when the plugin's IP is not an MDMA service.
        mState = "NOT_USED";

        if (ip instanceof MDMAService)
        {
            // No request sets means NOT_CONFIGURED; otherwise the service's configuration check,
            // keyed by instance name, picks Error or CONFIGURED.
            if (((MDMAService) ip).getMdmaRequestSets().isEmpty())
            {
                mState = "NOT_CONFIGURED";
            }
            else
            {
                if (((MDMAService) ip).configurationError(ip.getInstanceName()))
                {
                    mState = "Error";
                }
                else
                {
                    mState = "CONFIGURED";
                }
            }
        }
    }

    @Override
    public String getCommonComponentState(IP ip)
    {

        MDMAService mdma = ip.getMDMAService();

        // Only two states are reported here, and the check uses the given IP's instance name
        // rather than the plugin's.
        if (mdma.configurationError(ip.getInstanceName()))
        {
            return "Error";
        }
        else
        {
            return "CONFIGURED";
        }

    }

    @Override
    public boolean isCommonComponentSupported(IP ip)
    {
        MDMAService mdma = ip.getMDMAService();

        if (mdma == null)
        {
            return false;
        }
        else
        {
            // Support is decided per IP instance name by the MDMA service, the same test
            // getCommonComponent applies before building a panel.
            return mdma.isMDMASupported(ip.getInstanceName());
        }
    }

    @Override
    public void done(Object o, Object o1, Object o2)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
