// Stand-in for the host's interface com.st.microxplorer.util.CommonComponentProvider: a plug-in that
// serves a panel to the dialogs of other IPs.
package com.st.microxplorer.util;

import com.st.components.swing.ActionDoneListener;
import com.st.microxplorer.mcu.IP;

import java.awt.Component;

public interface CommonComponentProvider {

    Component getCommonComponent(IP ip);

    Component getCommonComponentPropertyChangeFirer(IP ip);

    ActionDoneListener getActionDoneListener();

    void setSaveData(boolean save, IP ip);

    String getCommonComponentState(IP ip);

    boolean isCommonComponentSupported(IP ip);
}
