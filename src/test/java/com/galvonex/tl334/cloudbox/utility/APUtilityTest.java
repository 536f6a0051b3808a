package com.galvonex.tl334.cloudbox.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The login state as the worker threads store it and test it (expiry < System.currentTimeMillis()). */
@RunWith(RobolectricTestRunner.class)
public class APUtilityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void storedLoginIsReadBackAndValidForExpiresIn() {
		long before = System.currentTimeMillis();
		// as the threads pass it: expires_in "3600" x 1000
		APUtility.setOAuthPreferences(context, "code1", "refresh1", "access1", 3600 * 1000L);
		APUtility.setUniqIdPreferences(context, "uniq1");

		assertEquals("code1", APUtility.getPreferenceOAuthCode(context));
		assertEquals("access1", APUtility.getPreferenceOAuthAccessToken(context));
		assertEquals("uniq1", APUtility.getPreferenceUniqueId(context));
		long expiry = APUtility.getPreferenceOAuthExpireIn(context);
		assertTrue(expiry >= before + 3600 * 1000L && expiry <= System.currentTimeMillis() + 3600 * 1000L);
	}

	@Test
	public void expiredTokenKeepsTheCodeAndAWrittenBackExpiryStaysAsItIs() {
		APUtility.setOAuthPreferences(context, "code1", "refresh1", "access1", 3600 * 1000L);
		APUtility.setPreferenceOAuthExpired(context);
		assertTrue(APUtility.getPreferenceOAuthExpireIn(context) < System.currentTimeMillis());
		assertEquals("code1", APUtility.getPreferenceOAuthCode(context));

		// a refresh whose expires_in does not parse writes the stored, elapsed clock time back
		long old = System.currentTimeMillis() - 1000;
		APUtility.setOAuthPreferences(context, "code1", "refresh2", "access2", old);
		assertEquals(old, APUtility.getPreferenceOAuthExpireIn(context));
	}

	@Test
	public void logoutClearsTheLogin() {
		APUtility.setOAuthPreferences(context, "code1", "refresh1", "access1", 3600 * 1000L);
		APUtility.setUniqIdPreferences(context, "uniq1");

		APUtility.setOAuthPreferences(context, null, null, null, 0);
		APUtility.setUniqIdPreferences(context, null);

		assertNull(APUtility.getPreferenceOAuthCode(context));
		assertNull(APUtility.getPreferenceOAuthAccessToken(context));
		assertNull(APUtility.getPreferenceUniqueId(context));
		assertTrue(APUtility.getPreferenceOAuthExpireIn(context) < System.currentTimeMillis());
	}
}
