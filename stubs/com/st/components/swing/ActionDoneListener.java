// Stand-in for the host's interface com.st.components.swing.ActionDoneListener: the buttons of an IP dialog.
package com.st.components.swing;

public interface ActionDoneListener {

    String OK = "OK";
    String CANCEL = "Cancel";
    String APPLY = "Apply";
    String RESTORE = "Restore";
    String UPDATE = "Update";

    void done(Object action, Object ip);

    void done(Object action, Object ip, Object data);
}
