/*
 * Models a transfer request that has a generated id, a request name and a trigger mode. Its
 * predicates classify the request by exact string comparison of the name and trigger mode, and
 * hasSameSwHwType combines two of them to compare a pair of requests.
 */
package com.st.microxplorer.plugins.ip.mdma;

public class Request {

    private String id;
    private String name;
    private String triggerMode;

    public Request(int rank, String name, String triggerMode) {
        // The id comes from the rank, so a rank of 3 gives "Transfer3".
        this.id = "Transfer" + rank;
        this.name = name;
        this.triggerMode = triggerMode;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTriggerMode() {
        return triggerMode;
    }

    public void setTriggerMode(String triggerMode) {
        this.triggerMode = triggerMode;
    }

    public boolean isSoftwareRequest() {
        return (this.getName().equals("Software request"));
    }

    public boolean isHardwareRequest() {
        // A request named "Select" counts as neither hardware nor software, so it fails both
        // predicates.
        return ((!this.getName().equals("Select")) && (!this.getName().equals("Software request")));
    }

    public boolean hasFullTransferMode() {
        return (this.getTriggerMode().equals("Full transfer"));
    }

    /**
     * This is true only when both requests are software or both are hardware, so a pair where
     * either is named "Select" gives false.
     */
    public boolean hasSameSwHwType(Request request) {
        if (this.isSoftwareRequest() && request.isSoftwareRequest()) {
            return true;
        }
        if (this.isHardwareRequest() && request.isHardwareRequest()) {
            return true;
        }
        return false;
    }
}
