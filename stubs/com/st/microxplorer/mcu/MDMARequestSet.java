// Stand-in for the host's class com.st.microxplorer.mcu.MDMARequestSet: the requests on one MDMA channel.
package com.st.microxplorer.mcu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MDMARequestSet {

    private final MDMAService service;
    private final String peripheral;
    private MDMAFlow flow;
    private final List<MDMARequest> requests = new ArrayList<>();

    MDMARequestSet(MDMAService service, String peripheral, MDMAFlow flow) {
        this.service = service;
        this.peripheral = peripheral;
        this.flow = flow;
    }

    MDMARequestSet copy() {
        MDMARequestSet copy = new MDMARequestSet(service, peripheral, flow);
        for (MDMARequest request : requests) {
            copy.requests.add(request.copy(copy));
        }
        return copy;
    }

    public String getFlowName() {
        return flow.getFlowName();
    }

    public List<MDMARequest> getRequests() {
        return requests;
    }

    public String getPeripheral() {
        return peripheral;
    }

    /** A set left with no request is removed from the service. */
    public boolean deleteRequest(MDMARequest request) {
        boolean deleted = requests.remove(request);
        if (requests.isEmpty()) {
            service.deleteRequestSet(this);
        }
        service.changed();
        return deleted;
    }

    public MDMAFlow getFlow() {
        return flow;
    }

    public void updateFlow(MDMAFlow flow) {
        this.flow = flow;
        flow.setMappedMdmaRequest(this);
        updateCommonParameter("Instance", flow.getFlowName());
    }

    public void updateCommonParameter(String param, String value) {
        for (MDMARequest request : requests) {
            request.setRequestParameterValue(param, value);
        }
        service.changed();
    }

    /** A circular list with a full transfer makes every looping request a full transfer. */
    public void updateTransferModes() {
        String listType = getFirstMdmaRequest().getRequestParameterValue("CircularMode");
        if (!listType.equals(MDMAService.LINEAR_LIST) && anyRequestHasFullTransferMode()) {
            for (int i = listType.equals(MDMAService.LOOP_ON_SECOND) ? 1 : 0; i < requests.size(); i++) {
                requests.get(i).setRequestParameterValue("TransferTriggerMode", MDMAService.FULL_TRANSFER);
            }
        }
    }

    public void moveDown(MDMARequest request) {
        int rank = requests.indexOf(request);
        if (rank >= 0 && rank < requests.size() - 1) {
            Collections.swap(requests, rank, rank + 1);
            service.changed();
        }
    }

    public void moveUp(MDMARequest request) {
        int rank = requests.indexOf(request);
        if (rank > 0) {
            Collections.swap(requests, rank, rank - 1);
            service.changed();
        }
    }

    public UserDMARequest getFirstRequest() {
        return getFirstMdmaRequest();
    }

    public MDMARequest getFirstMdmaRequest() {
        return requests.isEmpty() ? null : requests.get(0);
    }

    public boolean anyRequestHasFullTransferMode() {
        return requests.stream().anyMatch(MDMARequest::hasFullTransferMode);
    }

    public boolean allRequestsHaveSameSwHwType() {
        return requestsHaveSameSwHwTypeStartingFrom(1);
    }

    /** Start is 1-based: the requests from that rank on are all software or all hardware. */
    public boolean requestsHaveSameSwHwTypeStartingFrom(int start) {
        List<MDMARequest> following = requests.subList(Math.min(start - 1, requests.size()), requests.size());
        return following.stream().allMatch(MDMARequest::isSoftware) || following.stream().noneMatch(MDMARequest::isSoftware);
    }

    public boolean requestsHaveSameSwHwType() {
        return allRequestsHaveSameSwHwType();
    }
}
