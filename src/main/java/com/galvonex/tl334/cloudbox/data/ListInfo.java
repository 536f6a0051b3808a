/*
 * Holds one list row and orders rows for sorting. Most fields are set once by the constructors;
 * only the cache status and the thumbnail can change later. The thumbnail starts null in both
 * constructors.
 */
package com.galvonex.tl334.cloudbox.data;

/**
 * One row of a file list: a folder (type 1), a file (type 2) or a placeholder row (type 0).
 * The natural order puts lower types first, and within a type the newest modification time
 * first, matching the default "by time" sort of the list screens.
 */
public class ListInfo implements Comparable<ListInfo> {

	private String mFileKey;
	private String mParentKey;
	private String mParentPath;
	private String mFileName;
	/**
	 * For rows built by GetLocalThread this is File.length() in bytes, and 0 for folders.
	 */
	private long mFileSize;
	/**
	 * Milliseconds as File.lastModified gives them in GetLocalThread; compareTo uses this value
	 * directly.
	 */
	private long mFileMTime;
	private String mFileExtension;
	private int mFileType;
	private String mFileSummary;
	private int mFileIconRsc;
	private int mCacheStatus;
	private boolean mCloudType;
	private String mFileVersion;
	private String mShareLink;
	private String mTargetId;
	private String mOwner;
	private String mFileThumbnail;

	public ListInfo(String fileKey, String parentKey, String parentPath, String fileName, long fileSize, long fileMTime,
			String fileExtension, int fileType, String fileSummary, int fileIconRsc, int cacheStatus, boolean cloudType,
			String fileVersion) {
		// Delegates with the share link, target id and owner all null.
		this(fileKey, parentKey, parentPath, fileName, fileSize, fileMTime, fileExtension, fileType, fileSummary,
				fileIconRsc, cacheStatus, cloudType, fileVersion, null, null, null);
	}

	public ListInfo(String fileKey, String parentKey, String parentPath, String fileName, long fileSize, long fileMTime,
			String fileExtension, int fileType, String fileSummary, int fileIconRsc, int cacheStatus, boolean cloudType,
			String fileVersion, String shareLink, String targetId, String owner) {
		mFileKey = fileKey;
		mParentKey = parentKey;
		mParentPath = parentPath;
		mFileName = fileName;
		mFileSize = fileSize;
		mFileMTime = fileMTime;
		mFileExtension = fileExtension;
		mFileType = fileType;
		mFileSummary = fileSummary;
		mFileIconRsc = fileIconRsc;
		mCacheStatus = cacheStatus;
		mCloudType = cloudType;
		mFileVersion = fileVersion;
		mShareLink = shareLink;
		mTargetId = targetId;
		mOwner = owner;
	}

	@Override
	public int compareTo(ListInfo another) {
		// Type decides first: a folder (1) always sorts before a file (2), whatever their times.
		if (mFileType != another.mFileType) {
			return mFileType < another.mFileType ? -1 : 1;
		}
		// Later time first: mtimes 200 and 100 compare as -1, so 200 comes first. Comparing with >
		// rather than subtracting keeps a long difference from overflowing the int result.
		if (mFileMTime != another.mFileMTime) {
			return mFileMTime > another.mFileMTime ? -1 : 1;
		}
		// Rows of the same type and time compare equal whatever their names, so a stable sort such
		// as Collections.sort keeps their input order.
		return 0;
	}

	public String getFileKey() {
		return mFileKey;
	}

	public String getParentKey() {
		return mParentKey;
	}

	public String getParentPath() {
		return mParentPath;
	}

	public String getFileName() {
		return mFileName;
	}

	public long getFileSize() {
		return mFileSize;
	}

	public long getFileMTime() {
		return mFileMTime;
	}

	/**
	 * The lowercase extension the row was made with; null for folders and placeholder rows.
	 */
	public String getFileExtension() {
		return mFileExtension;
	}

	public int getFileType() {
		return mFileType;
	}

	public String getFileSummary() {
		return mFileSummary;
	}

	public int getFileIconRsc() {
		return mFileIconRsc;
	}

	public int getCacheStatus() {
		return mCacheStatus;
	}

	/**
	 * Lets a row's cache status be updated in place without rebuilding the row.
	 */
	public void setCacheStatus(int cacheStatus) {
		mCacheStatus = cacheStatus;
	}

	public boolean getCloudType() {
		return mCloudType;
	}

	public String getFileVersion() {
		return mFileVersion;
	}

	public String getShareLink() {
		return mShareLink;
	}

	public String getTargetId() {
		return mTargetId;
	}

	public String getOwner() {
		return mOwner;
	}

	public String getFileThumbnail() {
		return mFileThumbnail;
	}

	/**
	 * Neither constructor sets the thumbnail, so it stays null until this is called.
	 */
	public void setFileThumbnail(String fileThumbnail) {
		mFileThumbnail = fileThumbnail;
	}
}
