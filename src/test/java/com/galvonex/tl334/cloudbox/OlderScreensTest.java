/*
 * Robolectric tests that open the cloud and share list screens directly and check that their lists
 * show the folder and file seeded at the account's root. setUp starts a CloudServer, keeps the
 * account's root key and signs in. shownRows polls each screen's list until all the wanted names
 * appear.
 */
package com.galvonex.tl334.cloudbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import cloudstub.CloudServer;
import com.galvonex.tl334.cloudbox.action.ServerFlowTest;
import com.galvonex.tl334.cloudbox.action.SyncCloudState;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The older stand-alone list screens, opened as a user would, against the server of stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

	private CloudServer server;
	private String root;

	@Before
	public void setUp() throws Exception {
		server = CloudServer.start();
		// Kept so each test can add folders and files straight under the root.
		root = server.rootKey(ServerFlowTest.ACCOUNT);
		assertEquals(SyncCloudState.Result.SUCCESS_LOGIN,
				ServerFlowTest.login(RuntimeEnvironment.getApplication(), ServerFlowTest.ACCOUNT, ServerFlowTest.PASSWORD));
	}

	/** Opens the screen and returns the names its list shows once they hold all the wanted ones. */
	private static List<String> shownRows(Class<? extends Activity> screen, String... wanted) throws InterruptedException {
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.cloud_listview);
		List<String> names = new ArrayList<String>();
		// Up to 400 rounds of 50 ms, about 20 seconds; if time runs out the names last seen are
		// returned, and the assertion message prints them.
		for (int i = 0; i < 400 && !names.containsAll(Arrays.asList(wanted)); i++) {
			Thread.sleep(50);
			// Lets posted main-thread work, such as the list being filled, run before the adapter
			// is read.
			ShadowLooper.idleMainLooper();
			ListAdapter adapter = list.getAdapter();
			// Cleared each round so only the latest adapter contents are compared.
			names.clear();
			for (int j = 0; adapter != null && j < adapter.getCount(); j++) {
				names.add(((TextView) adapter.getView(j, null, list).findViewById(R.id.list_item_name)).getText().toString());
			}
		}
		return names;
	}

	@Test
	public void cloudListShowsTheRootRows() throws Exception {
		server.addFolder(ServerFlowTest.ACCOUNT, root, "Albums");
		server.addFile(ServerFlowTest.ACCOUNT, root, "notes.txt", new byte[] {1, 2, 3});
		List<String> names = shownRows(CloudListActivity.class, "Albums", "notes.txt");
		assertTrue(names.toString(), names.containsAll(Arrays.asList("Albums", "notes.txt")));
	}

	@Test
	public void shareListShowsTheRootRows() throws Exception {
		server.addFolder(ServerFlowTest.ACCOUNT, root, "Reports");
		server.addFile(ServerFlowTest.ACCOUNT, root, "plan.txt", new byte[] {4, 5});
		List<String> names = shownRows(ShareListActivity.class, "Reports", "plan.txt");
		assertTrue(names.toString(), names.containsAll(Arrays.asList("Reports", "plan.txt")));
	}
}
