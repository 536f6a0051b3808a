// Stand-in for the Chromecast companion library's VideoCastManager: no cast device is ever found,
// so no session starts; it keeps the consumers it is given and hides the cast button.
package com.google.sample.castcompanionlibrary.cast;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VideoCastManager {

	private static VideoCastManager sInstance;

	private final Set<IVideoCastConsumer> mConsumers = new CopyOnWriteArraySet<IVideoCastConsumer>();
	private int mUiCounter;

	private VideoCastManager() {
	}

	public static synchronized VideoCastManager initialize(Context context, String applicationId,
			Class<?> targetActivity, String dataNamespace) {
		if (sInstance == null) {
			sInstance = new VideoCastManager();
		}
		return sInstance;
	}

	public static boolean checkGooglePlayServices(Activity activity) {
		return false;
	}

	public void reconnectSessionIfPossible(Context context, boolean showDialog) {
		// no earlier session: there is no device
	}

	public void addVideoCastConsumer(IVideoCastConsumer consumer) {
		mConsumers.add(consumer);
	}

	public void removeVideoCastConsumer(IVideoCastConsumer consumer) {
		mConsumers.remove(consumer);
	}

	public void incrementUiCounter() {
		mUiCounter++;
	}

	public void decrementUiCounter() {
		if (mUiCounter > 0) {
			mUiCounter--;
		}
	}

	public void clearContext(Context context) {
	}

	public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
		MenuItem item = menu.findItem(menuResourceId);
		if (item != null) {
			item.setVisible(false);
		}
		return item;
	}
}
