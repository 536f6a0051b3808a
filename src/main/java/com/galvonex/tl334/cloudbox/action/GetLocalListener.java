package com.galvonex.tl334.cloudbox.action;

public interface GetLocalListener {
	/**
	 * Called with the GetLocalState whenever a local or cache listing changes state.
	 */
	public void onGetLocalListStateChanged(GetLocalState state);
}
