// Stand-in for the host's class com.st.microxplorer.plugins.ipmanager.util.UtilReport: DMA report cells.
package com.st.microxplorer.plugins.ipmanager.util;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.st.microxplorer.customgui.STGraphicChart;
import com.st.microxplorer.mcu.UserDMARequest;

public class UtilReport {

    /** A cell with what the request's parameter shows, its value's comment, or empty for no such parameter. */
    public static Cell createDMATabCell(UserDMARequest request, String paramName) throws BadElementException {
        String text = request.getRequestParameter(paramName) == null ? "" : request.getRequestParameterComment(paramName);
        return IPReport.createTableCell(text, STGraphicChart.White.getColor(), false);
    }
}
