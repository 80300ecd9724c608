// Stand-in for the host's class com.st.microxplorer.util.CommonComponent: the registry of providers.
package com.st.microxplorer.util;

import java.util.HashMap;
import java.util.Map;

public class CommonComponent {

    private static final Map<String, CommonComponentProvider> providers = new HashMap<>();

    public static void addProvider(String key, CommonComponentProvider provider) {
        providers.put(key, provider);
    }

    public static CommonComponentProvider getProvider(String key) {
        return providers.get(key);
    }
}
