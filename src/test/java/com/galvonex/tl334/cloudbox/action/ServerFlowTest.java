/*
 * Holds the shared test account and the static helpers other tests import, plus tests of login and
 * resumed download. await and waitFor both poll every 50 ms up to 600 times, about 30 s, and then
 * assert, so a stuck thread fails the test instead of hanging it. waitFor also advances the main
 * looper on each poll so callbacks posted by background threads run. login starts the app's
 * authentication thread and awaits its result; the other helpers and tests depend on it.
 */
package com.galvonex.tl334.cloudbox.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import cloudstub.CloudServer;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The app's own threads against the replacement server of stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class ServerFlowTest {

	public static final String ACCOUNT = "demo@cloudbox.test";
	public static final String PASSWORD = "secret123";

	private CloudServer server;
	private Context context;

	@Before
	public void setUp() {
		server = CloudServer.start();
		context = RuntimeEnvironment.getApplication();
	}

	/** Waits for a thread of the app to reach FINISHED and returns its result. */
	public static SyncCloudState.Result await(SyncCloudState state) throws InterruptedException {
		for (int i = 0; i < 600 && state.getState() != SyncCloudState.State.FINISHED; i++) {
			Thread.sleep(50);
		}
		// The assertion turns a timeout into a failure instead of returning the result of a thread
		// that has not finished.
		assertEquals(SyncCloudState.State.FINISHED, state.getState());
		return state.getResult();
	}

	/** Lets time pass on the main looper until the condition holds (at most 30 s), and asserts it. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			// Idling advances the main looper by 50 ms so posted work and delayed messages run.
			// The real sleep then gives the app's background threads time to move on.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		// One last idle runs anything posted since the final poll before the condition is
		// asserted.
		ShadowLooper.idleMainLooper();
		assertTrue(done.getAsBoolean());
	}

	public static SyncCloudState.Result login(Context context, String account, String password) throws Exception {
		SyncCloudState state = new SyncCloudState();
		new AuthenticationThread(context, state, 0, account, password).start();
		return await(state);
	}

	/**
	 * Wraps the values in a new ArrayList, the parameter form the app's threads take.
	 */
	private static ArrayList<String> params(String... values) {
		return new ArrayList<String>(Arrays.asList(values));
	}

	@Test
	public void wrongPasswordFailsTheLogin() throws Exception {
		assertNotEquals(SyncCloudState.Result.SUCCESS_LOGIN, login(context, ACCOUNT, "wrong"));
		// A failed login must leave no OAuth code stored.
		assertEquals(null, APUtility.getPreferenceOAuthCode(context));
	}

	@Test
	public void interruptedDownloadResumesFromItsOffset() throws Exception {
		assertEquals(SyncCloudState.Result.SUCCESS_LOGIN, login(context, ACCOUNT, PASSWORD));
		byte[] data = new byte[100000];
		// The (i * 7) byte pattern lets the final comparison catch a resume from the wrong offset.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
		String root = server.rootKey(ACCOUNT);
		String key = server.addFile(ACCOUNT, root, "big.bin", data);
		File partial = new File(APUtility.getPreferenceDownloadFolder(context) + "/big.bin");
		partial.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(partial)) {
			// The partial file holds exactly the first 40000 bytes, as a download stopped part way
			// would leave it.
			out.write(data, 0, 40000);
		}
		SyncCloudState state = new SyncCloudState();
		new DownloadPartialCloudThread(context, state, 3, params(root, key, "", "big.bin",
				String.valueOf(data.length), "40000", "1", "0")).start();
		assertEquals(SyncCloudState.Result.SUCCESS_NO_VIEW, await(state));
		// The whole file must equal the source, so the resumed part was appended at offset 40000
		// and did not replace the start.
		assertArrayEquals(data, java.nio.file.Files.readAllBytes(partial.toPath()));
	}
}
