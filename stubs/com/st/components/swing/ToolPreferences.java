// Stand-in for the host's class com.st.components.swing.ToolPreferences: preferences kept for the session.
package com.st.components.swing;

import java.util.HashMap;
import java.util.Map;

public class ToolPreferences {

    private static final ToolPreferences accessor = new ToolPreferences();
    private final Map<String, String> values = new HashMap<>();

    public static ToolPreferences getPreferencesAccessor() {
        return accessor;
    }

    public void writeString(String key, String value) {
        values.put(key, value);
    }

    public String readString(String key, String defaultValue) {
        return values.getOrDefault(key, defaultValue);
    }
}
