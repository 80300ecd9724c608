// Stand-in for the host's MCU type (MxSystem.getMxMcu()): the IPs and services of one of the two
// stand-in MCUs, one with a single MDMA controller and one whose MDMA is split between cores.
package com.st.microxplorer.mcu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Mcu {

    /** The DMA service: user requests on DMA streams, some chained to the MDMA. */
    static class DmaService extends IP implements IDMAService {

        private final List<UserDMARequest> userRequests = new ArrayList<>();
        private final Map<String, RefParameter> parameters = new LinkedHashMap<>();

        DmaService(List<Context> contexts) {
            super("DMA", contexts);
            parameters.put("MDMA_Chaining", new RefParameter("MDMA_Chaining", "MDMA chaining", "list", null, "DISABLE")
                    .value("DISABLE", "Disable", null).value("ENABLE", "Enable", null));
        }

        void request(String name, String ipName, String stream, String chaining) {
            UserDMARequest request = new UserDMARequest(name, name, mcu.getIP(ipName), ipName, stream, stream.split("_")[0], parameters);
            request.setRequestParameterValue("MDMA_Chaining", chaining);
            userRequests.add(request);
        }

        @Override
        public List<UserDMARequest> getUserRequests() {
            return userRequests;
        }
    }

    /** The MCU's set of DMA services, as getDmaSet() gives it. */
    public class DmaSet {

        public List<UserDMARequest> getUserRequestMDMAChaining() {
            List<UserDMARequest> chained = new ArrayList<>();
            for (UserDMARequest request : getDmaService("DMA").getUserRequests()) {
                if ("ENABLE".equals(request.getRequestParameterValue("MDMA_Chaining"))) {
                    chained.add(request);
                }
            }
            return chained;
        }
    }

    private final Map<String, IP> ips = new LinkedHashMap<>();
    private final String description;

    private Mcu(String description) {
        this.description = description;
    }

    private <T extends IP> T add(T ip) {
        ip.mcu = this;
        ips.put(ip.getInstanceName(), ip);
        return ip;
    }

    public IP getIP(String name) {
        return ips.get(name);
    }

    public IDMAService getDmaService(String name) {
        return ips.get(name) instanceof IDMAService ? (IDMAService) ips.get(name) : null;
    }

    public DmaSet getDmaSet() {
        return new DmaSet();
    }

    public Collection<IP> getIPs() {
        return ips.values();
    }

    @Override
    public String toString() {
        return description;
    }

    /** The MCU with one MDMA controller, or with splittable true the one whose MDMA is split between cores. */
    public static Mcu build(boolean splittable) {
        Mcu mcu = new Mcu(splittable ? "Dual-core MCU, MDMA split between cores" : "Single-core MCU, one MDMA controller");
        MDMAService mdma;
        DmaService dma;
        if (!splittable) {
            List<Context> cm7 = Arrays.asList(new Context("CM7", "Cortex-M7"));
            mdma = mcu.add(new MDMAService(false, true, cm7));
            mdma.controllers.add(new DMAController("MDMA", "MDMA", cm7.get(0), 0, 16));
            dma = mcu.add(new DmaService(cm7));
            for (String ipName : new String[] { "JPEG", "QUADSPI", "USART1", "SPI1" }) {
                mcu.add(new IP(ipName, cm7));
            }
            dma.request("USART1_RX", "USART1", "DMA1_Stream0", "DISABLE");
            dma.request("SPI1_TX", "SPI1", "DMA1_Stream3", "DISABLE");
            mdma.entry("SW", "Software request", "MDMA", null);
            mdma.entry("DMA1_Stream0_TC", "DMA1 Stream 0 transfer complete", "MDMA", "DMA1_Stream0");
            mdma.entry("DMA1_Stream1_TC", "DMA1 Stream 1 transfer complete", "MDMA", "DMA1_Stream1");
            mdma.entry("JPEG_INFIFO_TH", "JPEG input FIFO threshold", "JPEG", null);
            mdma.entry("JPEG_INFIFO_NF", "JPEG input FIFO not full", "JPEG", null);
            mdma.entry("JPEG_OUTFIFO_TH", "JPEG output FIFO threshold", "JPEG", null);
            mdma.entry("JPEG_END_CONVERSION", "JPEG end of conversion", "JPEG", null);
            mdma.entry("QUADSPI_FIFO_TH", "QUADSPI FIFO threshold", "QUADSPI", null);
            mdma.entry("QUADSPI_TC", "QUADSPI transfer complete", "QUADSPI", null);
        } else {
            Context ca7 = new Context("CA7", "Cortex-A7");
            Context cm4 = new Context("CM4", "Cortex-M4");
            mdma = mcu.add(new MDMAService(true, true, Arrays.asList(ca7, cm4)));
            mdma.controllers.add(new DMAController("MDMA", "MDMA_A7", ca7, 0, 8));
            mdma.controllers.add(new DMAController("MDMA", "MDMA_M4", cm4, 8, 8));
            mdma.controllers.add(new DMAController("MDMA", "MDMA_SECURE", null, 0, 0));
            dma = mcu.add(new DmaService(Arrays.asList(ca7, cm4)));
            mcu.add(new IP("QUADSPI", Arrays.asList(ca7)));
            mcu.add(new IP("USART1", Arrays.asList(ca7)));
            mcu.add(new IP("CRYP1", Arrays.asList(cm4)));
            mcu.add(new IP("SPI1", Arrays.asList(cm4)));
            mcu.add(new IP("I2C1", Arrays.asList(ca7, cm4)));
            cm4.forcedInitializers.add("I2C1");
            dma.request("USART1_RX", "USART1", "DMA1_Stream0", "ENABLE");
            dma.request("USART1_TX", "USART1", "DMA1_Stream1", "DISABLE");
            dma.request("SPI1_TX", "SPI1", "DMA2_Stream3", "ENABLE");
            dma.request("I2C1_RX", "I2C1", "DMA2_Stream4", "ENABLE");
            mdma.entry("SW", "Software request", "MDMA", null);
            mdma.entry("QUADSPI_FIFO_TH", "QUADSPI FIFO threshold", "QUADSPI", null);
            mdma.entry("QUADSPI_TC", "QUADSPI transfer complete", "QUADSPI", null);
            mdma.entry("CRYP1_IN", "CRYP1 input FIFO", "CRYP1", null);
            mdma.entry("CRYP1_OUT", "CRYP1 output FIFO", "CRYP1", null);
        }
        mdma.defineParameters();
        return mcu;
    }
}
