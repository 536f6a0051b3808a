/*
 * Robolectric tests for the main screen's drawer sections other than the cloud list: recent,
 * favourite, shared, print code and downloaded. Each test builds server or local state first,
 * opens the section by drawer position through open or show, and waits for a row containing a
 * given text. row and texts match against every TextView in a row, and started waits for and takes
 * the next launched intent. setUp starts a server, signs in and keeps the root key.
 */
package com.galvonex.tl334.cloudbox;

import static com.galvonex.tl334.cloudbox.action.ServerFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import cloudstub.CloudServer;
import com.galvonex.tl334.cloudbox.action.ServerFlowTest;
import com.galvonex.tl334.cloudbox.action.SyncCloudState;
import com.galvonex.tl334.cloudbox.action.SyncCloudThread;
import com.galvonex.tl334.cloudbox.action.UploadCloudAsyncTask;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The main screen's other lists against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class OtherListsTest {

	private CloudServer server;
	private Context context;
	private String root;

	@Before
	public void setUp() throws Exception {
		server = CloudServer.start();
		context = RuntimeEnvironment.getApplication();
		assertEquals(SyncCloudState.Result.SUCCESS_LOGIN, ServerFlowTest.login(context, ServerFlowTest.ACCOUNT, ServerFlowTest.PASSWORD));
		root = server.rootKey(ServerFlowTest.ACCOUNT);
	}

	/** Opens the main screen and picks a section from its drawer, as the user does. */
	private MainListActivity open(int section) {
		return show(Robolectric.buildActivity(MainListActivity.class).setup().get(), section);
	}

	private static MainListActivity show(MainListActivity activity, int section) {
		// The section number is the drawer position; the shadow finds that row's view and clicks
		// it.
		shadowOf((ListView) activity.findViewById(R.id.main_list_drawer)).performItemClick(section);
		// Runs the section switch posted by the click before the caller reads the list.
		ShadowLooper.idleMainLooper();
		return activity;
	}


	/** Position of the first row of the shown list with a text holding the given one, or -1. */
	private static int row(MainListActivity activity, String text) {
		ListView list = (ListView) activity.findViewById(R.id.cloud_listview);
		for (int j = 0; list.getAdapter() != null && j < list.getAdapter().getCount(); j++) {
			// Matches a substring of the row's joined texts, so a row showing notes.txt with
			// summary 5 B gives notes.txt|5 B| and matches notes.txt.
			if (texts(list.getAdapter().getView(j, null, list)).contains(text)) return j;
		}
		return -1;
	}

	/** Waits until the shown list has such a row and returns its position. */
	private static int awaitRow(MainListActivity activity, String text) throws InterruptedException {
		waitFor(() -> row(activity, text) >= 0);
		// Looked up again after the wait, since the condition's result is not returned.
		return row(activity, text);
	}

	private static String texts(View view) {
		// A TextView ends the recursion; each text is followed by a bar so separate texts do not
		// run together.
		if (view instanceof TextView) return ((TextView) view).getText() + "|";
		StringBuilder sb = new StringBuilder();
		// Non-group views that are not TextViews add nothing.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}

	private static Intent started(MainListActivity activity) throws InterruptedException {
		// Peek leaves the intent queued so the next line removes and returns it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	private String localFile(String name, String text) throws Exception {
		File file = new File(context.getCacheDir(), name);
		// try-with-resources closes the stream before the path is handed to the upload.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
		return file.getPath();
	}

	@Test
	public void recentListShowsAnUploadedFile() throws Exception {
		new UploadCloudAsyncTask(context, root, root, localFile("notes.txt", "hello"), true).execute(0);
		// The file's key showing up on the server confirms the upload finished before the recent
		// section (1) is opened.
		waitFor(() -> server.keyOf(ServerFlowTest.ACCOUNT, "/notes.txt") != null);
		awaitRow(open(1), "notes.txt");
	}

	@Test
	public void favouriteListShowsAMarkedFile() throws Exception {
		// The app has no call that marks a favourite; the server keeps the mark.
		server.markFavourite(ServerFlowTest.ACCOUNT, server.addFile(ServerFlowTest.ACCOUNT, root, "fav.txt", "liked".getBytes()));
		// Section 2 is the favourite list.
		awaitRow(open(2), "fav.txt");
	}

	@Test
	public void printCodeListShowsACodeTheAppGot() throws Exception {
		String key = server.addFile(ServerFlowTest.ACCOUNT, root, "poster.jpg", new byte[] {1, 2, 3});
		SyncCloudState state = new SyncCloudState();
		new SyncCloudThread(context, state, 17, new ArrayList<String>(Arrays.asList(key, "ibon"))).start();
		// ServerFlowTest.await returns the thread's result; on success the code received is in
		// state.getMessage().
		assertEquals(SyncCloudState.Result.SUCCESS_GET_PRINTCODE, ServerFlowTest.await(state));
		MainListActivity activity = open(4);
		// The print code section (4) must show both the code and the file name.
		awaitRow(activity, state.getMessage());
		awaitRow(activity, "poster.jpg");
	}

	@Test
	public void sharedListOpensASharedFolderAndGoesBack() throws Exception {
		String friend = "friend@cloudbox.test";
		String trip = server.addFolder(friend, server.rootKey(friend), "Trip");
		server.addFile(friend, trip, "map.txt", "north".getBytes());
		// The folder belongs to the friend account and is shared with the signed-in account, so it
		// appears in section 3.
		server.shareWithMe(friend, trip, ServerFlowTest.ACCOUNT);
		MainListActivity activity = open(3);
		ListView list = (ListView) activity.findViewById(R.id.cloud_listview);
		int row = awaitRow(activity, "Trip");
		shadowOf(list).performItemClick(row);
		row = awaitRow(activity, "map.txt");
		shadowOf(list).performItemClick(row);
		Intent view = started(activity);
		// The viewer intent points to a local copy whose bytes must equal north.
		assertEquals("north", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath())));
		// Back leaves the shared folder for the shared list instead of closing the screen.
		activity.onBackPressed();
		awaitRow(activity, "Trip");
		assertFalse(activity.isFinishing());
	}

	@Test
	public void downloadedListOpensAndDeletesACopyOpenedEarlier() throws Exception {
		byte[] data = "kept offline".getBytes();
		server.addFile(ServerFlowTest.ACCOUNT, root, "offline.txt", data);
		MainListActivity activity = Robolectric.buildActivity(MainListActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.cloud_listview);
		int row = awaitRow(activity, "offline.txt");
		// Tapping the file in the cloud list downloads a copy into the download folder.
		shadowOf(list).performItemClick(row);
		File copy = new File(APUtility.getPreferenceDownloadFolder(context) + "/offline.txt");
		// Complete once the copy holds all 12 bytes of kept offline.
		waitFor(() -> copy.length() == data.length);

		// Section 5 is the downloaded list on the same activity.
		list = (ListView) show(activity, 5).findViewById(R.id.cloud_listview);
		row = awaitRow(activity, "offline.txt");
		// Drops the intent queued by the earlier tap so started() returns only the one from the
		// next tap.
		shadowOf(activity).clearNextStartedActivities();
		shadowOf(list).performItemClick(row);
		Intent view = started(activity);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(copy.getPath(), view.getData().getPath());

		// The long-click listener is called directly with no row view; item 0 of its menu and the
		// positive button must delete the copy.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The row is gone once the deletion has refreshed the list; the local file must be removed
		// as well.
		waitFor(() -> row(activity, "offline.txt") < 0);
		assertFalse(copy.exists());
	}
}
