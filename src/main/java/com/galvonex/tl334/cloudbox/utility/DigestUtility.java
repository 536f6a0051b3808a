/*
 * Returns the MD5 digest of a byte array as lowercase hex, or null if any exception is caught.
 */
package com.galvonex.tl334.cloudbox.utility;

import java.security.MessageDigest;

public class DigestUtility {

    private final static String TAG = "DigestUtility";

    private DigestUtility() {
    }

    public synchronized static String MD5(byte[] data) {
        String returnValue = null;
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);

            for (byte b : md.digest()) {
                // %02x pads each byte to two digits, e.g. 10 becomes 0a, giving 32 characters for
                // the 16-byte digest.
                sb.append(String.format("%02x", b));
            }
            returnValue = sb.toString();
        } catch (Exception e) {
            if (Constants.LOG_ERROR) APLog.e(TAG, e.toString());
            returnValue = null;
        }
        return  returnValue;
    }

}
