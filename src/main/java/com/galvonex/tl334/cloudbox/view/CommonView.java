/*
 * Shows one row with an icon and a line of text. setData picks the icon from the row's position
 * rather than from the text, and the adapter reruns it when it recycles the row.
 */
package com.galvonex.tl334.cloudbox.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvonex.tl334.cloudbox.R;

public class CommonView extends LinearLayout {

	private ImageView mIcon;
	private TextView mName;

	public CommonView(Context context, int position, String listInfo) {
		super(context);

		this.setOrientation(LinearLayout.VERTICAL);

		LayoutInflater factory = LayoutInflater.from(context);
		View itemView = factory.inflate(R.layout.common_item, null);
		LayoutParams itemParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		this.addView(itemView, itemParams);

		mIcon = (ImageView) itemView.findViewById(R.id.common_item_icon);
		mName = (TextView) itemView.findViewById(R.id.common_item_name);

		setData(position, listInfo);
	}

	public void setData(int position, String listInfo) {

		// Positions 0–1 get the picture icon, 2–3 video, 4–5 music, and any other position the
		// generic icon. The icons match the text only if the array lists its entries in that
		// grouping.
		switch (position) {
		case 0:
		case 1:
			mIcon.setImageResource(R.drawable.ic_format_pic);
			break;
		case 2:
		case 3:
			mIcon.setImageResource(R.drawable.ic_format_video);
			break;
		case 4:
		case 5:
			mIcon.setImageResource(R.drawable.ic_format_music);
			break;
		default:
			mIcon.setImageResource(R.drawable.ic_format_others);
			break;
		}

		mName.setText(listInfo);
	}
}
