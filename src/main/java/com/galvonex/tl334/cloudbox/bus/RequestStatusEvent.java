package com.galvonex.tl334.cloudbox.bus;

/**
 * Posted on the DataBus with the status of a request.
 */
public class RequestStatusEvent {

	public final int status;

	public RequestStatusEvent(int status) {
		this.status = status;
	}
}
