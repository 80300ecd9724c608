// Stand-in for the host's class com.st.microxplorer.plugins.ipmanager.util.IPReport: report table cells.
package com.st.microxplorer.plugins.ipmanager.util;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;

import java.awt.Color;

public class IPReport {

    /** A cell with the text on the colour, in bold when bold is set. */
    public static Cell createTableCell(String text, Color color, boolean bold) throws BadElementException {
        Cell cell = new Cell(new Phrase(text, new Font(Font.HELVETICA, 9, bold ? Font.BOLD : Font.NORMAL)));
        cell.setBackgroundColor(color);
        return cell;
    }
}
