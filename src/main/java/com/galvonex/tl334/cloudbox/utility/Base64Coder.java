package com.galvonex.tl334.cloudbox.utility;

import android.util.Base64;

/**
 * Base64 text of bytes, without line breaks.
 */
public class Base64Coder {

	public static char[] encode(byte[] in) {
		return Base64.encodeToString(in, Base64.NO_WRAP).toCharArray();
	}

	public static byte[] decode(String s) {
		return Base64.decode(s, Base64.DEFAULT);
	}
}
