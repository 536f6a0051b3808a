/*
 * Returns the developer API key and secret key from the application Constants class, used by
 * AuthUtility's URL builders.
 */
package com.galvonex.tl334.cloudbox.utility;

public class KeyUtility {
    public static String getDeveloperApiKey() {
        return com.galvonex.tl334.cloudbox.Constants.JALVEMEX_API_KEY;
    }

    public static String getDeveloperSecretKey() {
        return com.galvonex.tl334.cloudbox.Constants.JALVEMEX_SECRET_KEY;
    }
}
