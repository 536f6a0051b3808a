/*
 * Immutable holder for one gallery photo: its thumbnail, title, full picture and cloud file key,
 * set once in the constructor and only read afterwards.
 */
package com.galvonex.tl334.cloudbox.data;

/**
 * One photo of the cloud gallery.
 */
public class ImageInfo {

	private String mThumb;
	private String mTitle;
	private String mPicture;
	private String mFileKey;

	public ImageInfo(String thumb, String title, String picture, String fileKey) {
		mThumb = thumb;
		mTitle = title;
		mPicture = picture;
		mFileKey = fileKey;
	}

	public String getThumb() {
		return mThumb;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPicture() {
		return mPicture;
	}

	public String getFileKey() {
		return mFileKey;
	}
}
