/*
 * Holds one gallery media entry; the eight string fields are fixed by the constructor, and only
 * the status can change later through setStatus.
 */
package com.galvonex.tl334.cloudbox.data;

/**
 * One video or music entry of the cloud gallery; the status is set by the player screens.
 */
public class MediaInfo {

	private String mVlogId;
	private String mTitle;
	private String mDescription;
	private String mVideoUrl;
	/**
	 * Publication time and duration stay as the strings given; nothing here parses or checks them.
	 */
	private String mPubTime;
	private String mDuration;
	private String mThumb;
	private String mFileKey;
	/**
	 * Not set by the constructor, so it is 0 until setStatus is called.
	 */
	private int mStatus;

	public MediaInfo(String vlogId, String title, String description, String videoUrl, String pubTime,
			String duration, String thumb, String fileKey) {
		mVlogId = vlogId;
		mTitle = title;
		mDescription = description;
		mVideoUrl = videoUrl;
		mPubTime = pubTime;
		mDuration = duration;
		mThumb = thumb;
		mFileKey = fileKey;
	}

	public String getVlogId() {
		return mVlogId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getVideoUrl() {
		return mVideoUrl;
	}

	public String getPubTime() {
		return mPubTime;
	}

	public String getDuration() {
		return mDuration;
	}

	public String getThumb() {
		return mThumb;
	}

	public String getFileKey() {
		return mFileKey;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}
}
