/*
 * Uploads one local file to cloud storage in the background and reports the outcome through a
 * progress notification. onPreExecute counts the upload and opens the notification. doInBackground
 * checks input, network and roaming settings, refreshes the OAuth access token when it has
 * expired, checks the file against quota and size limits, asks the service for an upload URL with
 * one-time credentials, then posts a multipart form with OkHttp. It returns one of the message
 * codes, which onPostExecute maps to a failure or success notification, and after success it
 * starts PreloadListService with the file and parent keys.
 */
package com.galvonex.tl334.cloudbox.action;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.galvonex.tl334.cloudbox.Constants;
import com.galvonex.tl334.cloudbox.NotificationHelper;
import com.galvonex.tl334.cloudbox.R;
import com.galvonex.tl334.cloudbox.data.AccessCodeInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetQuotaInfo;
import com.galvonex.tl334.cloudbox.data.WebHdPutFileInfo;
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.galvonex.tl334.cloudbox.utility.KeyUtility;
import com.galvonex.tl334.cloudbox.utility.PlatformUtility;
import com.lidroid.xutils.http.RequestParams;

import ipworks.WebuploadConnectedEvent;
import ipworks.WebuploadConnectionStatusEvent;
import ipworks.WebuploadDisconnectedEvent;
import ipworks.WebuploadEndTransferEvent;
import ipworks.WebuploadErrorEvent;
import ipworks.WebuploadEventListener;
import ipworks.WebuploadHeaderEvent;
import ipworks.WebuploadRedirectEvent;
import ipworks.WebuploadSetCookieEvent;
import ipworks.WebuploadStartTransferEvent;
import ipworks.WebuploadStatusEvent;
import ipworks.WebuploadTransferEvent;
import ipworks.WebuploadUploadProgressEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Upload to Cloud AsyncTask.
 */
public class UploadCloudAsyncTask extends AsyncTask<Integer, Integer, Integer> implements WebuploadEventListener {
    private static final String TAG = "UploadCloudAsyncTask";

    // Error message
    private static final int ERROR_NETWORK_MSG = 0;
    private static final int ERROR_ROMAING_MSG = 1;
    private static final int ERROR_OAUTH_MSG = 2;
    private static final int ERROR_FILE_TOO_LARGE_MSG = 3;
    private static final int ERROR_FILE_UNKNOWN_MSG = 4;
    /**
     * doInBackground returns exactly one of these codes, and each has its own case in
     * onPostExecute, so the values must stay distinct.
     */
    private static final int FINISHED_MSG = 5;

    /**
     * Static, so it is shared by every instance: onPreExecute adds one, onPostExecute subtracts
     * one, and the count is passed along with each progress update.
     */
    public static int mUploadRemainCount;
    private final OkHttpClient client = new OkHttpClient();
    private Context mContext;
    private String mParentKey;
    private String mFileKey;
    private String mFilePath;
    private boolean mSlienceMode;
    private NotificationHelper mNotificationHelper;
    /**
     * Every instance passes this same id to initialNotifyProgress.
     */
    private static final int CB_NOTIFY_ID = 1912223370;

    /**
     * slience is passed inverted as the last argument of every completeNotifyProgress call in
     * onPostExecute.
     */
    public UploadCloudAsyncTask(Context context, String parent_key, String file_key, String file_path, boolean slience) {
        mContext = context;
        mParentKey = parent_key;
        mFileKey = file_key;
        mFilePath = file_path;
        mSlienceMode = slience;
        mNotificationHelper = new NotificationHelper(context);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the count is raised before any work
        // starts.
        mUploadRemainCount++;
        
        // Shows notification
        mNotificationHelper.initialNotifyProgress(CB_NOTIFY_ID, mFilePath);
    }

    @Override
    protected Integer doInBackground(Integer... values) {
        // A missing key or path ends the task with no network calls and returns the same code as a
        // completed upload.
        if (mFileKey == null || mFilePath == null) {
            return FINISHED_MSG;
        }

        if (!PlatformUtility.isNetworkAvailable(mContext)) {
            return ERROR_NETWORK_MSG;
        }

        final boolean settingRoaming = APUtility.isRoamingUpdate(mContext);
        final boolean systemRoaming = PlatformUtility.isNetworkRoaming(mContext);

        // Only the combination of system roaming and a disallowing setting blocks the upload; when
        // the device is not roaming, the setting is ignored.
        if (systemRoaming && !settingRoaming) {
            return ERROR_ROMAING_MSG;
        }

        String code = APUtility.getPreferenceOAuthCode(mContext);
        File file = new File(mFilePath);

        // Without a stored OAuth code no token can be refreshed, so the task stops before any
        // network call.
        if (code == null) {
            return ERROR_OAUTH_MSG;
        }

        long expires_in = APUtility.getPreferenceOAuthExpireIn(mContext);
        String access_token = APUtility.getPreferenceOAuthAccessToken(mContext);

        // Get access tokens when expired
        if (expires_in < System.currentTimeMillis()) {
            // When the stored expiry is smaller than the current time in milliseconds, a new token
            // set is fetched with the stored code.
            AccessCodeInfo acInfo = AuthenticationUtility.getAccessCode(code);

            // A failed token request stops the task with nothing written to the preferences.
            if (acInfo == null) {
                return ERROR_FILE_UNKNOWN_MSG;
            }

            access_token = acInfo.getAccessToken();
            String refresh_token = acInfo.getRefreshToken();

            try {
                // For example, "3600" becomes 3600000; a non-numeric value leaves the stored
                // expiry in place.
                expires_in = Long.valueOf(acInfo.getExpireIn()) * 1000L;
            } catch (NumberFormatException nfe) {
                // Keeps the stored expiry value
            }

            // The refreshed tokens are saved before the quota call, so later tasks reuse them even
            // if this upload then fails.
            APUtility.setOAuthPreferences(mContext, code, refresh_token, access_token, expires_in);
        }

        // Network error or status reply failure
        WebHdGetQuotaInfo hdGetQuotaInfo = SyncCloudUtility.getCloudQuota(access_token);
        
        // A null reply and a reply whose result is false both end as the unknown-failure code.
        if (hdGetQuotaInfo == null) {
            return ERROR_FILE_UNKNOWN_MSG;
        }

        if (hdGetQuotaInfo != null && !hdGetQuotaInfo.getResult()) {
            return ERROR_FILE_UNKNOWN_MSG;
        }

        // getMaxFs is read as megabytes, e.g. 100 gives 104857600 bytes; off Wi-Fi this limit is
        // replaced by Constants.MOBILE_NETWORK_UPLOAD_LIMIT megabytes.
        long maxFs = hdGetQuotaInfo.getMaxFs() * 1024L * 1024L;
        long remainingBytes = 0;

        if (!PlatformUtility.isWifiConnected(mContext)) {
            maxFs = Constants.MOBILE_NETWORK_UPLOAD_LIMIT * 1024 * 1024;
        }

        // Total and used are parsed as megabyte floats, e.g. total "2048" and used "1024.5" give
        // 1023.5 MB, which is 1073217536 bytes.
        try {
            remainingBytes = (long) ((Float.parseFloat(hdGetQuotaInfo.getTotal()) - Float.parseFloat(hdGetQuotaInfo
                    .getUsed())) * 1024.0 * 1024.0);
        } catch (NumberFormatException nfe) {
            // On a parse failure remainingBytes stays 0, so the size check below rejects every
            // non-empty file.
            if (Constants.LOG_ERROR)
                APLog.e(TAG, nfe.toString());
        }
    
        // When the file is missing or larger than the upload limit or the
        // available space of the cloud, report it as too large.
        if (!file.exists() || file.length() > maxFs || file.length() > remainingBytes) {
            // Reached when the file is absent or its length is over the upload limit or the
            // remaining space.
            return ERROR_FILE_TOO_LARGE_MSG;
        }

        // Get the upload address
        ArrayList<String> param = new ArrayList<String>();
        // preparePutFile receives the file key first and the local path second.
        param.add(mFileKey);
        param.add(mFilePath);
       
        WebHdPutFileInfo hdPutFileInfo = SyncCloudUtility.preparePutFile(access_token, param);
        
        // As with the quota reply, null and a false result are handled alike.
        if (hdPutFileInfo == null) {
            return ERROR_FILE_UNKNOWN_MSG;
        }

        if (hdPutFileInfo != null && !hdPutFileInfo.getResult()) {
            return ERROR_FILE_UNKNOWN_MSG;
        }

        // Build parameters
        RequestParams putParams = new RequestParams();
        File mFile = new File(mFilePath);
        putParams.addBodyParameter("upload_file", mFile);
        putParams.addQueryStringParameter("auth_key", hdPutFileInfo.getAuthKey());
        putParams.addQueryStringParameter("checksum", hdPutFileInfo.getChecksum());
        putParams.addQueryStringParameter("api_key", KeyUtility.getDeveloperApiKey());
        putParams.addQueryStringParameter("api_otp", hdPutFileInfo.getOtp());
        putParams.addQueryStringParameter("filename", file.getName());
     
        // Show URL in log
        Log.e("uploading-file", hdPutFileInfo.getUrl());

        // Add Parameters
        List<NameValuePair> putFileValuePairs = new ArrayList<NameValuePair>();
        putFileValuePairs.add(new BasicNameValuePair("auth_key", hdPutFileInfo.getAuthKey()));
        putFileValuePairs.add(new BasicNameValuePair("checksum", hdPutFileInfo.getChecksum()));
        putFileValuePairs.add(new BasicNameValuePair("api_key", KeyUtility.getDeveloperApiKey()));
        putFileValuePairs.add(new BasicNameValuePair("api_otp", hdPutFileInfo.getOtp()));
        putFileValuePairs.add(new BasicNameValuePair("filename", file.getName()));

        // Generate query strings
        StringBuilder sbURL = new StringBuilder("?");

        if (null != putFileValuePairs) {
            for (NameValuePair n : putFileValuePairs) {
                // Produces a string such as
                // "?auth_key=A&checksum=C&api_key=K&api_otp=O&filename=F&", ending with an
                // ampersand.
                sbURL.append(n.getName()).append("=").append(n.getValue()).append("&");
            }
        }
        
        // Begin uploading
        
        MediaType.parse("multipart/form-data; charset=utf-8");
        // Four text fields plus a file part named upload_file; the file name is carried in that
        // part's Content-Disposition, and the part is typed image/jpg for any file.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("auth_key", hdPutFileInfo.getAuthKey())
                .addFormDataPart("checksum", hdPutFileInfo.getChecksum())
                .addFormDataPart("api_key", KeyUtility.getDeveloperApiKey())
                .addFormDataPart("api_otp", hdPutFileInfo.getOtp())
                .addFormDataPart("upload_file", file.getName(),
                        RequestBody.create(MediaType.parse("image/jpg"), mFile))
                .build();

        // Posts to the URL from preparePutFile; it must parse as http or https, because
        // Request.Builder.url throws IllegalArgumentException otherwise.
        Request request = new Request.Builder()
                .url(hdPutFileInfo.getUrl())
                .post(requestBody).build();

        //connection
        try {
            // Only a successful reply goes on to FINISHED_MSG. An error status or an
            // IOException maps to the unknown-failure result.
            Response reply = client.newCall(request).execute();
            Log.e("uploading-file", "reply: " + reply);
            // isSuccessful covers status codes 200 to 299; the reply is closed right after to
            // release the connection, and its body is never read.
            boolean uploaded = reply.isSuccessful();
            reply.close();
            if (!uploaded) {
                return ERROR_FILE_UNKNOWN_MSG;
            }

        } catch (IOException e) {
            Log.e("uploading file error",e.getMessage());
            // A connection failure, timeout or read error ends as the unknown-failure code.
            return ERROR_FILE_UNKNOWN_MSG;
        }

        return FINISHED_MSG;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Runs on the UI thread with the percentage published by uploadProgress and the current
        // count of uploads in flight.
        mNotificationHelper.updateNotifyProgress(progress[0], mUploadRemainCount);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Runs on the UI thread, which pairs this decrement with the increment in onPreExecute.
        mUploadRemainCount--;
        // Each failure case passes false as the success flag together with its own message string.
        switch (result) {
            case ERROR_NETWORK_MSG:
                mNotificationHelper.completeNotifyProgress(false,
                        mContext.getResources().getString(R.string.alert_msg_failure_network_unavaible), mSlienceMode ? false : true);
                break;
            case ERROR_ROMAING_MSG:
                mNotificationHelper.completeNotifyProgress(false,
                        mContext.getResources().getString(R.string.alert_msg_failure_roaming), mSlienceMode ? false : true);
                break;
            case ERROR_OAUTH_MSG:
                mNotificationHelper.completeNotifyProgress(false,
                        mContext.getResources().getString(R.string.notify_failure_oauth), mSlienceMode ? false : true);
                break;
            case ERROR_FILE_TOO_LARGE_MSG:
                mNotificationHelper.completeNotifyProgress(false,
                        mContext.getResources().getString(R.string.notify_failure_file_too_large), mSlienceMode ? false
                                : true);
                break;
            case ERROR_FILE_UNKNOWN_MSG:
                mNotificationHelper.completeNotifyProgress(false,
                        mContext.getResources().getString(R.string.notify_failure_file_unknown), mSlienceMode ? false
                                : true);
                break;
            case FINISHED_MSG:
                mNotificationHelper.completeNotifyProgress(true,
                        mContext.getResources().getString(R.string.notify_upload_success), !mSlienceMode ? true : false);
                // Failing to start the service is only logged, and only when Constants.LOG_ERROR
                // is set; the success notification has already been shown.
                try {
                    Intent serviceIntent = new Intent(mContext, PreloadListService.class);
                    serviceIntent.putExtra("key", mFileKey);
                    serviceIntent.putExtra("parent", mParentKey);
                    mContext.startService(serviceIntent);
                } catch (Exception e) {
                    if (Constants.LOG_ERROR) {
                        APLog.e(TAG, e.toString());
                    }
                }
                break;
        }
    }

    /**
     * Publishes the upload progress to the notification.
     * 
     * @param event
     *            carries percentDone, the percentage of the upload completed
     */
    @Override
    public void uploadProgress(WebuploadUploadProgressEvent event) {
        // publishProgress hands the percentage to onProgressUpdate on the UI thread, whatever
        // thread raises the event.
        publishProgress(event.percentDone);
    }

    /**
     * The remaining callbacks must exist to satisfy WebuploadEventListener and do nothing.
     */
    @Override
    public void connected(WebuploadConnectedEvent event) {
    }

    @Override
    public void connectionStatus(WebuploadConnectionStatusEvent event) {
    }

    @Override
    public void disconnected(WebuploadDisconnectedEvent event) {
    }

    @Override
    public void endTransfer(WebuploadEndTransferEvent event) {
    }

    @Override
    public void error(WebuploadErrorEvent event) {
    }

    @Override
    public void header(WebuploadHeaderEvent event) {
    }

    @Override
    public void redirect(WebuploadRedirectEvent event) {
    }

    @Override
    public void setCookie(WebuploadSetCookieEvent event) {
    }

    @Override
    public void startTransfer(WebuploadStartTransferEvent event) {
    }

    @Override
    public void status(WebuploadStatusEvent event) {
    }

    @Override
    public void transfer(WebuploadTransferEvent event) {
    }
}
