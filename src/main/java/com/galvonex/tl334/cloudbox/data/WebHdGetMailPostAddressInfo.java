/*
 * Adds one address string to the inherited result flag and message.
 */
package com.galvonex.tl334.cloudbox.data;

public class WebHdGetMailPostAddressInfo extends WebHdResultInfo {

	private String mAddress;

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = address;
	}
}
