// Stand-in for the host's interface com.st.microxplorer.mcu.IDMAService: a DMA-like service of the MCU.
package com.st.microxplorer.mcu;

import java.util.List;

public interface IDMAService {

    List<UserDMARequest> getUserRequests();
}
