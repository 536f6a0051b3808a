package com.galvonex.tl334.cloudbox.bus;

import com.squareup.otto.Bus;

/**
 * The app's one event bus; posts and registrations happen on the main thread.
 */
public class DataBus {

	private static final Bus sBus = new Bus();

	public static Bus getInstance() {
		return sBus;
	}
}
