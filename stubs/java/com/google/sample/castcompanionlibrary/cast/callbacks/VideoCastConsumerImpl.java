// Stand-in for the Chromecast companion library's empty cast callbacks.
package com.google.sample.castcompanionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

public class VideoCastConsumerImpl implements IVideoCastConsumer {

	@Override
	public void onFailed(int resourceId, int statusCode) {
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectivityRecovered() {
	}

	@Override
	public void onCastDeviceDetected(MediaRouter.RouteInfo info) {
	}
}
