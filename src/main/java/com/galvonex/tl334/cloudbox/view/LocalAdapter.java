/*
 * Supplies LocalView rows for a list of local files, reusing recycled rows through setData instead
 * of building new ones. Each row receives the same selectInfos list by reference and uses it to
 * decide its checkbox state.
 */
package com.galvonex.tl334.cloudbox.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galvonex.tl334.cloudbox.BaseCommonActivity;
import com.galvonex.tl334.cloudbox.data.ListInfo;

import java.util.ArrayList;

public class LocalAdapter extends BaseAdapter {
	private ArrayList<ListInfo> mlistInfos;
	private ArrayList<String> mSelectInfos;
	private BaseCommonActivity mActivity;

	
	public LocalAdapter(BaseCommonActivity activity,ArrayList<ListInfo> listInfos, ArrayList<String> selectInfos){
		mActivity = activity;
		mlistInfos = listInfos;
		mSelectInfos =selectInfos;
	}
	
	@Override
	public int getCount() {
		return mlistInfos.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the ListInfo, so callers read the data from
		// their own list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LocalView localView;
		if (convertView == null) {
			localView = new LocalView(mActivity, mlistInfos.get(position),mSelectInfos);
		} else {
			// The cast relies on every row having been created by this adapter as a LocalView.
			localView = (LocalView)convertView;
			localView.setData(mActivity, mlistInfos.get(position),mSelectInfos);
		}
		return localView;
	}

}
