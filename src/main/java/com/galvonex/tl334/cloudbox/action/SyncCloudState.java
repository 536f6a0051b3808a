/*
 * Holds the shared state of one cloud listing or action run: a lifecycle State, a Result code, a
 * cancel flag, and the data fetched for it (list entries, image and media info, string-map rows,
 * target ids, owner, share link, key, message). Every accessor synchronizes on the instance, so a
 * worker thread can write while another thread reads. setState is the only setter that notifies
 * the registered listener. A caller that wants the listener to see the final Result and data must
 * set them before moving State to FINISHED.
 */
package com.galvonex.tl334.cloudbox.action;

import com.galvonex.tl334.cloudbox.data.ImageInfo;
import com.galvonex.tl334.cloudbox.data.ListInfo;
import com.galvonex.tl334.cloudbox.data.MediaInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * @class listing 執行以及狀態
 */
public class SyncCloudState implements Serializable{

    private static final long serialVersionUID = 9140658542094376442L;

    /**
     * Lifecycle of the run; a new instance starts at NOT_STARTED through the field initializer.
     */
    public enum State {
        NOT_STARTED, RUNNING, FINISHED
    }

    /**
     * Outcome code, NONE until setResult is called; success and failure constants are interleaved,
     * so code cannot test for success by ordinal range.
     */
    public enum Result {
        NONE,
        CANCELED,
        SUCCESS_LIST,
        SUCCESS_LEVEL,
        SUCCESS_DOWNLOADING,
        SUCCESS_VIEW,
        SUCCESS_NO_VIEW,
        SUCCESS_SHARE_FILE,
        SUCCESS_SHARE_LINK,
        SUCCESS_COPY_LINK,
        SUCCESS_QUOTA,
        SUCCESS_GET_IMAGE,
        SUCCESS_GET_MEDIA,
        SUCCESS_SEARCH_FILE,
        SUCCESS_LOGIN,

        FAILURE_DOWNLOADING_PARTIAL,
        FAILURE_NO_LOGIN,
        FAILURE,
        FAILURE_GET_MEDIA,
        SUCCESS_GET_POST_MAIL_ADDRESS,
        SUCCESS_SET_POST_MAIL_ADDRESS,
        SUCCESS_GET_PRINTCODE,

        FAILURE_GET_PRINTCODE
    }

    /**
     * May be null, in which case setState changes the state without notifying anyone.
     */
    private SyncCloudListener mSyncCloudListListener;
    /**
     * Only requestCancel writes this flag and nothing here clears it, so once set the instance
     * stays cancelled.
     */
    private boolean mCancelFlag = false;
    private State mState = State.NOT_STARTED;
    private Result mResult = Result.NONE;

    private ArrayList<ListInfo> mListInfo;
    private String mParent;
    private String mRoot;
    private String mNowTargetId;
    private String mNowOwner;
    private String mNowShareLink;
    private String mNowKey;
    private String mMessage;
    private ArrayList<ImageInfo> mImageInfo;
    private ArrayList<MediaInfo> mMediaInfo;
    private ArrayList<HashMap<String ,String >> mHashListInfo;

    public synchronized void setListener(SyncCloudListener l) {
        mSyncCloudListListener = l;
    }

    /**
     * The listener is read under the same lock as the state write and then called outside it, so
     * listener code never runs while this lock is held; the callback runs on the thread that
     * called setState.
     */
    public void setState(State state) {
        SyncCloudListener listener;

        synchronized (this) {
            mState = state;
            listener = mSyncCloudListListener;
        }

        if (listener != null) {
            listener.onSyncCloudListStateChanged(this);
        }
    }

    public synchronized State getState() {
        return mState;
    }

    public synchronized void setResult(Result result) {
        mResult = result;
    }

    public synchronized Result getResult() {
        return mResult;
    }

    /**
     * Only raises the flag; the running work must poll isCancled to actually stop.
     */
    public synchronized void requestCancel() {
        mCancelFlag = true;
    }

    public synchronized boolean isCancled() {
        return mCancelFlag;
    }

    /**
     * Keeps the caller's list by reference, so the lock guards only the field and not later
     * changes to the list's contents; the same holds for the other list setters.
     */
    public synchronized void setListInfo(ArrayList<ListInfo> listInfoData) {
        mListInfo = listInfoData;
    }

    public synchronized ArrayList<ListInfo> getListInfo() {
        return mListInfo;
    }
    public synchronized void setMinerHashInfo(ArrayList<HashMap<String ,String >> listInfoData) {
        mHashListInfo = listInfoData;
    }

    public synchronized ArrayList<HashMap<String ,String >> getMinerHashInfo() {
        return mHashListInfo;
    }

    public synchronized void setParent(String parent) {
        mParent = parent;
    }

    public synchronized String getParent() {
        return mParent;
    }

    public synchronized void setNowTargetId(String key) {
        mNowTargetId = key;
    }

    public synchronized String getNowTargetId() {
        return mNowTargetId;
    }

    public synchronized void setNowOwner(String key) {
        mNowOwner = key;
    }

    public synchronized String getNowOwner() {
        return mNowOwner;
    }

    public synchronized void setNowShareLink(String key) {
        mNowShareLink = key;
    }

    public synchronized String getNowShareLink() {
        return mNowShareLink;
    }

    public synchronized void setNowKey(String key) {
        mNowKey = key;
    }

    public synchronized String getNowKey() {
        return mNowKey;
    }

    public synchronized void setMessage(String msg) {
        mMessage = msg;
    }

    public synchronized String getMessage() {
        return mMessage;
    }

    public synchronized void setRoot(String root) {
        mRoot = root;
    }

    public synchronized String getRoot() {
        return mRoot;
    }

    public synchronized void setImageInfo(ArrayList<ImageInfo> imageInfoData) {
        mImageInfo = imageInfoData;
    }

    public synchronized ArrayList<ImageInfo> getImageInfo() {
        return mImageInfo;
    }

    public synchronized void setMediaInfo(ArrayList<MediaInfo> mediaInfoData) {
        mMediaInfo = mediaInfoData;
    }

    public synchronized ArrayList<MediaInfo> getMediaInfo() {
        return mMediaInfo;
    }
}
