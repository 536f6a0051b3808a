/*
 * Collects a listing piece by piece: folder and file maps are appended one at a time through the
 * set...ToList methods, while parent, root and cache values are set once each.
 */
package com.galvonex.tl334.cloudbox.data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One folder listing, one string map per folder and per file.
 */
public class WebHdGetListInfo extends WebHdResultInfo {

	private String mParent;
	private String mRoot;
	private String mCacheId;
	/**
	 * An int, so it is 0 until setCacheStatus is called.
	 */
	private int mCacheStatus;
	/**
	 * Both lists start empty and are never replaced, so each getter hands out the live list that
	 * later adds keep growing.
	 */
	private ArrayList<HashMap<String, String>> mDirInfoList = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> mFileInfoList = new ArrayList<HashMap<String, String>>();

	public String getParent() {
		return mParent;
	}

	public void setParent(String parent) {
		mParent = parent;
	}

	public String getRoot() {
		return mRoot;
	}

	public void setRoot(String root) {
		mRoot = root;
	}

	public String getCacheId() {
		return mCacheId;
	}

	public void setCacheId(String cacheId) {
		mCacheId = cacheId;
	}

	public int getCacheStatus() {
		return mCacheStatus;
	}

	public void setCacheStatus(int cacheStatus) {
		mCacheStatus = cacheStatus;
	}

	/**
	 * Returns the list itself, not a copy, so changes the caller makes show up here too.
	 */
	public ArrayList<HashMap<String, String>> getDirInfoToList() {
		return mDirInfoList;
	}

	/**
	 * Adds one map to the list.
	 */
	public void setDirInfoToList(HashMap<String, String> dirInfo) {
		mDirInfoList.add(dirInfo);
	}

	public ArrayList<HashMap<String, String>> getFileInfoToList() {
		return mFileInfoList;
	}

	/**
	 * Adds one map to the list.
	 */
	public void setFileInfoToList(HashMap<String, String> fileInfo) {
		mFileInfoList.add(fileInfo);
	}
}
