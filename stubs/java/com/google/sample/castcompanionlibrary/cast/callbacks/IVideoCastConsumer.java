// Stand-in for the Chromecast companion library's cast callbacks (never called: no device is found).
package com.google.sample.castcompanionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

public interface IVideoCastConsumer {

	void onFailed(int resourceId, int statusCode);

	void onConnectionSuspended(int cause);

	void onConnectivityRecovered();

	void onCastDeviceDetected(MediaRouter.RouteInfo info);
}
