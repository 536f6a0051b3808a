package com.galvonex.tl334.cloudbox.action;

/** Told the PreloadFileService.UpdateResult of each preload task. */
oneway interface IPreloadFileServiceCallback {
	void notifyResult(int result);
}
