// Stand-in for the host's type returned by IP.getContextAllowed(): the contexts an IP belongs to.
package com.st.microxplorer.mcu;

import java.util.List;

public class ContextAllowed {

    private final List<Context> contexts;

    ContextAllowed(List<Context> contexts) {
        this.contexts = contexts;
    }

    public List<Context> getContextsContainingIP() {
        return contexts;
    }

    public boolean sameContext(DMAController controller) {
        return contexts.contains(controller.context);
    }
}
