package com.galvonex.tl334.cloudbox.utility;

/**
 * Interface definition of callbacks to be invoked by sub-threads
 * in order to communicate with the main (UI) thread.
 */
public interface ThreadCallbacks {
	
	/**
	 * Called when the thread is finished.
	 */
	public void onThreadFinished();
	
	/**
	 * Called when exception is thrown in the thread.
	 */
	public void onThreadError(Exception e);
	
}
