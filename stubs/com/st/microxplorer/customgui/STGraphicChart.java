// Stand-in for the host's enum com.st.microxplorer.customgui.STGraphicChart: the report's colours.
package com.st.microxplorer.customgui;

import java.awt.Color;

public enum STGraphicChart {
    DarkGray(Color.DARK_GRAY), White(Color.WHITE), WhiteBG(new Color(245, 245, 245)), WhiteFG(Color.LIGHT_GRAY);

    private final Color color;

    STGraphicChart(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }
}
