/*
 * Builds the request URLs for authentication as plain strings: an auth-token request, a client
 * authentication request carrying user credentials and an MD5 checksum, an access-token grant
 * using a one-time password, and an exchange of an authorization code for a token. Each method
 * appends query parameters to one of three base URLs that already end in '?', so the first
 * parameter needs no separator and later ones start with '&'. Only uid and password are
 * URL-encoded; other values go in as given.
 */
package com.galvonex.tl334.cloudbox.utility;

public class AuthUtility {
    public static String getAuthTokenUrl() {
        StringBuilder uri = new StringBuilder();
        uri.append(AUTH_CHT_MEMBER_TOKEN_URL);
        uri.append("method=");
        uri.append("invoke_auth");

        return uri.toString();
    }

    public static String getClientAuthenticationUrl(String authToken, String uid, String UserPasswd) {
        StringBuilder uri = new StringBuilder();
        // MD5 checksum over site id, token, credentials and request type
        String original = "YOUR_SITE_ID" + authToken + uid + UserPasswd + "jsonclientauth";
        // The checksum is taken over the raw uid and password before URL encoding, with getBytes
        // using the platform default charset; if DigestUtility.MD5 returns null, the text null is
        // appended as chsm.
        String chsm = DigestUtility.MD5(original.getBytes());

        uri.append(AUTH_CLIENT_AUTHENTICATION_URL);
        uri.append("siteid=");
        uri.append("YOUR_SITE_ID");
        uri.append("&authtoken=");
        uri.append(authToken);
        uri.append("&uid=");
        uri.append(APUtility.toUrlEncode(uid));
        uri.append("&pw=");
        uri.append(APUtility.toUrlEncode(UserPasswd));
        uri.append("&type=");
        uri.append("json");
        uri.append("&chsm=");
        uri.append(chsm);

        return uri.toString();
    }

    /**
     * otpwString is appended without encoding.
     */
    public static String getAccessTokenUrl(String otpwString) {
        StringBuilder uri = new StringBuilder();

        uri.append(AUTH_CHT_MEMBER_TOKEN_URL);
        uri.append("method=");
        uri.append("grant_auth");
        uri.append("&otpw=");
        uri.append(otpwString);
        uri.append("&client_id=");
        uri.append(KeyUtility.getDeveloperApiKey());

        return uri.toString();
    }

    public static String getAuthRequestAccessTokenFromCodeUrl(String authorizationCode) {
        StringBuilder uri = new StringBuilder();

        uri.append(AUTH_REQUEST_ACCESS_TOKEN_FROM_CODE_URL);
        uri.append("grant_type=");
        uri.append("authorization_code");
        uri.append("&");
        uri.append("client_id=");
        uri.append(KeyUtility.getDeveloperApiKey());
        uri.append("&");
        uri.append("client_secret=");
        uri.append(KeyUtility.getDeveloperSecretKey());
        uri.append("&");
        uri.append("code=");
        uri.append(authorizationCode);

        // Logs only the base URL, not the built query holding the secret and code.
        APLog.e("token-refresh", AUTH_REQUEST_ACCESS_TOKEN_FROM_CODE_URL);

        return uri.toString();
    }

    // Authentication URIs
    private final static String AUTH_CHT_MEMBER_TOKEN_URL = "https://my.jalvemex.net/service/account/CHTMbrToken.php?";
    private final static String AUTH_CLIENT_AUTHENTICATION_URL = "https://member.hinet.net/HiReg/ClientAuthentication?";
    private final static String AUTH_REQUEST_ACCESS_TOKEN_FROM_CODE_URL = "https://my.jalvemex.net/service/account/token.php?";
}
