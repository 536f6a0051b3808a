/*
 * Holds shared configuration for the utility package: log-level flags copied from the
 * application's own Constants class, a connection timeout, and the string keys under which running
 * information such as OAuth tokens, login details and quota is stored.
 */
package com.galvonex.tl334.cloudbox.utility;

public class Constants {

    /**
     * Mirrors the app-level flags so utility classes such as DigestUtility can test
     * Constants.LOG_ERROR through this package's own class.
     */
    public static final boolean LOG_VERBOSE = com.galvonex.tl334.cloudbox.Constants.LOG_VERBOSE;
    public static final boolean LOG_DEBUG = com.galvonex.tl334.cloudbox.Constants.LOG_DEBUG;
    public static final boolean LOG_INFO = com.galvonex.tl334.cloudbox.Constants.LOG_INFO;
    public static final boolean LOG_WARN = com.galvonex.tl334.cloudbox.Constants.LOG_WARN;
    public static final boolean LOG_ERROR = com.galvonex.tl334.cloudbox.Constants.LOG_ERROR;

    public static final int CONNECTION_TIME_OUT = 10000;

    /* Platform Config */
    public static final String PREFERENCE_NAME = "<<running-info>>";
    public static final String PREFERENCE_GALLERY_TAB = "gallery_tab";
    public static final String PREFERENCE_OAUTH_EXPIRE_IN = "oauth_expire_in_key";
    public static final String PREFERENCE_OAUTH_CODE = "oauth_code_key";
    public static final String PREFERENCE_OAUTH_REFRESH_TOKEN = "oauth_refresh_token_key";
    public static final String PREFERENCE_OAUTH_ACCESS_TOKEN = "oauth_access_token_key";
    public static final String PREFERENCE_AUTH_SN = "oauth_sn_key";
    public static final String PREFERENCE_UID = "oauth_uid_key";
    /**
     * Keys for the stored login id and password; changing any key string in this class means
     * values saved under the old string are no longer found.
     */
    public static final String PREFERENCE_LOGIN_USER_ID = "login_user_id_key";
    public static final String PREFERENCE_LOGIN_USER_PASSWD = "login_user_passwd_key";
    public static final String PREFERENCE_LAST_QUOTA = "last_quota_key";
    public static final String PREFERENCE_LAST_NOW_KEY = "last_now_key";
    public static final String PREFERENCE_MEDIA_PLAY_TYPE = "media_play_type";
    public static final String PREFERENCE_MEDIA_PERMISSION = "media_permission";

    /* 設定 雲端發信功能 傳送 mail address */
    public static final String PREFERENCE_POST_MAIL_ADDRESS = "clear_post_mail_address_preference";

    /**
     * Separate key from PREFERENCE_POST_MAIL_ADDRESS, so the two store independent values.
     */
    public static final String PREFERENCE_POST_MAIL_ADDRESS_ABS = "post_mail_address_preference";

    public static final String PREFERENCE_UNIQ_ID = "uniq_id";
}
