/*
 * Drives MainActivity as other apps start it: a share of two files, a GET_CONTENT pick of a cloud
 * file, and a share of a file from the app's own data folder. MainActivity hands on to
 * CloudSendToActivity, which the test builds from the recorded intent because Robolectric records
 * started activities without launching them. The tap helper waits for a named row in that
 * activity's list and clicks it. Results are checked on the stub server's stored bytes, on the
 * result passed back to MainActivity, or on the toast and the file list it passes on.
 */
package com.galvonex.tl334.cloudbox;

import static com.galvonex.tl334.cloudbox.action.ServerFlowTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;
import cloudstub.CloudServer;
import com.galvonex.tl334.cloudbox.action.ServerFlowTest;
import com.galvonex.tl334.cloudbox.action.SyncCloudState;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Files shared into the app, and a cloud file picked for another app, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShareInTest {

	private CloudServer server;
	private String root;

	@Before
	public void setUp() throws Exception {
		server = CloudServer.start();
		assertEquals(SyncCloudState.Result.SUCCESS_LOGIN,
				ServerFlowTest.login(RuntimeEnvironment.getApplication(), ServerFlowTest.ACCOUNT, ServerFlowTest.PASSWORD));
		// The root key is read only after login, for the folder and file the tests add under it.
		root = server.rootKey(ServerFlowTest.ACCOUNT);
	}


	/** Taps the row named name in CloudSendToActivity's list once it shows. */
	private static void tap(CloudSendToActivity activity, String name) throws InterruptedException {
		ListView list = (ListView) activity.findViewById(R.id.cloud_sendto_listview);
		// A one-element array lets the polling lambda record the row it found.
		int[] at = {-1};
		waitFor(() -> {
			// Rows are rebuilt through getView on every poll because the adapter may be missing or
			// still loading; if several rows share the name, the last one found wins.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list_item_name);
				if (name.contentEquals(row.getText())) at[0] = i;
			}
			return at[0] >= 0;
		});
		// waitFor has already asserted that the row appeared, so at[0] is a valid position here.
		list.performItemClick(null, at[0], at[0]);
	}

	private static File writeFile(File dir, String name, byte[] data) throws Exception {
		// The directory may already exist; the result of mkdirs is not checked, and the write
		// below fails if the folder is absent.
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), data);
		return file;
	}

	@Test
	public void twoSharedFilesAreUploadedIntoTheChosenFolder() throws Exception {
		server.addFolder(ServerFlowTest.ACCOUNT, root, "ShareIn");
		// The files lie in external storage, outside the app's data folder, so MainActivity
		// accepts them.
		File dir = Environment.getExternalStorageDirectory();
		byte[] a = "first shared file".getBytes(), b = "second shared file, a bit longer".getBytes();
		ArrayList<Uri> uris = new ArrayList<>();
		uris.add(Uri.fromFile(writeFile(dir, "a.txt", a)));
		uris.add(Uri.fromFile(writeFile(dir, "b.txt", b)));
		Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, share).create().get();
		// MainActivity does not upload by itself; it starts CloudSendToActivity with the shared
		// files.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(CloudSendToActivity.class.getName(), next.getComponent().getClassName());

		CloudSendToActivity sendTo = Robolectric.buildActivity(CloudSendToActivity.class, next).setup().get();
		tap(sendTo, "ShareIn");
		// Tapping a folder opens it and shows its name as the title; waiting for that makes the
		// send go into that folder rather than the root.
		waitFor(() -> "ShareIn".contentEquals(sendTo.getTitle()));
		sendTo.findViewById(R.id.cloud_sendto_send_button).performClick();
		// The activity finishes as soon as send is pressed, while the uploads carry on in the
		// background, hence the wait on the server below.
		assertTrue(sendTo.isFinishing());
		waitFor(() -> server.keyOf(ServerFlowTest.ACCOUNT, "/ShareIn/a.txt") != null
				&& server.keyOf(ServerFlowTest.ACCOUNT, "/ShareIn/b.txt") != null);
		assertArrayEquals(a, server.bytes(server.keyOf(ServerFlowTest.ACCOUNT, "/ShareIn/a.txt")));
		assertArrayEquals(b, server.bytes(server.keyOf(ServerFlowTest.ACCOUNT, "/ShareIn/b.txt")));
	}

	@Test
	public void pickedCloudFileIsReturnedToTheCaller() throws Exception {
		byte[] data = "bytes of the picked cloud file".getBytes();
		server.addFile(ServerFlowTest.ACCOUNT, root, "pick.txt", data);
		Intent get = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, get).create().get();
		// A GET_CONTENT request is forwarded with startActivityForResult so the picked file can
		// come back.
		Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(CloudSendToActivity.class.getName(), next.getComponent().getClassName());

		CloudSendToActivity sendTo = Robolectric.buildActivity(CloudSendToActivity.class, next).setup().get();
		tap(sendTo, "pick.txt");
		waitFor(sendTo::isFinishing);
		// Robolectric does not deliver activity results by itself, so the picker's code and intent
		// are handed to MainActivity here.
		shadowOf(main).receiveResult(next, shadowOf(sendTo).getResultCode(), shadowOf(sendTo).getResultIntent());

		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		assertTrue(main.isFinishing());
		Uri uri = shadowOf(main).getResultIntent().getData();
		// The returned URI is a local file path whose contents must equal the cloud file's bytes,
		// so the file was downloaded before being returned.
		assertArrayEquals(data, Files.readAllBytes(new File(uri.getPath()).toPath()));
	}

	@Test
	public void fileFromTheAppDataFolderIsRefused() throws Exception {
		File inside = writeFile(new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir), "secret.txt",
				"private".getBytes());
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(inside));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, share).create().get();
		// A file inside the app's data folder is refused with a toast rather than uploaded.
		assertEquals(main.getString(R.string.alert_msg_failure_unsupport_type_upload), ShadowToast.getTextOfLatestToast());
		ArrayList<String> list = shadowOf(main).getNextStartedActivity().getStringArrayListExtra("file_list");
		// MainActivity still starts the next activity, but the refused path is left out of the
		// list it passes on.
		assertFalse(list.contains(inside.getPath()));
	}
}
