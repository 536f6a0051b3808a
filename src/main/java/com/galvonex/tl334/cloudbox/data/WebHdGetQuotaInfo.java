package com.galvonex.tl334.cloudbox.data;

/**
 * Quota in MB: total, used and the largest single file.
 */
public class WebHdGetQuotaInfo extends WebHdResultInfo {

	private String mTotal;
	private String mUsed;
	private long mMaxFs;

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
