/*
 * Robolectric tests that drive MainListActivity against a CloudServer stub, logged in as
 * ServerFlowTest.ACCOUNT. setUp starts the server, makes sure report.pdf exists, logs in, builds
 * the activity and waits until that file is listed. The tests run in the background, so each step
 * polls with waitFor until the list, a dialog or a started activity shows the expected state. The
 * helpers row, option, answer and started find rows by name, open row menus, fill in dialogs and
 * take the activities the app starts. Each test then compares the result with the server's stored
 * bytes, the files written locally or the outgoing intents.
 */
package com.galvonex.tl334.cloudbox;

import static com.galvonex.tl334.cloudbox.action.ServerFlowTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import cloudstub.CloudServer;
import com.galvonex.tl334.cloudbox.action.ServerFlowTest;
import com.galvonex.tl334.cloudbox.action.SyncCloudState;
import com.galvonex.tl334.cloudbox.data.SearchSuggestionProvider;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.galvonex.tl334.cloudbox.utility.MimeTypeUtility;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs on cloud files from the main list, driven through CloudListFragments. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {

	private static final String ACCOUNT = ServerFlowTest.ACCOUNT;
	private CloudServer server;
	private MainListActivity hub;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		server = CloudServer.start();
		// The file is added only when the server has no key for that path.
		if (server.keyOf(ACCOUNT, "/report.pdf") == null) {
			server.addFile(ACCOUNT, server.rootKey(ACCOUNT), "report.pdf", "%PDF-1.4 quarterly report".getBytes("UTF-8"));
		}
		// Login has to succeed before the activity is built, so the first list load sees the cloud
		// files.
		assertEquals(SyncCloudState.Result.SUCCESS_LOGIN,
				ServerFlowTest.login(RuntimeEnvironment.getApplication(), ACCOUNT, ServerFlowTest.PASSWORD));
		hub = Robolectric.buildActivity(MainListActivity.class).setup().get();
		list = (ListView) hub.findViewById(R.id.cloud_listview);
		// Waiting here means every test starts with report.pdf already listed.
		waitFor(() -> row("report.pdf") >= 0);
	}


	/** Position of the row named name in the list, or -1. */
	private int row(String name) {
		// Builds each row fresh, with a null convertView, to read its name; the first matching row
		// wins, and a missing adapter counts as no match.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list_item_name);
			if (name.contentEquals(text.getText())) return i;
		}
		return -1;
	}

	/** Taps the row's indicator, then the option of the menu it opens. */
	private void option(String name, int optionId) {
		// The menu options are looked up on the activity, not on the row.
		list.getAdapter().getView(row(name), null, list).findViewById(R.id.list_item_indicator).performClick();
		hub.findViewById(optionId).performClick();
	}

	/** Types text into the field of the newest dialog and presses its OK button. */
	private static void answer(int fieldId, String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(fieldId)).setText(text);
		// idleMainLooper then runs the work that the OK button posted.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Waits until a start is recorded, then removes it, so the next call sees the next start.
	 */
	private Intent started() throws InterruptedException {
		waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null);
		return shadowOf(hub).getNextStartedActivity();
	}

	@Test
	public void openedFileIsDownloadedAndShownInTheViewer() throws Exception {
		// Tapping a file row downloads the file, then opens it with a view intent typed by its
		// extension.
		shadowOf(list).performItemClick(row("report.pdf"));
		Intent viewer = started();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(MimeTypeUtility.getMimeType("pdf"), viewer.getType());
		File file = new File(viewer.getData().getPath());
		assertTrue(file.getPath().startsWith(APUtility.getPreferenceDownloadFolder(hub)));
		assertArrayEquals(server.bytes(server.keyOf(ACCOUNT, "/report.pdf")), Files.readAllBytes(file.toPath()));
	}

	/** A download cut by the network: the continue/delete dialog stays up, and continue completes the file. */
	@Test
	public void interruptedDownloadOffersToContinueAndContinueCompletesIt() throws Exception {
		// The byte pattern i * 31 varies along the file (byte 9 is 279, stored as 23), so a
		// resumed copy that repeats or skips bytes fails the comparison. The nanoTime name keeps
		// the file new on every run.
		byte[] data = new byte[400000];
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
		String name = "manual-" + System.nanoTime() + ".pdf";
		server.addFile(ACCOUNT, server.rootKey(ACCOUNT), name, data);
		hub.findViewById(R.id.button_refresh).performClick();
		waitFor(() -> row(name) >= 0);
		// The stub ends the next download after 120000 of the 400000 bytes, so the partial file is
		// exactly that long.
		server.cutNextDownloadAt(120000);
		shadowOf(list).performItemClick(row(name));
		String interrupted = hub.getString(R.string.alert_msg_failure_continue_partial_download);
		// Matches the dialog by its message, so an unrelated dialog does not end the wait.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& interrupted.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		File file = new File(APUtility.getPreferenceDownloadFolder(hub) + "/" + name);
		assertEquals(120000, file.length());
		// Continue resumes the download, and the viewer then opens the same local path with all
		// 400000 bytes.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(file.getPath(), started().getData().getPath());
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void uploadedFileIsListed() throws Exception {
		File local = new File(APUtility.getPreferenceLocalRoot(hub), "upload-me.txt");
		local.getParentFile().mkdirs();
		Files.write(local.toPath(), "written by the test".getBytes("UTF-8"));
		// The upload button starts the local picker; the test builds that picker from the started
		// intent and ticks the file by name.
		hub.findViewById(R.id.fab_upload_other).performClick();
		Intent pick = started();
		LocalListActivity picker = Robolectric.buildActivity(LocalListActivity.class, pick).setup().get();
		ListView files = (ListView) picker.findViewById(R.id.local_listview);
		waitFor(() -> files.getAdapter() != null && files.getAdapter().getCount() > 0);
		int i = 0;
		while (!local.getName().contentEquals(((TextView) files.getAdapter().getView(i, null, files)
				.findViewById(R.id.list_item_name)).getText())) i++;
		shadowOf(files).performItemClick(i);
		picker.findViewById(R.id.local_ok_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Hands the picker's result back to the main list as if the picker had returned it, which
		// starts the upload.
		shadowOf(hub).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		// The server is checked first, and only then is the list refreshed to show the new row.
		waitFor(() -> server.keyOf(ACCOUNT, "/upload-me.txt") != null);
		hub.findViewById(R.id.button_refresh).performClick();
		waitFor(() -> row("upload-me.txt") >= 0);
		assertArrayEquals(Files.readAllBytes(local.toPath()), server.bytes(server.keyOf(ACCOUNT, "/upload-me.txt")));
	}

	@Test
	public void folderIsCreatedRenamedAndDeleted() throws Exception {
		hub.findViewById(R.id.fab_new_folder).performClick();
		// Creates, renames and deletes a folder through dialogs; the last check is that the server
		// no longer knows /Archive.
		answer(R.id.create_folder_name, "Projects");
		waitFor(() -> row("Projects") >= 0);
		option("Projects", R.id.list_item_rename1);
		answer(R.id.rename_file_name, "Archive");
		waitFor(() -> row("Archive") >= 0 && row("Projects") < 0);
		option("Archive", R.id.list_item_delete1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> row("Archive") < 0);
		assertEquals(null, server.keyOf(ACCOUNT, "/Archive"));
	}

	/** Spaces and an ampersand in a name reach the server as part of it. */
	@Test
	public void folderNameWithSpacesAndAnAmpersandIsKept() throws Exception {
		hub.findViewById(R.id.fab_new_folder).performClick();
		answer(R.id.create_folder_name, "Trip photos");
		waitFor(() -> row("Trip photos") >= 0);
		option("Trip photos", R.id.list_item_rename1);
		// Waiting for the exact row shows that the space and the ampersand survive the round trip
		// to the server.
		answer(R.id.rename_file_name, "Trip & friends");
		waitFor(() -> row("Trip & friends") >= 0);
	}

	/** The print code of the overflow menu shows in its own dialog, and the menu stays closed. */
	@Test
	public void printCodeFromTheOverflowMenuShowsTheCodeOnly() throws Exception {
		option("report.pdf", R.id.list_item_overflow);
		AlertDialog overflow = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the overflow dialog opens the print code; its title is the fixed prefix
		// followed by the string resource.
		shadowOf(overflow).clickOnItem(1);
		String title = "ibon" + hub.getString(R.string.alert_msg_print_code_title);
		waitFor(() -> title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(overflow.isShowing());
	}

	@Test
	public void emptyFolderNameIsRefusedByTheDialog() throws Exception {
		hub.findViewById(R.id.fab_new_folder).performClick();
		// An empty name brings up the format error, with the forbidden characters \ / : * ? " < >
		// | added after it.
		answer(R.id.create_folder_name, "");
		assertEquals(hub.getString(R.string.alert_msg_failure_filename_format) + " \\/:*?\"<>|",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void searchFindsAFileByPartOfItsNameAndKeepsTheQuery() throws Exception {
		// The query "EPOR" finds "report.pdf" and shows in the title, so the match is partial and
		// ignores case.
		hub.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "EPOR"));
		waitFor(() -> hub.getSupportActionBar().getTitle().toString().contains("EPOR"));
		assertTrue(row("report.pdf") >= 0);
		// The query is then kept: the suggestion provider returns at least one row for "EP".
		Cursor c = hub.getContentResolver().query(Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY
				+ "/" + SearchManager.SUGGEST_URI_PATH_QUERY), null, null, new String[] {"EP"}, null);
		assertTrue(c.moveToFirst());
		c.close();
	}

	@Test
	public void shareLinkComesBack() throws Exception {
		option("report.pdf", R.id.list_item_share1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent chooser = started();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("https://"));
	}

	@Test
	public void photoOfTheListOpensInTheGalleryAndIsSavedIntoTheDownloadFolder() throws Exception {
		String root = server.rootKey(ACCOUNT);
		// Adds two images so the gallery has more than one page, then opens dunes.png.
		server.addFile(ACCOUNT, root, "beach.jpg", new byte[] {1, 2, 3});
		server.addFile(ACCOUNT, root, "dunes.png", new byte[] {4, 5, 6, 7});
		hub.findViewById(R.id.button_refresh).performClick();
		waitFor(() -> row("dunes.png") >= 0);
		shadowOf(list).performItemClick(row("dunes.png"));
		PhotoGalleryExtendActivity gallery = Robolectric.buildActivity(PhotoGalleryExtendActivity.class, started()).setup().get();
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
		waitFor(() -> pager.getAdapter() != null);
		assertEquals("dunes.png", gallery.getSupportActionBar().getTitle());
		// Downloading from the gallery shows a toast when done; the saved copy must match the
		// server's bytes.
		shadowOf(gallery).clickMenuItem(R.id.gallery_download);
		File saved = new File(APUtility.getPreferenceDownloadFolder(gallery) + "/dunes.png");
		waitFor(() -> gallery.getString(R.string.alert_msg_file_downloded).equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(server.bytes(server.keyOf(ACCOUNT, "/dunes.png")), Files.readAllBytes(saved.toPath()));
	}
}
