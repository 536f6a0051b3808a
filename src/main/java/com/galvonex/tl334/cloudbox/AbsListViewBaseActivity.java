/*
 * Fragment base that gives subclasses the shared ImageLoader singleton and a list view field;
 * onResume only calls the Fragment version.
 */
package com.galvonex.tl334.cloudbox;

import android.support.v4.app.Fragment;
import android.widget.AbsListView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class AbsListViewBaseActivity extends Fragment {

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	protected AbsListView listView;

	protected static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
	protected static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";


	private static final int PUBLIC_FLAG = 1;
	private static final int PRIVATE_FLAG = 0;
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Does nothing here, so a subclass must override it to act on newState.
	 */
	public void onChangeViewPermission(int newState) {
	}

}
