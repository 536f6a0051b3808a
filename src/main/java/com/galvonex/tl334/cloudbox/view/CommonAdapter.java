/*
 * Adapts a fixed string array to a list of CommonView rows. A new row is created for an empty
 * slot, and a recycled one is rebound with the new position and string.
 */
package com.galvonex.tl334.cloudbox.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class CommonAdapter extends BaseAdapter {

	private String[] mlistInfos;
	private Context mContext;

	public CommonAdapter(Context c, String[] itemList) {
		mContext = c;
		mlistInfos = itemList;
	}

	public int getCount() {
		return mlistInfos.length;
	}

	/**
	 * Returns the position, not the string, so callers index the array themselves.
	 */
	public Object getItem(int position) {

		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		CommonView itemView;
		if (convertView == null) {
			itemView = new CommonView(mContext, position, mlistInfos[position]);
		} else {
			itemView = (CommonView) convertView;
			itemView.setData(position, mlistInfos[position]);
		}
		return itemView;
	}
}
