// Stand-in for the Play services cast MediaInfo: holds the media description it is built with.
package com.google.android.gms.cast;

public class MediaInfo {

	public static final int STREAM_TYPE_BUFFERED = 1;

	private final String mContentId;
	private String mContentType;
	private int mStreamType;
	private MediaMetadata mMetadata;

	private MediaInfo(String contentId) {
		mContentId = contentId;
	}

	public String getContentId() {
		return mContentId;
	}

	public String getContentType() {
		return mContentType;
	}

	public int getStreamType() {
		return mStreamType;
	}

	public MediaMetadata getMetadata() {
		return mMetadata;
	}

	public static class Builder {

		private final MediaInfo mInfo;

		public Builder(String contentId) {
			mInfo = new MediaInfo(contentId);
		}

		public Builder setContentType(String contentType) {
			mInfo.mContentType = contentType;
			return this;
		}

		public Builder setStreamType(int streamType) {
			mInfo.mStreamType = streamType;
			return this;
		}

		public Builder setMetadata(MediaMetadata metadata) {
			mInfo.mMetadata = metadata;
			return this;
		}

		/**
		 * build() checks nothing in this stub, while the Play services builder throws
		 * IllegalArgumentException when the content type or stream type is missing.
		 */
		public MediaInfo build() {
			return mInfo;
		}
	}
}
