/*
 * Loads one list of cloud images (command 11) or media items (command 12) on a background thread
 * and hands the parsed entries to the shared SyncCloudState. run first tries the cloud, refreshing
 * the OAuth token if it has expired, and when parameter 0 is "0" it caches the raw response XML
 * after a good parse. If the network is off, roaming is disallowed, the token exchange fails or
 * the response is missing or rejected, it falls back to that cached XML, but only when parameter 0
 * is "0". The same map-to-object conversion is used for live and cached XML. Each path through run
 * ends by setting a Result and FINISHED.
 */
package com.galvonex.tl334.cloudbox.action;

import android.content.Context;

import com.galvonex.tl334.cloudbox.Constants;
import com.galvonex.tl334.cloudbox.R;
import com.galvonex.tl334.cloudbox.action.SyncCloudState.Result;
import com.galvonex.tl334.cloudbox.data.AccessCodeInfo;
import com.galvonex.tl334.cloudbox.data.Cloud;
import com.galvonex.tl334.cloudbox.data.ImageInfo;
import com.galvonex.tl334.cloudbox.data.MediaInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetImageInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetMediaInfo;
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.galvonex.tl334.cloudbox.utility.PlatformUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryCloudThread extends Thread {
 
    private final static String TAG = GalleryCloudThread.class.getSimpleName();

    private Context mContext;
    private int mCmd;
    private SyncCloudState mState;
    private ArrayList<String> mParameters;
    public GalleryCloudThread(Context context, SyncCloudState state, int cmd,
            ArrayList<String> parameters) {
        this.mContext = context;
        this.mState = state;
        this.mCmd = cmd;
        this.mParameters = parameters;
    }

    @Override
    public void start() {
        // RUNNING is set on the calling thread before super.start(), so the state is already
        // RUNNING when start returns.
        mState.setState(SyncCloudState.State.RUNNING);
        super.start();
    }

    @Override
    public void run() {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "run()");
        // A type that Cloud.checkType rejects fails without trying the cache; an accepted type
        // other than 11 or 12 matches no case in either switch and ends in FAILURE.
        if (!Cloud.checkType(mCmd)) {
            mState.setMessage(mContext.getResources().getString(
                    R.string.alert_msg_failure_unknown_type));
            mState.setResult(Result.FAILURE);
            mState.setState(SyncCloudState.State.FINISHED);
            return;
        }
        // Only when parameter 0 is "0" is the live response cached and the cached one used as a
        // fallback; any other value never touches the cache.
        boolean isFirst = mParameters.get(0).equals("0");
        String mResponseXml = null;
        ArrayList<MediaInfo> mMediaList = null;
        ArrayList<ImageInfo> mImageList = null;
        // On any failure here, fall back to the cached response below
        cloudRequest:
        if (PlatformUtility.isNetworkAvailable(mContext)) {
            boolean mIsSettingRoaming = APUtility.isRoamingUpdate(mContext);
            boolean mIsNetworkRoaming = PlatformUtility.isNetworkRoaming(mContext);
            // Roaming without the roaming-update preference only sets a message and skips the
            // request; if the cache fallback then succeeds, that message is replaced by the item
            // total.
            if (mIsNetworkRoaming && !mIsSettingRoaming) {
                mState.setMessage(mContext.getResources().getString(
                        R.string.alert_msg_failure_roaming));
            } else {
                String oauthcode = APUtility.getPreferenceOAuthCode(mContext);
                // A missing authorization code returns FAILURE_NO_LOGIN directly and, unlike the
                // other failures, never consults the cache.
                if (oauthcode == null) {
                    mState.setResult(Result.FAILURE_NO_LOGIN);
                    mState.setState(SyncCloudState.State.FINISHED);
                    return;
                }// End Of if
                long expireIn = APUtility.getPreferenceOAuthExpireIn(mContext);
                String accessToken = APUtility.getPreferenceOAuthAccessToken(mContext);
                // An expired token is exchanged for a new one and saved; a null exchange result
                // uses break cloudRequest to leave the labeled block and go straight to the cache
                // fallback.
                if (expireIn < System.currentTimeMillis()) {
                    AccessCodeInfo info = AuthenticationUtility.getAccessCode(oauthcode);
                    if (info == null) {
                        break cloudRequest;
                    }// End Of if
                    accessToken = info.getAccessToken();
                    String refreshToken = info.getRefreshToken();
                    try {
                        // The expiry is multiplied by 1000 to get milliseconds, so 3600 becomes
                        // 3,600,000; a non-numeric value leaves the previously stored expiry to be
                        // saved again.
                        expireIn = Long.valueOf(info.getExpireIn()) * 1000;
                    } catch (NumberFormatException e) {
                    }
                    APUtility.setOAuthPreferences(mContext, oauthcode, refreshToken, accessToken,
                            expireIn);
                }
                switch (mCmd) {
                    case 11:
                        // Fetches the image list XML with the parameters as given and parses it; a
                        // null parse result sets no message and falls through to the cache.
                        mResponseXml = SyncCloudUtility.getCloudImageResponse(accessToken,
                                mParameters);
                        WebHdGetImageInfo info = SyncCloudUtility.getDBImageInfo(mResponseXml);
                        if (info == null) {
                        } else {
                            // A rejection from the server sets its message and falls through; if
                            // the cache fallback then fails, that message is reported along with
                            // FAILURE.
                            if (info != null && info.getResult() == false) {
                                mState.setMessage(info.getMessage());
                            } else {
                                mImageList = new ArrayList<ImageInfo>();
                                ArrayList<HashMap<String, String>> imageInfoList = info
                                        .getImageInfoFromList();
                                // Each map becomes an ImageInfo built from THUMB_PIC, TITLE,
                                // PICTURE_URL and FILEKEY; a missing key passes null, because
                                // HashMap.get returns null for it.
                                for (HashMap<String, String> map : imageInfoList) {
                                    String thumb = map.get("THUMB_PIC");
                                    String title = map.get("TITLE");
                                    String picture = map.get("PICTURE_URL");
                                    String filekey = map.get("FILEKEY");
                                    mImageList.add(new ImageInfo(thumb, title, picture, filekey));
                                }// End Of for
                                // The raw XML is written to the cache here only after it has
                                // parsed with a true result.
                                if (isFirst)
                                    CloudDBUtility
                                            .updateImageTempResponse(mContext, mResponseXml);
                                // The message carries the total from the parsed response, not the
                                // size of this list.
                                mState.setMessage(info.getTotal());
                                mState.setImageInfo(mImageList);
                                mState.setResult(Result.SUCCESS_GET_IMAGE);
                                mState.setState(SyncCloudState.State.FINISHED);
                                return;
                            }// End Of if
                        }// End Ofif
                        break;
                    // Media follows the same steps as images, but uses WebHdGetMediaInfo and the
                    // lowercase keys vlog_id, title, description, video_url, pub_time, duration,
                    // thumb and key.
                    case 12:
                        mResponseXml = SyncCloudUtility.getCloudMediaResponse(accessToken,
                                mParameters);
                        WebHdGetMediaInfo info2 = SyncCloudUtility.getDBMediaInfo(mResponseXml);
                        if (info2 == null) {
                        } else {
                            if (info2 != null && info2.getResult() == false) {
                                mState.setMessage(info2.getMessage());
                            } else {
                                mMediaList = new ArrayList<MediaInfo>();
                                ArrayList<HashMap<String, String>> mediaInfoList = info2
                                        .getMediaInfoFromList();
                                for (HashMap<String, String> map : mediaInfoList) {
                                    String vlogid = map.get("vlog_id");
                                    String title = map.get("title");
                                    String description = map.get("description");
                                    String url = map.get("video_url");
                                    String pubtime = map.get("pub_time");
                                    String duration = map.get("duration");
                                    String thumb = map.get("thumb");
                                    String filekey = map.get("key");
                                    mMediaList.add(new MediaInfo(vlogid, title, description, url,
                                            pubtime, duration, thumb, filekey));
                                }// End Of for
                                // As with images, only a successful parse is cached, and only when
                                // parameter 0 is "0".
                                if (isFirst)
                                    CloudDBUtility.updateMediaTempResponse(mContext, mResponseXml);
                                mState.setMessage(info2.getTotal());
                                mState.setMediaInfo(mMediaList);
                                mState.setResult(Result.SUCCESS_GET_MEDIA);
                                mState.setState(SyncCloudState.State.FINISHED);
                                return;
                            }
                        }// End Of if
                        break;
                }// End Of switch
            }// End Of if
        } else {
            // With no network, only the message is set; the cache fallback below may still
            // succeed.
            mState.setMessage(mContext.getResources().getString(
                    R.string.alert_msg_failure_network_unavaible));
        }
        // The fallback rereads the XML held by CloudDBUtility and accepts it only if it parses
        // with a true result; a null or rejected cache leads to FAILURE.
        if (isFirst) {
            switch (mCmd) {
                case 11:
                    String rawImage = CloudDBUtility.getImageTempResponse(mContext);
                    WebHdGetImageInfo info = SyncCloudUtility.getDBImageInfo(rawImage);
                    if (info != null && info.getResult() == true) {
                        mImageList = new ArrayList<ImageInfo>();
                        ArrayList<HashMap<String, String>> imageInfoList = info
                                .getImageInfoFromList();
                        for (HashMap<String, String> map : imageInfoList) {
                            String thumb = map.get("THUMB_PIC");
                            String title = map.get("TITLE");
                            String picture = map.get("PICTURE_URL");
                            String filekey = map.get("FILEKEY");
                            mImageList.add(new ImageInfo(thumb, title, picture, filekey));
                        }// End Of for
                        // On a cache hit the message becomes the cached total, overwriting any
                        // network, roaming or server message set above.
                        mState.setMessage(info.getTotal());
                        mState.setImageInfo(mImageList);
                        mState.setResult(Result.SUCCESS_GET_IMAGE);
                        mState.setState(SyncCloudState.State.FINISHED);
                        return;
                    }
                    break;
                case 12:
                    // The media fallback mirrors the image one, using the media cache and the same
                    // key mapping as the live path.
                    String rawMedia = CloudDBUtility.getMediaTempResponse(mContext);
                    WebHdGetMediaInfo info2 = SyncCloudUtility.getDBMediaInfo(rawMedia);
                    if (info2 != null && info2.getResult() == true) {
                        mMediaList = new ArrayList<MediaInfo>();
                        ArrayList<HashMap<String, String>> mediaInfoList = info2
                                .getMediaInfoFromList();
                        for (HashMap<String, String> map : mediaInfoList) {
                            String vlogid = map.get("vlog_id");
                            String title = map.get("title");
                            String description = map.get("description");
                            String url = map.get("video_url");
                            String pubtime = map.get("pub_time");
                            String duration = map.get("duration");
                            String thumb = map.get("thumb");
                            String filekey = map.get("key");
                            mMediaList.add(new MediaInfo(vlogid, title, description, url, pubtime,
                                    duration, thumb, filekey));
                        }// End Of for
                        mState.setMessage(info2.getTotal());
                        mState.setMediaInfo(mMediaList);
                        mState.setResult(Result.SUCCESS_GET_MEDIA);
                        mState.setState(SyncCloudState.State.FINISHED);
                        return;
                    }// End Of if
                    break;
            }// End Of switch
        }// End Of if
        // Reached when the cloud path did not return and the fallback was skipped or failed; the
        // message keeps whatever was last set on the state.
        mState.setResult(Result.FAILURE);
        mState.setState(SyncCloudState.State.FINISHED);
        return;
    }// End Of run()
}// End Of public class GalleryCloudThread extends Thread

// End Of File
