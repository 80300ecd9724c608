// Stand-in for the host's class com.st.microxplorer.mcu.MDMAService: the MDMA model of the stand-in MCU,
// with its controllers, its catalogue of requests, its request sets and their parameters.
package com.st.microxplorer.mcu;

import com.st.microxplorer.maingui.MicroXplorer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MDMAService extends IP implements IDMAService {

    public enum RequestSelection {
        SOFTWARE, HARDWARE, ALL
    }

    static final String SW = "SW";
    static final String FULL_TRANSFER = "MDMA_FULL_TRANSFER";
    static final String LINEAR_LIST = "MDMA_LINEAR_LIST";
    static final String LOOP_ON_SECOND = "MDMA_CIRCULAR_LIST_SECOND";
    static final String[] COMMON_PARAMETERS = { "CircularMode", "Priority", "Endianness" };

    /** A request of the catalogue: its Request value, comment, owner IP and the DMA stream it follows. */
    static class Entry {

        final String value;
        final String comment;
        final String owner;
        final String stream;

        Entry(String value, String comment, String owner, String stream) {
            this.value = value;
            this.comment = comment;
            this.owner = owner;
            this.stream = stream;
        }
    }

    /** A copy of the request sets of some controller or IPs, as storeConfiguration took it. */
    private static class Snapshot {

        final String names;
        final List<MDMARequestSet> requestSets = new ArrayList<>();

        Snapshot(String names) {
            this.names = names;
        }
    }

    private final boolean splittable;
    private final boolean channelDisplayed;
    final List<DMAController> controllers = new ArrayList<>();
    final Map<String, Entry> catalogue = new LinkedHashMap<>();
    final Map<String, RefParameter> parameters = new LinkedHashMap<>();
    private final List<MDMARequestSet> requestSets = new ArrayList<>();
    private final NVICService nvic = new NVICService(this);
    private int lastId;

    MDMAService(boolean splittable, boolean channelDisplayed, List<Context> contexts) {
        super("MDMA", contexts);
        this.splittable = splittable;
        this.channelDisplayed = channelDisplayed;
    }

    void entry(String name, String comment, String owner, String stream) {
        catalogue.put(name, new Entry("MDMA_REQUEST_" + name, comment, owner, stream));
    }

    private RefParameter list(String name, String comment, String tabName, String defaultValue, String... valueComments) {
        RefParameter refParam = new RefParameter(name, comment, "list", tabName, defaultValue);
        for (int i = 0; i < valueComments.length; i += 2) {
            refParam.value(valueComments[i], valueComments[i + 1], null);
        }
        parameters.put(name, refParam);
        return refParam;
    }

    private RefParameter number(String name, String comment, String type, double min, double max, String defaultValue) {
        RefParameter refParam = new RefParameter(name, comment, type, null, defaultValue);
        refParam.min = min;
        refParam.max = max;
        refParam.noCheck = type.equals("StringRW");
        parameters.put(name, refParam);
        return refParam;
    }

    /** The parameters of every MDMA request; channels and requests come from the controllers and catalogue. */
    void defineParameters() {
        RefParameter request = list("Request", "Request", null, "MDMA_REQUEST_SW");
        for (Entry entry : catalogue.values()) {
            request.value(entry.value, entry.comment, null);
        }
        RefParameter instance = list("Instance", "Channel", null, "");
        instance.readOnly = true;
        for (DMAFlow flow : getFlows()) {
            instance.value(flow.getFlowName(), flow.getFlowName().replace("MDMA_Channel", "Channel "), null);
        }
        list("CircularMode", "Circular mode", "LinkedList", LINEAR_LIST, LINEAR_LIST, "Linear list",
                "MDMA_CIRCULAR_LIST_FIRST", "Circular list looping on first transfer", LOOP_ON_SECOND, "Circular list looping on second transfer");
        list("Priority", "Priority", "LinkedList", "MDMA_PRIORITY_LOW", "MDMA_PRIORITY_LOW", "Low", "MDMA_PRIORITY_MEDIUM", "Medium",
                "MDMA_PRIORITY_HIGH", "High", "MDMA_PRIORITY_VERY_HIGH", "Very High");
        list("TransferTriggerMode", "Transfer trigger mode", null, "MDMA_BUFFER_TRANSFER", "MDMA_BUFFER_TRANSFER", "Buffer transfer",
                "MDMA_BLOCK_TRANSFER", "Block transfer", "MDMA_REPEAT_BLOCK_TRANSFER", "Repeated block transfer", FULL_TRANSFER, "Full transfer");
        String narrower = "DestDataSize=MDMA_DEST_DATASIZE_BYTE";
        list("Endianness", "Endianness", "LinkedList", "MDMA_LITTLE_ENDIANNESS_PRESERVE", "MDMA_LITTLE_ENDIANNESS_PRESERVE", "Little endianness preserved")
                .value("MDMA_LITTLE_BYTE_ENDIANNESS_EXCHANGE", "Byte endianness exchange", narrower)
                .value("MDMA_LITTLE_HALFWORD_ENDIANNESS_EXCHANGE", "Half-word endianness exchange", narrower += "|DestDataSize=MDMA_DEST_DATASIZE_HALFWORD")
                .value("MDMA_LITTLE_WORD_ENDIANNESS_EXCHANGE", "Word endianness exchange", narrower + "|DestDataSize=MDMA_DEST_DATASIZE_WORD");
        list("DataAlignment", "Data alignment", null, "MDMA_DATAALIGN_PACKENABLE", "MDMA_DATAALIGN_PACKENABLE", "Pack enable",
                "MDMA_DATAALIGN_RIGHT", "Right aligned, padded with 0s", "MDMA_DATAALIGN_RIGHTSIGNED", "Right aligned, signed extended",
                "MDMA_DATAALIGN_LEFT", "Left aligned, padded with 0s");
        for (String side : new String[] { "SRC", "DEST" }) {
            String prefix = side.equals("SRC") ? "Source" : "Destination";
            list(side.equals("SRC") ? "SourceInc" : "DestinationInc", prefix + " increment", null, "MDMA_" + side + "_INC_DISABLE",
                    "MDMA_" + side + "_INC_DISABLE", "Disable", "MDMA_" + side + "_INC_INCREMENT", "Increment", "MDMA_" + side + "_INC_DECREMENT", "Decrement");
            list(side.equals("SRC") ? "SourceDataSize" : "DestDataSize", prefix + " data width", null, "MDMA_" + side + "_DATASIZE_BYTE",
                    "MDMA_" + side + "_DATASIZE_BYTE", "Byte", "MDMA_" + side + "_DATASIZE_HALFWORD", "Half Word",
                    "MDMA_" + side + "_DATASIZE_WORD", "Word", "MDMA_" + side + "_DATASIZE_DOUBLEWORD", "Double Word");
            RefParameter burst = list(side.equals("SRC") ? "SourceBurst" : "DestBurst", prefix + " burst size", null,
                    "MDMA_" + prefix.toUpperCase() + "_BURST_SINGLE", "MDMA_" + prefix.toUpperCase() + "_BURST_SINGLE", "Single");
            for (int beats = 2; beats <= 128; beats *= 2) {
                burst.value("MDMA_" + prefix.toUpperCase() + "_BURST_" + beats + "BEATS", beats + " Beats", null);
            }
        }
        number("BufferTransferLength", "Buffer transfer length", "integer", 1, 128, "128");
        number("MaskAddress", "Address mask", "integer", 0, 0xFFFFFFFFL, "0");
        number("MaskData", "Data mask", "integer", 0, 0xFFFFFFFFL, "0");
        number("SourceBlockAddressOffset", "Source block address offset", "integer", -65535, 65535, "0");
        number("DestBlockAddressOffset", "Destination block address offset", "integer", -65535, 65535, "0");
        number("BlockCount", "Block count", "integer", 0, 4095, "0");
        number("BlockDataLength", "Block data length", "integer", 0, 65536, "0");
        number("SrcAddress", "Source address", "StringRW", 0, 0, "0");
        number("DstAddress", "Destination address", "StringRW", 0, 0, "0");
    }

    void changed() {
        MicroXplorer.getIMainFrame().getMainPanel().setModified();
    }

    // ---- service and controllers

    public String getName() {
        return getInstanceName();
    }

    public boolean isSplittable() {
        return splittable;
    }

    public boolean isChannelDisplayed() {
        return channelDisplayed;
    }

    public boolean isMDMASupported(String ipInstanceName) {
        return catalogue.values().stream().anyMatch(entry -> entry.owner.equals(ipInstanceName));
    }

    /** True while a request of that controller, IP list or of the whole service holds a value no longer possible. */
    public boolean configurationError(String id) {
        for (MDMARequestSet requestSet : scope(id)) {
            for (MDMARequest request : requestSet.getRequests()) {
                for (String param : parameters.keySet()) {
                    if (request.getWrongValue(param) != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The sets of the whole service, of one controller, or owned by a comma-separated list of IPs. */
    private List<MDMARequestSet> scope(String names) {
        List<MDMARequestSet> sets = new ArrayList<>();
        for (MDMARequestSet requestSet : requestSets) {
            if (names.equals(getName()) || names.equals(requestSet.getFlow().getControllerName())
                    || Arrays.asList(names.split(",")).contains(requestSet.getPeripheral())) {
                sets.add(requestSet);
            }
        }
        return sets;
    }

    public List<DMAController> getControllers() {
        return controllers;
    }

    public DMAController getDMAController(String controllerName) {
        for (DMAController controller : controllers) {
            if (controller.getInstanceName().equals(controllerName)) {
                return controller;
            }
        }
        return null;
    }

    public String getSupportedIps(String controllerName) {
        Set<String> ips = new LinkedHashSet<>();
        for (DMAController controller : controllers) {
            for (Map.Entry<String, Entry> entry : catalogue.entrySet()) {
                if (controller.getName().equals(controllerName) && !entry.getValue().owner.equals(getName()) && offeredOn(entry.getKey(), controller)) {
                    ips.add(entry.getValue().owner);
                }
            }
        }
        return String.join(",", ips);
    }

    public Mcu getMcu() {
        return mcu;
    }

    public NVICService getNVICService() {
        return nvic;
    }

    // ---- request sets

    public List<MDMARequestSet> getMdmaControllerRequestSets(String controllerName) {
        return scope(controllerName);
    }

    public List<MDMARequestSet> getMdmaRequestSets() {
        return requestSets;
    }

    public MDMARequestSet getMDMARequestSet(String flowName) {
        for (MDMARequestSet requestSet : requestSets) {
            if (requestSet.getFlowName().equals(flowName)) {
                return requestSet;
            }
        }
        return null;
    }

    public MDMARequestSet getMDMARequestSet(UserDMARequest request) {
        for (MDMARequestSet requestSet : requestSets) {
            if (requestSet.getRequests().contains(request)) {
                return requestSet;
            }
        }
        return null;
    }

    public boolean deleteRequestSet(MDMARequestSet requestSet) {
        if (requestSet.getFlow().mapped == requestSet) {
            requestSet.getFlow().setMappedMdmaRequest(null);
        }
        changed();
        return requestSets.remove(requestSet);
    }

    // ---- requests

    private MDMARequest newRequest(String requestName, MDMARequestSet requestSet) {
        if (!catalogue.containsKey(requestName) || !isAvailable(requestName)) {
            return null;
        }
        if (!requestSets.contains(requestSet)) {
            requestSets.add(requestSet);
            requestSet.getFlow().setMappedMdmaRequest(requestSet);
        }
        MDMARequest request = new MDMARequest(this, requestName, requestName + "_" + ++lastId, mcu.getIP(catalogue.get(requestName).owner), requestSet);
        for (RefParameter refParam : parameters.values()) {
            request.values.put(refParam.getName(), refParam.getDefaultValue());
        }
        request.values.put("Request", catalogue.get(requestName).value);
        request.values.put("Instance", requestSet.getFlowName());
        requestSet.getRequests().add(request);
        changed();
        return request;
    }

    /** Adds the request to the set on that channel, or to a new set of the channel tree. */
    public UserDMARequest addRequest(String flowName, String requestName) {
        MDMARequestSet requestSet = getMDMARequestSet(flowName);
        return newRequest(requestName, requestSet != null ? requestSet : new MDMARequestSet(this, getName(), (MDMAFlow) getFlow(flowName)));
    }

    /** Adds the request in a new set, owned by the request's IP, on the controller's first free channel. */
    public UserDMARequest addControllerRequest(String requestName, String controllerName) {
        List<DMAFlow> freeFlows = getFreeFlows(controllerName);
        if (!catalogue.containsKey(requestName) || freeFlows.isEmpty()) {
            return null;
        }
        return newRequest(requestName, new MDMARequestSet(this, catalogue.get(requestName).owner, (MDMAFlow) freeFlows.get(0)));
    }

    public MDMARequest updateRequestName(String requestParamValue, MDMARequest request) {
        String requestName = getRequestName(requestParamValue);
        if (requestName != null && (requestName.equals(request.getRequestName()) || isAvailable(requestName))) {
            request.setRequestParameterValue("Request", requestParamValue);
        }
        return request;
    }

    public void deleteMDMARequest(MDMARequest request) {
        request.requestSet.deleteRequest(request);
    }

    public List<UserDMARequest> getUserControllerRequests(String controllerName) {
        List<UserDMARequest> requests = new ArrayList<>();
        for (MDMARequestSet requestSet : scope(controllerName)) {
            requests.addAll(requestSet.getRequests());
        }
        return requests;
    }

    public List<UserDMARequest> getUserPeripheralRequests(String controllerInstanceName, String ipName) {
        List<UserDMARequest> requests = getUserControllerRequests(controllerInstanceName);
        requests.removeIf(request -> !request.getPeripheralName().equals(ipName));
        return requests;
    }

    /** One user request per request set, standing for the set's requests: its first one. */
    @Override
    public List<UserDMARequest> getUserRequests() {
        List<UserDMARequest> requests = new ArrayList<>();
        for (MDMARequestSet requestSet : requestSets) {
            requests.add(requestSet.getFirstRequest());
        }
        return requests;
    }

    boolean offeredOn(String requestName, DMAController controller) {
        String owner = catalogue.get(requestName).owner;
        return owner.equals(getName()) || mcu.getIP(owner).getContextAllowed().sameContext(controller);
    }

    /** The software request is always available; a hardware one while no request set uses it. */
    boolean isAvailable(String requestName) {
        return requestName.equals(SW) || getFlows(requestName).isEmpty();
    }

    public List<String> getMDMAControllerRequests(String controllerName) {
        List<String> names = new ArrayList<>();
        for (String requestName : catalogue.keySet()) {
            if (offeredOn(requestName, getDMAController(controllerName))) {
                names.add(requestName);
            }
        }
        return names;
    }

    public Map<String, Boolean> getMDMARequests(String controllerName, RequestSelection selection) {
        Map<String, Boolean> requests = new HashMap<>();
        for (String requestName : getMDMAControllerRequests(controllerName)) {
            if (selection == RequestSelection.ALL || (selection == RequestSelection.SOFTWARE) == requestName.equals(SW)) {
                requests.put(requestName, isAvailable(requestName));
            }
        }
        return requests;
    }

    public Map<String, Boolean> getAllControllerDMARequests(String controllerName) {
        return getMDMARequests(controllerName, RequestSelection.ALL);
    }

    public Map<String, Boolean> getAllPeripheralDMARequests(String ipName) {
        Map<String, Boolean> requests = new HashMap<>();
        for (Map.Entry<String, Entry> entry : catalogue.entrySet()) {
            if (entry.getValue().owner.equals(ipName)) {
                requests.put(entry.getKey(), isAvailable(entry.getKey()));
            }
        }
        return requests;
    }

    public boolean incompatibleRequests(String request1, String request2) {
        return !request1.equals(SW) && request1.equals(request2);
    }

    public String getRequestName(String requestParamValue) {
        for (Map.Entry<String, Entry> entry : catalogue.entrySet()) {
            if (entry.getValue().value.equals(requestParamValue)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public String getRequestParamComment(String request) {
        return catalogue.get(request).comment;
    }

    /** The DMA request served on the stream whose transfer-complete the request follows, or "". */
    public String associatedDMARequestName(String request) {
        String stream = catalogue.containsKey(request) ? catalogue.get(request).stream : null;
        IDMAService dma = mcu.getDmaService("DMA");
        for (UserDMARequest dmaRequest : dma == null ? new ArrayList<UserDMARequest>() : dma.getUserRequests()) {
            if (dmaRequest.getFlowName().equals(stream)) {
                return dmaRequest.getRequestName();
            }
        }
        return "";
    }

    // ---- channels

    public List<DMAFlow> getFlows() {
        List<DMAFlow> flows = new ArrayList<>();
        for (DMAController controller : controllers) {
            flows.addAll(controller.getFlows());
        }
        return flows;
    }

    /** A controller's channels, or the channels whose set uses the named request. */
    public List<DMAFlow> getFlows(String name) {
        if (getDMAController(name) != null) {
            return new ArrayList<>(getDMAController(name).getFlows());
        }
        List<DMAFlow> flows = new ArrayList<>();
        for (MDMARequestSet requestSet : requestSets) {
            if (requestSet.getRequests().stream().anyMatch(request -> request.getRequestName().equals(name))) {
                flows.add(requestSet.getFlow());
            }
        }
        return flows;
    }

    public List<DMAFlow> getFreeFlows(String controllerName) {
        List<DMAFlow> flows = getFlows(controllerName);
        flows.removeIf(flow -> getMDMARequestSet(flow.getFlowName()) != null);
        return flows;
    }

    public DMAFlow getFlow(String flowName) {
        for (DMAFlow flow : getFlows()) {
            if (flow.getFlowName().equals(flowName)) {
                return flow;
            }
        }
        return null;
    }

    // ---- parameters

    public RefParameter getLastRefParameter(String param) {
        return parameters.get(param);
    }

    public RefParameter getParameter(String param) {
        return parameters.get(param);
    }

    public List<RefParameter> getAllRefParameters() {
        return new ArrayList<>(parameters.values());
    }

    public List<RefParameter> getAllLastRefParameters() {
        return getAllRefParameters();
    }

    public String getParameterDefaultValue(String param, String requestId) {
        return parameters.get(param).getDefaultValue();
    }

    /** Puts PARAM of the request whose id follows the first "-" back to its default. */
    public void removeParameterValues(String key, String value) {
        String param = key.substring(0, key.indexOf('-'));
        for (UserDMARequest request : getUserControllerRequests(getName())) {
            if (request.getRequestNameId().equals(key.substring(key.indexOf('-') + 1))) {
                request.setRequestParameterValue(param, parameters.get(param).getDefaultValue());
            }
        }
    }

    // ---- configuration snapshots

    public Object storeConfiguration(String names) {
        Snapshot snapshot = new Snapshot(names);
        for (MDMARequestSet requestSet : scope(names)) {
            snapshot.requestSets.add(requestSet.copy());
        }
        return snapshot;
    }

    public void restoreConfiguration(Object saved) {
        Snapshot snapshot = (Snapshot) saved;
        for (MDMARequestSet requestSet : scope(snapshot.names)) {
            deleteRequestSet(requestSet);
        }
        for (MDMARequestSet requestSet : snapshot.requestSets) {
            MDMARequestSet copy = requestSet.copy();
            requestSets.add(copy);
            copy.getFlow().setMappedMdmaRequest(copy);
        }
        changed();
    }
}
