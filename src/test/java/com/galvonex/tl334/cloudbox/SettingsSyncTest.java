/*
 * Drives the settings screen, the camera-upload watcher and the list-preload service against a
 * stub cloud server that setUp starts before logging in the shared test account. The helpers read
 * a preference's summary and tap its row through the list view's adapter. They idle the main
 * looper before and after each tap so the activity's posted work runs. Each test then polls with
 * ServerFlowTest.waitFor until the app's background threads have changed the server or the screen.
 * It then asserts on the server's stored keys and bytes, or on what the screen shows.
 */
package com.galvonex.tl334.cloudbox;

import static com.galvonex.tl334.cloudbox.action.ServerFlowTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import cloudstub.CloudServer;
import com.galvonex.tl334.cloudbox.action.IPreloadListService;
import com.galvonex.tl334.cloudbox.action.IPreloadListServiceCallback;
import com.galvonex.tl334.cloudbox.action.PreloadListService;
import com.galvonex.tl334.cloudbox.action.ServerFlowTest;
import com.galvonex.tl334.cloudbox.action.SyncCloudState;
import com.galvonex.tl334.cloudbox.host.ShadowClosingFileObserver;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Settings, camera upload and folder preloading against the server of stubs/server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowClosingFileObserver.class)
public class SettingsSyncTest {

	private CloudServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		// The server must be up before the login below, because login runs the app's
		// authentication thread and waits for its result.
		server = CloudServer.start();
		context = RuntimeEnvironment.getApplication();
		assertEquals(SyncCloudState.Result.SUCCESS_LOGIN,
				ServerFlowTest.login(context, ServerFlowTest.ACCOUNT, ServerFlowTest.PASSWORD));
	}


	/**
	 * Returns null while a preference has no summary yet, so waitFor conditions can poll this
	 * until the screen's background load fills the summary in.
	 */
	private static String summary(SettingActivity settings, String key) {
		CharSequence summary = settings.findPreference(key).getSummary();
		return summary == null ? null : summary.toString();
	}

	/** Taps the row of a preference as the user does. */
	private static void tap(SettingActivity settings, String key) {
		// Idling first lets the list view's adapter reflect preferences that were added or changed
		// by work still queued on the main looper.
		ShadowLooper.idleMainLooper();
		Preference preference = settings.findPreference(key);
		ListAdapter rows = settings.getListView().getAdapter();
		// Rows are matched by identity against the Preference object, so only the row backed by
		// that preference is clicked; if no row holds it, nothing is clicked.
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == preference) {
				settings.getListView().performItemClick(null, i, i);
			}
		}
		// Idling again runs whatever the click posted, such as a dialog or an activity start,
		// before the caller checks for it.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Clears the cached quota first so the new activity cannot show a stored value and must wait
	 * for a fresh one; a summary such as "12.50 MB" becomes 12.5 once " MB" is removed.
	 */
	private static float usedQuotaShown(Context context) throws InterruptedException {
		APUtility.setPreferenceLastQuota(context, null);
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		waitFor(() -> summary(settings, "used_quota_preference") != null);
		return Float.parseFloat(summary(settings, "used_quota_preference").replace(" MB", ""));
	}

	@Test
	public void settingsShowTheQuotaOfStoredFiles() throws Exception {
		float before = usedQuotaShown(context);
		// 5 * 1048576 bytes is 5 MB at 1048576 bytes a megabyte, so the shown figure must rise by
		// 5 within 0.01.
		server.addFile(ServerFlowTest.ACCOUNT, server.rootKey(ServerFlowTest.ACCOUNT), "quota.bin", new byte[5 * 1048576]);
		assertEquals(before + 5, usedQuotaShown(context), 0.01);
	}

	@Test
	public void changedMailPostAddressReachesTheServerAndIsShown() throws Exception {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Both summaries must be filled before the tap, so the screen's own load has finished and
		// cannot overwrite the new address.
		waitFor(() -> summary(settings, "used_quota_preference") != null
				&& summary(settings, "post_mail_address_preference") != null);
		tap(settings, "post_mail_address_preference");
		EditTextPreference address = (EditTextPreference) settings.findPreference("post_mail_address_preference");
		address.getEditText().setText("holiday");
		((AlertDialog) address.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The expected summary is a full address built around the typed name rather than the bare
		// text, so it differs from what was typed into the dialog.
		String shown = "cloudbox.holiday@mail.jalvemex.net";
		waitFor(() -> shown.equals(summary(settings, "post_mail_address_preference")));
	}

	@Test
	public void logoutClearsTheLoginAndLeadsToTheLoginScreen() throws Exception {
		// A stored user id gives the logout something to clear.
		APUtility.setPreferenceLoginUserId(context, ServerFlowTest.ACCOUNT);
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		tap(settings, "logout_preference");
		// Logout asks for confirmation first; the positive button carries it out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(APUtility.getPreferenceOAuthCode(context));
		Intent hub = shadowOf(settings).getNextStartedActivity();
		// Logout leads to MainListActivity first. Building that activity from the recorded intent
		// shows it sends the logged-out user on to LoginActivity.
		assertEquals(MainListActivity.class.getName(), hub.getComponent().getClassName());
		MainListActivity main = Robolectric.buildActivity(MainListActivity.class, hub).create().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void photoTakenWhileTheServiceRunsGoesToTheCloudWhenCameraUploadIsOn() throws Exception {
		File camera = new File(Constants.LOCAL_INTERNAL_STORAGE + "/DCIM/Camera");
		assertTrue(camera.isDirectory() || camera.mkdirs());
		// The boot broadcast is the path by which the app asks for its picture-watching service;
		// Robolectric only records the start, so the service is created by hand below.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.galvonex.tl334.cloudbox.OBSERVE_NEW_PICTURE", asked.getAction());
		Robolectric.buildService(SyncCloudService.class, asked).create();

		// nanoTime makes both names unique per run, so an upload left on the server by another run
		// cannot satisfy or spoil the checks.
		String off = "IMG_" + System.nanoTime() + ".jpg", on = "IMG_" + System.nanoTime() + ".jpg";
		Files.write(new File(camera, off).toPath(), new byte[] { 1, 2, 3 });
		// The first photo is written while camera upload is still off, and the pause gives the
		// watcher thread time to report it before the setting is switched.
		Thread.sleep(500);
		// Tapping the row switches camera upload on; the second photo is written only after that.
		tap(Robolectric.buildActivity(SettingActivity.class).setup().get(), "camera_upload_preference");
		byte[] photo = new byte[20000];
		// A repeating byte pattern rather than zeros lets the byte comparison catch truncated or
		// misplaced data.
		for (int i = 0; i < photo.length; i++) photo[i] = (byte) (i * 13);
		Files.write(new File(camera, on).toPath(), photo);

		waitFor(() -> server.keyOf(ServerFlowTest.ACCOUNT, "/" + on) != null);
		assertArrayEquals(photo, server.bytes(server.keyOf(ServerFlowTest.ACCOUNT, "/" + on)));
		// The photo written while the setting was off must not reach the cloud.
		assertNull(server.keyOf(ServerFlowTest.ACCOUNT, "/" + off));
	}

	@Test
	public void preloadServiceReportsAFolderChangedOnTheServer() throws Exception {
		// The callback is delivered from another thread while the test clears and reads the list,
		// hence the copy-on-write list.
		List<Integer> results = new CopyOnWriteArrayList<>();
		// A one-element array lets the anonymous connection store the binder proxy for the test to
		// read.
		IPreloadListService[] service = new IPreloadListService[1];
		// The service is bound by an implicit intent named after its interface; BIND_AUTO_CREATE
		// creates the service if it is not already running.
		context.bindService(new Intent(IPreloadListService.class.getName()), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service[0] = IPreloadListService.Stub.asInterface(binder);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		waitFor(() -> service[0] != null);
		service[0].registerCallback(new IPreloadListServiceCallback.Stub() {
			@Override
			public void notifyResult(int result) {
				results.add(result);
			}
		});
		// The root is listed first so the folder's own row is stored; then the folder is refreshed
		// three times, the last time after it changed on the server.
		String root = server.rootKey(ServerFlowTest.ACCOUNT);
		String folder = server.addFolder(ServerFlowTest.ACCOUNT, root, "Trips" + System.nanoTime());
		String[] keys = { Constants.CLOUD_ROOT_PATH, folder, folder, folder };
		for (int round = 0; round < keys.length; round++) {
			if (round == 3) server.addFile(ServerFlowTest.ACCOUNT, folder, "map.txt", new byte[] { 1 });
			results.clear();
			service[0].start(keys[round]);
			// Each round waits for FINISH, so every refresh ends before the next begins and
			// results cleared above belong only to this round.
			waitFor(() -> results.contains(PreloadListService.UpdateResult.FINISH));
			// Rounds 0 and 1 are first listings and round 3 follows the added file, so each must
			// report LIST_UPDATE; round 2 repeats an unchanged folder and must not.
			assertEquals(round != 2, results.contains(PreloadListService.UpdateResult.LIST_UPDATE));
		}
	}
}
