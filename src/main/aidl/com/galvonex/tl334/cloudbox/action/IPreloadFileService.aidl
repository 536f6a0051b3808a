package com.galvonex.tl334.cloudbox.action;

import com.galvonex.tl334.cloudbox.action.IPreloadFileServiceCallback;

/** Downloads the files at urls into the folder root, each named by its key. */
interface IPreloadFileService {
	void registerCallback(IPreloadFileServiceCallback cb);
	void unregisterCallback(IPreloadFileServiceCallback cb);
	void start(String root, in List<String> urls, in List<String> keys);
	void cancel();
}
