package com.galvonex.tl334.cloudbox.data;

import java.util.ArrayList;

/**
 * One folder listing: its rows, the key of the folder above it and the root key.
 */
public class ListExInfo {

	private ArrayList<ListInfo> mListInfos;
	private String mAmaParent;
	private String mRoot;

	public ListExInfo() {
	}

	public ArrayList<ListInfo> getListInfos() {
		return mListInfos;
	}

	public void setListInfos(ArrayList<ListInfo> listInfos) {
		mListInfos = listInfos;
	}

	public String getAmaParent() {
		return mAmaParent;
	}

	public void setAmaParent(String amaParent) {
		mAmaParent = amaParent;
	}

	public String getRoot() {
		return mRoot;
	}

	public void setRoot(String root) {
		mRoot = root;
	}
}
