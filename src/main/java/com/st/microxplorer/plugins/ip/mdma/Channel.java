/*
 * Models one MDMA channel as a name, circular-list mode, priority and an ordered list of Request
 * objects, and keeps that list consistent as requests are added, removed or reordered. Reordering
 * rebuilds the list rather than editing it in place, and position finds requests by equals. Once
 * the order or mode changes, renumberRequests rewrites each request id from the mode and the
 * request's place in the list. The SW/HW checks treat any name other than "Software request" or
 * the "Select" placeholder as a hardware request. updateTransferModes forces "Full transfer"
 * trigger modes on circular channels once any request already uses it.
 */
package com.st.microxplorer.plugins.ip.mdma;

import java.util.ArrayList;
import java.util.List;

public class Channel {
	
    /**
     * Defaults to "Channel" for every instance, since the constructor does not set it.
     */
    private String id = "Channel";
	private String name;
	public String circularList;
	private String priority;
	private List<Request> requestList;
	
	public Channel(String name, String circularList, String priority, List<Request> requestList) {
		super();
		this.name = name;
		this.circularList = circularList;
		this.priority = priority;
		this.requestList = requestList;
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

	protected String getCircularList() {
		return circularList;
	}

	protected void setCircularList(String circularList) {
		this.circularList = circularList;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public List<Request> getRequestList() {
		return requestList;
	}
	
    /**
     * The rank is 0-based, as List.get is, so an out-of-range rank throws
     * IndexOutOfBoundsException.
     */
    public Request getRequest(int rank) {
        return requestList.get(rank);
    }

	public void setRequestList(List<Request> requestList) {
		this.requestList = requestList;
	}
	
	protected void addRequest(Request request) {
		requestList.add(request);
	}
	
	protected void removeRequest(Request request) {
		requestList.remove(request);
	}
		
	/**
	 * Moves the request one place towards the end by rebuilding the list. If it is already last it
	 * is re-added at the end, so it stays where it is.
	 */
	protected void moveDown(Request request) {
		// The rebuilt list replaces the field at the end, so a list reference taken earlier
		// through getRequestList no longer reflects the new order.
		List<Request> newRequestList = new ArrayList<Request>();
		boolean insertAfter = false;
		for (Request currentRequest: requestList) {
			// Matching uses equals, so the matched entry is held back and put right after the next
			// remaining entry: [A,B,C] moved down at A gives [B,A,C].
			if (currentRequest.equals(request)) {
				insertAfter = true;
			}
			else {
				newRequestList.add(currentRequest);
				if (insertAfter) {
					newRequestList.add(request);
					insertAfter = false;
				}
			}
		}
		if (insertAfter) {
			newRequestList.add(request);
		}
		
		requestList = newRequestList;
	}
	
	/**
	 * Moves the request one place towards the start: for [A,B,C] and C, requestRank is 2, so C is
	 * inserted just before B at rank 1, giving [A,C,B].
	 */
	protected void moveUp(Request request) {
		List<Request> newRequestList = new ArrayList<Request>();
		int requestRank = position(request);
		int rank = -1;
	    for (Request currentRequest: requestList) {
	    	rank++;
	    	// The rank==0 test keeps a request that is already first, so moving the first request
	    	// up leaves the list unchanged; a request not in the list gives requestRank -1, which
	    	// no rank matches, so the list is copied as is.
	    	if (rank==0 || !currentRequest.equals(request)) {
	    		if (rank==(requestRank-1)) {
	    			newRequestList.add(request);    			
	    		}
	    		newRequestList.add(currentRequest);
	    	}
	    }
		
	    requestList = newRequestList;	
	}
	
	/**
	 * Returns the rank of the request in the list of requests
	 * Returns -1 if the request is not found in the list
	 * 
	 * @param request Request
	 * @return int Rank of the request
	 */
	protected int position(Request request) {
	    // Starts at -1 so the first increment gives rank 0; only the first equal entry is
	    // reported.
	    int requestRank = -1;
	    for (Request currentRequest: requestList) {
	    	requestRank++;
	    	if (currentRequest.equals(request)) {
	    		return requestRank;
	    	}
	    }
	    return -1;
	}

	/**
	 * Update the circular mode
	 */
	protected void updateCircularMode() {
    	// A looping-on-second-transfer channel with only one request has no second transfer to
    	// loop on, so the mode falls back to a linear list.
    	if (getRequestList().size()==1 && getCircularList().equals(MdmaTreeTable.circularListLoopingOnSecondTransfer)) {
    		setCircularList(MdmaTreeTable.linearList);
    	}
	}

	/**
	 * Renumber the request ids according to the circular mode
	 */
	protected void renumberRequests() {
		// A mode that matches none of the three constants leaves every id untouched.
		String circularMode = getCircularList();
		if (circularMode.equals(MdmaTreeTable.linearList)) {
			renumberLinearRequests();
		}
		else if (circularMode.equals(MdmaTreeTable.circularListLoopingOnFirstTransfer)) {
			renumberLoopRequests(1);			
		}
		else if (circularMode.equals(MdmaTreeTable.circularListLoopingOnSecondTransfer)) {
			renumberLoopRequests(2);				
		}
	}

	/**
	 * Renumber the requests when the channel is a linear list
	 */
	private void renumberLinearRequests() {
		int counter = 1;
		for (Request request : getRequestList()) {
			// Ids run 1-based in list order: three requests become Transfer1, Transfer2,
			// Transfer3.
			request.setId("Transfer"+counter); 
		    counter++;
		}
	}
	
	/**
	 * Renumber the requests when the channel is a circular list
	 * 
	 * @param start Integer that indicates the 1-based rank of the first loop request
	 */
	private void renumberLoopRequests(int start) {
		int counter = 1;
		for (Request request : getRequestList()) {
	        // Requests before start are initial transfers; with start 2 and three requests the ids
	        // are "Init transfer", "Loop transfer1", "Loop transfer2", and with start 1 the loop
	        // numbering begins at the first request.
	        if (counter<start) { 
	            request.setId("Init transfer");
	        } else { 
	            request.setId("Loop transfer"+(counter-start+1));                      
	        }
		    counter++;
		}
    }
	
    // Checks that the selected rows contain the channel row directly followed by all its request rows
    protected boolean coherentSelection(int channelIndex, int[] rows) {
    	// rows holds selected row indices, and rows[channelIndex] is the channel's own row.
    	int row = rows[channelIndex];
        // The strict less-than requires one entry for each request after the channel entry: with 2
        // requests, channelIndex 0 and rows {4,5,6}, 0+2<3 holds and rows 5 and 6 follow 4 in
        // sequence, so the result is true.
        if (channelIndex + getRequestList().size() < rows.length) {          
            for (int requestIndex = 1; requestIndex <= getRequestList().size(); requestIndex++) {
                if (rows[channelIndex+requestIndex] != row+requestIndex) { 
                    return false;
                }
            }
        }
        else {
        	return false;
        }
        return true;
    }
    
    protected boolean isComplete() {
        for (Request request : getRequestList()) {
            // "Select" marks a request that has not been chosen yet; one such request makes the
            // channel incomplete.
            if (request.getName().equals("Select")) {
            	return false;
            }
        }
        return true;
    }
    
    /**
     * Leaves the channel with empty strings and a single "Select" placeholder request, the state
     * isComplete reports as incomplete.
     */
    private void reset() {
    	name="";
    	circularList="";
    	priority="";
    	requestList.clear();
    	Request request = new Request(1,"Select","");
    	requestList.add(request);
    }
    
    protected boolean followingRequestsHaveSameSwHwType(Request request) {
    	boolean requestFound = false;
    	boolean softwareRequestFound = false;
    	boolean hardwareRequestFound = false;
	    for (Request currentRequest: getRequestList()) {
	    	// The scan includes the given request itself and everything after it; if the request
	    	// is not found, nothing is checked and the result is true.
	    	if (currentRequest.equals(request)) {
	    		requestFound = true;
	    	}
	    	// "Select" placeholders are skipped, and any other name that is not "Software request"
	    	// counts as hardware.
	    	if (requestFound && !currentRequest.getName().equals("Select")) {
	    		if (currentRequest.getName().equals("Software request")) {
	    			softwareRequestFound = true;
	    		}
	    		else {
	    			hardwareRequestFound = true;
	    		}
	    		if (softwareRequestFound && hardwareRequestFound) {
	    			return false;
	    		}
	    	}
	    }
	    return true;
    }
    
    public boolean anyRequestHasFullTransferMode() {
        for (Request request : getRequestList()) {
        	if (request.hasFullTransferMode()) {
        		return true;
        	}
        }
        return false;
    }

    public boolean allChannelRequestsHaveSameSwHwType() {
        boolean softwareRequestFound = false;
        boolean hardwareRequestFound = false;
        for (Request request : getRequestList()) {
    		if (request.getName().equals("Software request")) {
    			softwareRequestFound = true;
    		}
    		else if (!request.getName().equals("Select")) {
    			hardwareRequestFound = true;
    		}
    		if (softwareRequestFound && hardwareRequestFound) {
    			return false;
    		}
        }
        return true;
    }
    
    public boolean requestsHaveSameSwHwTypeStartingFrom(int start) {
    	int counter=1;
        boolean softwareRequestFound = false;
        boolean hardwareRequestFound = false;
        for (Request request : getRequestList()) {
        	// start is 1-based: with start 2 the first request is ignored.
        	if (counter>=start) {
	    		if (request.getName().equals("Software request")) {
	    			softwareRequestFound = true;
	    		}
	    		else if (!request.getName().equals("Select")) {
	    			hardwareRequestFound = true;
	    		}
	    		if (softwareRequestFound && hardwareRequestFound) {
	    			return false;
	    		}
        	}
        	counter++;
        }
        return true;	    
    }    
    
    public void updateTransferModes() {
        String listType = getCircularList();
        // Compares against literal mode strings rather than the MdmaTreeTable constants, so these
        // literals must stay in step with the mode values actually stored.
        if (!listType.equals("Linear list") && anyRequestHasFullTransferMode()) {
        	boolean firstRequest = true;
            for (Request request : getRequestList()) {
	        	if (firstRequest) {
	        		firstRequest = false;
	                // In looping-on-second-transfer mode the first request is the initial
	                // transfer, so it keeps its own trigger mode and only the looping requests are
	                // forced.
	                if (listType.equals("Circular list looping on second transfer")) {
	                	continue;
	                }
	        	}  
	    		if (!request.getTriggerMode().equals("Full transfer")) {
	    			request.setTriggerMode("Full transfer");
	    		}
            }
        }
    }    
}
