package com.galvonex.tl334.cloudbox;

import static com.galvonex.tl334.cloudbox.action.ServerFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import cloudstub.CloudServer;
import com.galvonex.tl334.cloudbox.action.ServerFlowTest;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Start, sign-in and the main screen's cloud folder list, driven as a user would.
 * {@link #start()} is also the README's start command: it prints the rows the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginHubTest {

	private CloudServer server;

	@Before
	public void setUp() {
		server = CloudServer.start();
	}

	/** Launches the activity an intent names, as the device would. */
	private static <T extends Activity> T launch(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}


	private static LoginActivity openLoginScreen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity hub = launch(shadowOf(main).getNextStartedActivity());
		assertTrue(hub.isFinishing());
		Intent login = shadowOf(hub).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		return launch(login);
	}

	/** Types the account and password into the login screen and presses the login button. */
	private static void typeAndSignIn(LoginActivity login, String account, String password) {
		((EditText) login.findViewById(R.id.login_body_account)).setText(account);
		((EditText) login.findViewById(R.id.login_body_password)).setText(password);
		login.findViewById(R.id.login_body_enter).performClick();
	}

	/** Signs in through the login screen and returns the main screen it opens. */
	private static MainListActivity openHubAfterSignIn(String account, String password) throws Exception {
		LoginActivity login = openLoginScreen();
		typeAndSignIn(login, account, password);
		waitFor(login::isFinishing);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainListActivity.class.getName(), next.getComponent().getClassName());
		return launch(next);
	}

	/** Signs in through the login screen and returns the main screen it opens, its list loaded. */
	private static MainListActivity signIn(String account, String password) throws Exception {
		MainListActivity hub = openHubAfterSignIn(account, password);
		waitFor(() -> rows(hub).size() > 0);
		return hub;
	}

	/** The rows the main screen's list shows: "name  summary". */
	private static List<String> rows(Activity hub) {
		ListView list = (ListView) hub.findViewById(R.id.cloud_listview);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.list_item_name)).getText() + "  "
					+ ((TextView) row.findViewById(R.id.list_item_size_mtime)).getText());
		}
		return rows;
	}

	private static boolean shows(Activity hub, String name) {
		for (String row : rows(hub)) {
			if (row.startsWith(name + "  ")) return true;
		}
		return false;
	}

	@Test
	public void emptyPasswordShowsTheEmptyFieldDialog() throws Exception {
		LoginActivity login = openLoginScreen();
		typeAndSignIn(login, ServerFlowTest.ACCOUNT, "");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(login.getString(R.string.alert_msg_failure_account_password_empty),
				shadowOf(dialog).getMessage().toString());
	}

	/** Puts a file into a folder of the account (by path, "" = root), making the folder if it is missing. */
	private String put(String folder, String name) throws Exception {
		String parent = server.keyOf(ServerFlowTest.ACCOUNT, folder);
		if (parent == null) {
			parent = server.addFolder(ServerFlowTest.ACCOUNT, server.rootKey(ServerFlowTest.ACCOUNT), folder.substring(1));
		}
		return server.addFile(ServerFlowTest.ACCOUNT, parent, name, ("Contents of " + name).getBytes("UTF-8"));
	}

	/** The README's start command: signs in through the login screen and prints the main screen's rows. */
	@Test
	public void start() throws Exception {
		put("/Documents", "notes.txt");
		put("", "readme.txt");
		MainListActivity hub = signIn(ServerFlowTest.ACCOUNT, ServerFlowTest.PASSWORD);
		assertTrue(shows(hub, "Documents"));
		assertTrue(shows(hub, "readme.txt"));
		System.out.println("Main screen of " + ServerFlowTest.ACCOUNT + ": " + hub.getSupportActionBar().getTitle());
		for (String row : rows(hub)) {
			System.out.println("  " + row);
		}
	}

	@Test
	public void folderTapListsItsContentAndBackReturnsToTheParent() throws Exception {
		put("/Trip", "beach.txt");
		MainListActivity hub = signIn(ServerFlowTest.ACCOUNT, ServerFlowTest.PASSWORD);
		int row = 0;
		while (!rows(hub).get(row).startsWith("Trip  ")) row++;
		shadowOf((ListView) hub.findViewById(R.id.cloud_listview)).performItemClick(row);
		waitFor(() -> shows(hub, "beach.txt"));
		assertTrue(shows(hub, hub.getString(R.string.path_upper)));
		hub.onBackPressed();
		waitFor(() -> shows(hub, "Trip") && !shows(hub, "beach.txt"));
		assertFalse(hub.isFinishing());
	}

	/** An account without the cloud's level gets the activation dialog in place of its list. */
	@Test
	public void accountWithoutLevelGetsTheActivationDialogAndNoList() throws Exception {
		String account = "nolevel@cloudbox.test";
		if (server.keyOf(account, "/plan.txt") == null) {
			server.addFile(account, server.rootKey(account), "plan.txt", "plan".getBytes("UTF-8"));
		}
		MainListActivity hub = openHubAfterSignIn(account, "secret789");
		String noLevel = hub.getString(R.string.alert_msg_failure_no_permission_level);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& noLevel.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(rows(hub).isEmpty());
		assertNull(APUtility.getPreferenceOAuthCode(hub));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent browser = shadowOf(hub).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Constants.ACTIVATE_WEB_SITE_URL, browser.getDataString());
		assertTrue(hub.isFinishing());
	}

	/** A stored login whose access token has expired: the launch refreshes it and goes straight to the list. */
	@Test
	public void launchWithAnExpiredTokenRefreshesItAndShowsTheList() throws Exception {
		put("", "first.txt");
		MainListActivity first = signIn(ServerFlowTest.ACCOUNT, ServerFlowTest.PASSWORD);
		String token = APUtility.getPreferenceOAuthAccessToken(first);
		APUtility.setPreferenceOAuthExpired(first);
		put("", "second.txt");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainListActivity hub = launch(shadowOf(main).getNextStartedActivity());
		// the cached list comes first; the user's refresh brings the server's list
		waitFor(() -> shows(hub, "first.txt"));
		hub.findViewById(R.id.button_refresh).performClick();
		waitFor(() -> shows(hub, "second.txt"));
		assertNotEquals(token, APUtility.getPreferenceOAuthAccessToken(hub));
	}

	@Test
	public void registerButtonOpensTheRegistrationPage() throws Exception {
		LoginActivity login = openLoginScreen();
		login.findViewById(R.id.login_body_register).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent web = shadowOf(login.getApplication()).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getBooleanExtra("skip_legal", false));
		assertFalse(launch(web).isFinishing());
	}
}
