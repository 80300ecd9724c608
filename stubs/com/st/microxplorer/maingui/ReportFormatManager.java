// Stand-in for the host's class com.st.microxplorer.maingui.ReportFormatManager: the report's fonts.
package com.st.microxplorer.maingui;

import com.lowagie.text.Font;

public class ReportFormatManager {

    public static Font sectionL2TitleFont = new Font(Font.HELVETICA, 14, Font.BOLD);

    public static Font modeUnderLineFont = new Font(Font.HELVETICA, 10, Font.UNDERLINE);
}
