package com.galvonex.tl334.cloudbox.action;

import com.galvonex.tl334.cloudbox.data.ListInfo;

import java.util.ArrayList;

/**
 * State and result of a GetLocalThread or GetCacheThread run.
 */
public class GetLocalState {

	public enum State {
		NOT_STARTED, RUNNING, FINISHED
	}

	public enum Result {
		NONE, SUCCESS, FAILURE
	}

	private GetLocalListener mGetLocalListener;
	private State mState = State.NOT_STARTED;
	private Result mResult = Result.NONE;

	private ArrayList<ListInfo> mResultData;
	private String mParent;
	private String mMessage;

	public synchronized void setListener(GetLocalListener l) {
		mGetLocalListener = l;
	}

	/**
	 * The listener is called outside the lock, as in SyncCloudState.
	 */
	public void setState(State state) {
		GetLocalListener listener;

		synchronized (this) {
			mState = state;
			listener = mGetLocalListener;
		}

		if (listener != null) {
			listener.onGetLocalListStateChanged(this);
		}
	}

	public synchronized State getState() {
		return mState;
	}

	/**
	 * Set the result before the state FINISHED, so the callback can read it.
	 */
	public synchronized void setResult(Result result) {
		mResult = result;
	}

	public synchronized Result getResult() {
		return mResult;
	}

	public synchronized void setResultData(ArrayList<ListInfo> resultData) {
		mResultData = resultData;
	}

	public synchronized ArrayList<ListInfo> getResultData() {
		return mResultData;
	}

	public synchronized void setParent(String parent) {
		mParent = parent;
	}

	public synchronized String getParent() {
		return mParent;
	}

	public synchronized void setMessage(String msg) {
		mMessage = msg;
	}

	public synchronized String getMessage() {
		return mMessage;
	}
}
