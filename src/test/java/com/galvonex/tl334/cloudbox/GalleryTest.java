/*
 * Robolectric tests that drive the main screen's photo, video and music sections, the in-app and
 * system players, and the local photo gallery against a CloudServer. Each test seeds files on the
 * server or on disk, opens an activity, waits until its list or view is filled, then taps a row.
 * It checks either the intent the tap started or the activity that intent builds. The three static
 * helpers read rows from an adapter by building each row view afresh, and picture() supplies
 * decodable image bytes. A fresh server and sign-in from setUp back every test.
 */
package com.galvonex.tl334.cloudbox;

import static com.galvonex.tl334.cloudbox.action.ServerFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import cloudstub.CloudServer;
import com.galvonex.tl334.cloudbox.action.ServerFlowTest;
import com.galvonex.tl334.cloudbox.action.SyncCloudState;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Photos, videos and music of the main screen against the server of stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * Started anew for each test; tests add files under the account's root key and keep the
	 * returned file keys to look for in player URIs.
	 */
	private CloudServer server;
	private Context context;

	/**
	 * Order matters: storage is marked mounted first, then the server is started, then the sign-in
	 * must report SUCCESS_LOGIN or the test fails here.
	 */
	@Before
	public void setUp() throws Exception {
		// a device's external storage is mounted; the preload service writes there
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = CloudServer.start();
		context = RuntimeEnvironment.getApplication();
		assertEquals(SyncCloudState.Result.SUCCESS_LOGIN, ServerFlowTest.login(context, ServerFlowTest.ACCOUNT, ServerFlowTest.PASSWORD));
	}


	/** Opens the main screen and picks a row of its section list (6 photos, 7 videos, 8 music). */
	private MainListActivity openSection(int row) {
		// setup() takes the activity through create, start and resume, so the drawer view exists
		// before it is looked up.
		MainListActivity activity = Robolectric.buildActivity(MainListActivity.class).setup().get();
		ListView drawer = (ListView) activity.findViewById(R.id.main_list_drawer);
		// No row view is passed; the row index doubles as the item id.
		drawer.performItemClick(null, row, row);
		// Runs the work the click posted to the main thread, so the caller sees the chosen
		// section's views.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void photoGridShowsImagesAndTapOpensGallery() throws Exception {
		String root = server.rootKey(ServerFlowTest.ACCOUNT);
		server.addFile(ServerFlowTest.ACCOUNT, root, "beach.jpg", picture());
		server.addFile(ServerFlowTest.ACCOUNT, root, "cliff.jpg", picture());
		// A non-image file, present so the assertion below can prove the photo section leaves it
		// out of the titles.
		server.addFile(ServerFlowTest.ACCOUNT, root, "notes.txt", new byte[] {1});
		MainListActivity activity = openSection(6);
		final GridView grid = (GridView) activity.findViewById(R.id.grids);
		// The adapter may still be null or empty right after opening, so both are checked; at
		// least two items are needed for position 1 to exist.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() >= 2);
		// A fresh view for position 1 stands in for the tapped row; titles.get(1) below relies on
		// the titles extra following the grid's order.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageGalleryActivity_8.class.getName(), next.getComponent().getClassName());
		ArrayList<String> titles = next.getStringArrayListExtra("titles");
		assertTrue(titles.contains("beach.jpg") && titles.contains("cliff.jpg") && !titles.contains("notes.txt"));
		String tapped = titles.get(1);
		// the gallery opens at the tapped image once the preload service has fetched it
		ImageGalleryActivity_8 gallery = Robolectric.buildActivity(ImageGalleryActivity_8.class, next).setup().get();
		// The image view becomes visible only after the fetch, so the test waits on visibility
		// before reading the title.
		final View image = gallery.findViewById(R.id.mygallery_image);
		waitFor(() -> image.getVisibility() == View.VISIBLE);
		assertEquals(tapped, ((TextView) gallery.findViewById(R.id.mygallery_title)).getText().toString());
	}

	@Test
	public void videoListTapSendsThePlayerIntent() throws Exception {
		String root = server.rootKey(ServerFlowTest.ACCOUNT);
		// The key addFile returns is what the player URI must contain.
		String key = server.addFile(ServerFlowTest.ACCOUNT, root, "trip.mp4", new byte[] {1, 2, 3});
		server.addFile(ServerFlowTest.ACCOUNT, root, "notes.txt", new byte[] {1});
		MainListActivity activity = openSection(7);
		final ListView list = (ListView) activity.findViewById(R.id.grids);
		// row() returns -1 until the list shows trip.mp4, so this waits for the first filled
		// adapter that includes it.
		waitFor(() -> row(list, R.id.media_title, "trip.mp4") >= 0);
		list.performItemClick(null, row(list, R.id.media_title, "trip.mp4"), 0);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		// The data string is also the failure message, so a mismatch prints the URI that was sent.
		assertTrue(play.getDataString(), play.getDataString().contains(key));
	}

	@Test
	public void videoListOfAnAccountWithoutVideosSaysSoOnTheScreen() throws Exception {
		// Signs in again as a second account that this test gives no video files.
		assertEquals(SyncCloudState.Result.SUCCESS_LOGIN, ServerFlowTest.login(context, "friend@cloudbox.test", "secret456"));
		final MainListActivity activity = openSection(7);
		final String none = activity.getString(R.string.gallery_no_any_media);
		// The loading text view may not exist yet, so it is null-checked; contentEquals compares
		// its CharSequence without converting it first.
		waitFor(() -> activity.findViewById(R.id.loading_textview) != null
				&& none.contentEquals(((TextView) activity.findViewById(R.id.loading_textview)).getText()));
		// isShown is true only if the view and all its ancestors are visible, so this also proves
		// the message is not hidden behind the list.
		assertTrue(activity.findViewById(R.id.loading_textview).isShown());
	}

	@Test
	public void musicListPlaysThroughTheServiceAndNextMovesOn() throws Exception {
		// Every media source reports a 60000 ms duration and no preparation delay, so the player
		// can prepare the one-byte mp3 files.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		String root = server.rootKey(ServerFlowTest.ACCOUNT);
		server.addFile(ServerFlowTest.ACCOUNT, root, "one.mp3", new byte[] {1});
		server.addFile(ServerFlowTest.ACCOUNT, root, "two.mp3", new byte[] {2});
		MainListActivity activity = openSection(8);
		final ListView list = (ListView) activity.findViewById(R.id.grids);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
		// Titles are read back from the list because the test does not fix the order in which
		// one.mp3 and two.mp3 appear.
		final String first = title(list, 0), second = title(list, 1);
		final TextView playing = (TextView) activity.findViewById(R.id.player_title);
		list.performItemClick(null, 0, 0);
		waitFor(() -> first.equals(playing.getText().toString()));
		// Pressing next must move the player title from the first row's title to the second's.
		activity.findViewById(R.id.button_player_next).performClick();
		waitFor(() -> second.equals(playing.getText().toString()));
		// the player's notification leads back to the music list of the main screen
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Takes the first posted notification and recovers the Intent its content PendingIntent
		// wraps.
		Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		Activity redirect = Robolectric.buildActivity(NotificationRedirMusicGridActivity.class, tap).setup().get();
		Intent back = shadowOf(redirect).getNextStartedActivity();
		assertEquals(MainListActivity.class.getName(), back.getComponent().getClassName());
		MainListActivity hub = Robolectric.buildActivity(MainListActivity.class, back).setup().get();
		// The main screen opened by that intent must show the music label in its action bar.
		assertEquals(hub.getString(R.string.hub_label_music), hub.getSupportActionBar().getTitle());
	}

	@Test
	public void videoTappedInMyCloudPlaysInTheAppWithNoCastDevice() throws Exception {
		String key = server.addFile(ServerFlowTest.ACCOUNT, server.rootKey(ServerFlowTest.ACCOUNT), "film.mp4", new byte[] {4});
		// Opened with no drawer pick, so the default cloud_listview is the list being tapped.
		MainListActivity activity = Robolectric.buildActivity(MainListActivity.class).setup().get();
		// The media route item stays hidden while no cast device is present.
		assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.media_route_menu_item).isVisible());
		final ListView list = (ListView) activity.findViewById(R.id.cloud_listview);
		waitFor(() -> row(list, R.id.list_item_name, "film.mp4") >= 0);
		shadowOf(list).performItemClick(row(list, R.id.list_item_name, "film.mp4"));
		// The player start can arrive later; peek leaves the intent queued so the next line still
		// gets it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(LocalPlayerActivity.class.getName(), player.getComponent().getClassName());
		LocalPlayerActivity local = Robolectric.buildActivity(LocalPlayerActivity.class, player).setup().get();
		// Still running means the local player accepted the intent rather than closing at once.
		assertFalse(local.isFinishing());
		assertEquals("film.mp4", local.getTitle().toString());
		assertTrue(shadowOf((VideoView) local.findViewById(R.id.player_video)).getVideoURIString().contains(key));
	}

	@Test
	public void songTappedInMyCloudWithTheSystemPlayerOpensItsMp3Stream() throws Exception {
		// commit() writes the preference before the activity is built, so the tap below uses the
		// system player.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("system_player_preference", true).commit();
		server.addFile(ServerFlowTest.ACCOUNT, server.rootKey(ServerFlowTest.ACCOUNT), "song.mp3", new byte[] {5});
		MainListActivity activity = Robolectric.buildActivity(MainListActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.cloud_listview);
		waitFor(() -> row(list, R.id.list_item_name, "song.mp3") >= 0);
		shadowOf(list).performItemClick(row(list, R.id.list_item_name, "song.mp3"));
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent player = shadowOf(activity).getNextStartedActivity();
		// The system player gets audio/mp3, and the stream URL's query must carry q=mp3.
		assertEquals("audio/mp3", player.getType());
		assertTrue(player.getDataString(), player.getDataString().contains("q=mp3"));
	}

	@Test
	public void localImageOpensInThePhotoGalleryAmongItsSiblings() throws Exception {
		// A Pictures folder in the app's external files directory holds two images and one text
		// file.
		File folder = new File(context.getExternalFilesDir(null), "Pictures");
		folder.mkdirs();
		File newer = new File(folder, "a.jpg"), opened = new File(folder, "b.png");
		Files.write(newer.toPath(), picture());
		Files.write(opened.toPath(), picture());
		// b.png is set 60000 ms older than a.jpg; the test expects the gallery to place it at
		// position 1 after a.jpg, with c.txt excluded so the count is 2.
		opened.setLastModified(newer.lastModified() - 60000);
		Files.write(new File(folder, "c.txt").toPath(), new byte[] {1});
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(opened), "image/png");
		PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class, view).setup().get();
		final Gallery strip = (Gallery) gallery.findViewById(R.id.photo_gallery);
		waitFor(() -> strip.getAdapter() != null && strip.getSelectedItemPosition() == 1);
		assertEquals(2, strip.getAdapter().getCount());
		assertFalse(gallery.isFinishing());
	}

	/** Position of the row whose text view textId shows name, or -1. */
	private static int row(ListView list, int textId, String name) {
		// Guards against a null adapter; each row view is built anew instead of read from the
		// screen.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// The row's textId view is cast to TextView, so textId must name a TextView in every
			// row.
			if (name.contentEquals(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText())) return i;
		}
		return -1;
	}

	private static String title(ListView list, int row) {
		// Assumes the adapter is set and the row is in range; callers wait for a count of at least
		// two first.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.media_title)).getText().toString();
	}

	/** A small real JPEG, so the viewers can decode what they fetch or read. */
	private static byte[] picture() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Encodes a black 40 by 30 RGB image as JPEG into memory.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}
}
