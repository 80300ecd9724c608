// Stand-in for the host's class com.st.microxplorer.mcu.MDMARequest: one request of an MDMA request set.
package com.st.microxplorer.mcu;

import java.util.List;

public class MDMARequest extends UserDMARequest {

    private final MDMAService service;
    MDMARequestSet requestSet;

    MDMARequest(MDMAService service, String name, String id, IP ip, MDMARequestSet requestSet) {
        super(name, id, ip, requestSet.getPeripheral(), null, requestSet.getFlow().getControllerName(), service.parameters);
        this.service = service;
        this.requestSet = requestSet;
    }

    MDMARequest copy(MDMARequestSet copySet) {
        MDMARequest copy = new MDMARequest(service, name, getRequestNameId(), getIP(), copySet);
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public String getFlowName() {
        return requestSet.getFlowName();
    }

    @Override
    public void setRequestParameterValue(String param, String value) {
        super.setRequestParameterValue(param, value);
        if (param.equals("Request") && service.getRequestName(value) != null) {
            name = service.getRequestName(value);
        }
        service.changed();
    }

    /** Bursts that fit the transfer length, the controller's channels, the requests still free. */
    @Override
    public List<String> getParameterPossibleValues(String param) {
        List<String> possibleValues = super.getParameterPossibleValues(param);
        possibleValues.removeIf(value -> !isPossibleNow(param, value));
        return possibleValues;
    }

    private boolean isPossibleNow(String param, String value) {
        if (param.endsWith("Burst")) {
            Long length = RefParameter.parse(getRequestParameterValue("BufferTransferLength"));
            String dataSize = getRequestParameterValue(param.equals("SourceBurst") ? "SourceDataSize" : "DestDataSize");
            return length != null && size(value) * size(dataSize) <= length;
        }
        if (param.equals("Instance")) {
            return service.getFlows(getDMAControllerName()).stream().anyMatch(flow -> flow.getFlowName().equals(value));
        }
        if (param.equals("Request") && !value.equals(getRequestParameterValue(param))) {
            String requestName = service.getRequestName(value);
            return service.isAvailable(requestName) && service.getMDMAControllerRequests(getDMAControllerName()).contains(requestName);
        }
        return true;
    }

    /** Beats of a burst value, bytes of a data size value. */
    private static int size(String value) {
        String unit = value.substring(value.lastIndexOf('_') + 1);
        switch (unit) {
            case "SINGLE":
            case "BYTE":
                return 1;
            case "HALFWORD":
                return 2;
            case "WORD":
                return 4;
            case "DOUBLEWORD":
                return 8;
            default:
                return Integer.parseInt(unit.replace("BEATS", ""));
        }
    }

    @Override
    public boolean setDMAFlow(String flowName, String controllerName) {
        MDMAFlow newFlow = (MDMAFlow) service.getFlow(flowName);
        MDMAFlow oldFlow = requestSet.getFlow();
        if (newFlow == null || newFlow == oldFlow) {
            return false;
        }
        MDMARequestSet other = service.getMDMARequestSet(flowName);
        requestSet.updateFlow(newFlow);
        if (other != null) {
            other.updateFlow(oldFlow);
        } else {
            oldFlow.setMappedMdmaRequest(null);
        }
        return true;
    }

    public String associatedDMARequest() {
        return service.associatedDMARequestName(name);
    }

    public boolean checkErrorCondition(String condition) {
        if (condition != null) {
            for (String clause : condition.split("\\|")) {
                String[] paramValue = clause.split("=");
                if (paramValue[1].equals(getRequestParameterValue(paramValue[0]))) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isPossibleValue(String param, String value) {
        RefParameter refParam = getRequestParameter(param);
        if (refParam.getType().equals("integer")) {
            Long number = RefParameter.parse(value);
            return number != null && number >= refParam.getMin() && number <= refParam.getMax();
        }
        for (RefParameter.ParamValue paramValue : refParam.getPossibleValues()) {
            if (paramValue.getValue().equals(value)) {
                return getParameterPossibleValues(param).contains(value) && !checkErrorCondition(paramValue.getErrorCondition());
            }
        }
        return !refParam.getType().equals("list");
    }

    public String getWrongValue(String param) {
        String value = getRequestParameterValue(param);
        return isPossibleValue(param, value) ? null : value;
    }

    boolean isSoftware() {
        return name.equals(MDMAService.SW);
    }

    public boolean hasFullTransferMode() {
        return MDMAService.FULL_TRANSFER.equals(getRequestParameterValue("TransferTriggerMode"));
    }

    public boolean hasPreviousRequestFullTransferMode() {
        int rank = requestSet.getRequests().indexOf(this);
        return rank > 0 && requestSet.getRequests().get(rank - 1).hasFullTransferMode();
    }

    public boolean followingRequestsHaveSameSwHwType() {
        return requestSet.requestsHaveSameSwHwTypeStartingFrom(requestSet.getRequests().indexOf(this) + 1);
    }

    public boolean anyChannelRequestHasFullTransferMode() {
        return requestSet.anyRequestHasFullTransferMode();
    }

    public boolean allChannelRequestsHaveSameSwHwType() {
        return requestSet.allRequestsHaveSameSwHwType();
    }

    public boolean channelRequestsHaveSameSwHwTypeStartingFrom(int start) {
        return requestSet.requestsHaveSameSwHwTypeStartingFrom(start);
    }

    public void updateCommonParameters() {
        for (String param : MDMAService.COMMON_PARAMETERS) {
            setRequestParameterValue(param, requestSet.getFirstMdmaRequest().getRequestParameterValue(param));
        }
    }

    public void updateTransferModeParameter() {
        if (hasPreviousRequestFullTransferMode()) {
            setRequestParameterValue("TransferTriggerMode", MDMAService.FULL_TRANSFER);
        }
    }

    public void updateFollowingTransferModes() {
        List<MDMARequest> requests = requestSet.getRequests();
        for (int i = requests.indexOf(this) + 1; i < requests.size(); i++) {
            requests.get(i).setRequestParameterValue("TransferTriggerMode", MDMAService.FULL_TRANSFER);
        }
    }

    /** Puts the set back to a linear list when its list type breaks the full-transfer rule. */
    public String updateChannelTransferListType() {
        String listType = getRequestParameterValue("CircularMode");
        if (listType.equals(MDMAService.LINEAR_LIST) || !requestSet.anyRequestHasFullTransferMode() || requestSet.allRequestsHaveSameSwHwType()
                || (listType.equals(MDMAService.LOOP_ON_SECOND) && requestSet.requestsHaveSameSwHwTypeStartingFrom(2))) {
            return "";
        }
        requestSet.updateCommonParameter("CircularMode", MDMAService.LINEAR_LIST);
        return getRequestParameterComment("CircularMode");
    }
}
