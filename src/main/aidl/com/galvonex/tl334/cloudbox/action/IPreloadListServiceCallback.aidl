package com.galvonex.tl334.cloudbox.action;

/** Told the update result of each preload task. */
oneway interface IPreloadListServiceCallback {
	void notifyResult(int result);
}
