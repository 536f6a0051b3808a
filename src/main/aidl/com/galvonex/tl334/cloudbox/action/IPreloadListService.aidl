package com.galvonex.tl334.cloudbox.action;

import com.galvonex.tl334.cloudbox.action.IPreloadListServiceCallback;

/** Fetches the cloud listing of a folder key into the local database ahead of use. */
interface IPreloadListService {
	void registerCallback(IPreloadListServiceCallback cb);
	void unregisterCallback(IPreloadListServiceCallback cb);
	void start(String key);
	void cancel();
}
