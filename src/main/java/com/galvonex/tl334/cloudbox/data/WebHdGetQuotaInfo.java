package com.galvonex.tl334.cloudbox.data;

/**
 * Quota in MB: total, used and the largest single file.
 */
public class WebHdGetQuotaInfo {

	private boolean mResult;
	private String mMessage;
	private String mTotal;
	private String mUsed;
	private long mMaxFs;

	public boolean getResult() {
		return mResult;
	}

	public void setResult(boolean result) {
		mResult = result;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public String getTotal() {
		return mTotal;
	}

	public void setTotal(String total) {
		mTotal = total;
	}

	public String getUsed() {
		return mUsed;
	}

	public void setUsed(String used) {
		mUsed = used;
	}

	public long getMaxFs() {
		return mMaxFs;
	}

	public void setMaxFs(long maxFs) {
		mMaxFs = maxFs;
	}
}
