// Stand-in for the host's class com.st.microxplorer.mcu.UserDMARequest: a DMA request a user set up.
package com.st.microxplorer.mcu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserDMARequest {

    String name;
    private final String id;
    private final IP ip;
    private final String peripheral;
    private String flowName;
    private final String controllerName;
    private final Map<String, RefParameter> parameters;
    final Map<String, String> values = new HashMap<>();

    UserDMARequest(String name, String id, IP ip, String peripheral, String flowName, String controllerName,
            Map<String, RefParameter> parameters) {
        this.name = name;
        this.id = id;
        this.ip = ip;
        this.peripheral = peripheral;
        this.flowName = flowName;
        this.controllerName = controllerName;
        this.parameters = parameters;
    }

    public String getRequestName() {
        return name;
    }

    public String getRequestNameId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFlowName() {
        return flowName;
    }

    public String getPeripheralName() {
        return peripheral;
    }

    public String getDMAControllerName() {
        return controllerName;
    }

    public boolean isRequestForCubeContext() {
        return !ip.getContextAllowed().getContextsContainingIP().isEmpty();
    }

    public IP getIP() {
        return ip;
    }

    public RefParameter getRequestParameter(String param) {
        return parameters.get(param);
    }

    public String getRequestParameterValue(String param) {
        return values.get(param);
    }

    public void setRequestParameterValue(String param, String value) {
        values.put(param, value);
    }

    public String getRequestParameterComment(String param) {
        return parameters.get(param).commentOf(values.get(param));
    }

    public List<String> getParameterPossibleValues(String param) {
        List<String> possibleValues = new ArrayList<>();
        if (parameters.containsKey(param) && parameters.get(param).getType().equals("list")) {
            for (RefParameter.ParamValue paramValue : parameters.get(param).getPossibleValues()) {
                possibleValues.add(paramValue.getValue());
            }
        }
        return possibleValues;
    }

    public boolean setDMAFlow(String flowName, String controllerName) {
        boolean changed = !flowName.equals(this.flowName);
        this.flowName = flowName;
        return changed;
    }
}
