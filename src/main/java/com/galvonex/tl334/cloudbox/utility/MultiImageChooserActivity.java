/*
 * Lets the user pick several photos from the device. onCreate reads every image path from
 * MediaStore, newest DATE_TAKEN first, into mPaths, and shows them in a grid through ImageAdapter.
 * Tapping a cell toggles that path in mSelected and redraws the grid, so ticked photos gain a
 * coloured frame. The upload button returns mSelected as the "filepath" extra, with RESULT_OK only
 * when at least one photo is ticked. Cancel returns RESULT_CANCELED with no data.
 */
package com.galvonex.tl334.cloudbox.utility;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.galvonex.tl334.cloudbox.CastApplication;
import com.galvonex.tl334.cloudbox.R;

import java.util.ArrayList;

/**
 * Shows the device's photos, newest first, and lets the user tick several. Upload returns
 * RESULT_OK with their paths as the ArrayList<String> extra "filepath"; Cancel returns
 * RESULT_CANCELED.
 */
public class MultiImageChooserActivity extends Activity
{
	private static final String TAG = MultiImageChooserActivity.class.getSimpleName();

	private static final int SELECTED_COLOR = 0xFF1E88E5;

	/**
	 * Grid positions index into this list, so it must not change once the adapter is set.
	 */
	private ArrayList<String> mPaths = new ArrayList<String>();
	/**
	 * Kept in tap order; the toggle never holds a path twice.
	 */
	private ArrayList<String> mSelected = new ArrayList<String>();
	private ImageAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_image_chooser);

		// Only the DATA column is asked for, so column 0 is the file path; a null cursor leaves
		// the grid empty.
		Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_TAKEN + " DESC");
		if (c != null)
		{
			while (c.moveToNext())
			{
				mPaths.add(c.getString(0));
			}
			c.close();
		}
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "onCreate(), images=" + mPaths.size());
		}

		GridView grid = (GridView) findViewById(R.id.multi_image_grid);
		mAdapter = new ImageAdapter();
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				String path = mPaths.get(position);
				// remove returns true when the path was already ticked, which unticks it;
				// otherwise the path is added. Tapping A, then B, then A leaves [B].
				if (!mSelected.remove(path))
				{
					mSelected.add(path);
				}
				mAdapter.notifyDataSetChanged();
			}
		});

		findViewById(R.id.multi_image_ok).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.putStringArrayListExtra("filepath", mSelected);
				// With nothing ticked, the result is RESULT_CANCELED, though the intent still
				// carries an empty list.
				setResult(mSelected.isEmpty() ? RESULT_CANCELED : RESULT_OK, intent);
				finish();
			}
		});
		findViewById(R.id.multi_image_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private class ImageAdapter extends BaseAdapter
	{
		/**
		 * 96 dp converted to pixels, with the frame a sixteenth of that: at density 2 a cell is
		 * 192 px tall with a 12 px frame.
		 */
		private final int mSize = (int) (96 * getResources().getDisplayMetrics().density);
		private final int mFrame = mSize / 16;

		@Override
		public int getCount()
		{
			return mPaths.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mPaths.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled views keep the padding and background of their last photo, so both branches
			// below reset them.
			ImageView view = (ImageView) convertView;
			if (view == null)
			{
				view = new ImageView(MultiImageChooserActivity.this);
				view.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mSize));
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			String path = mPaths.get(position);
			// a ticked photo gets a coloured frame
			if (mSelected.contains(path))
			{
				view.setBackgroundColor(SELECTED_COLOR);
				view.setPadding(mFrame, mFrame, mFrame, mFrame);
			}
			else
			{
				view.setBackgroundColor(0);
				view.setPadding(0, 0, 0, 0);
			}
			CastApplication.getImageLoader(MultiImageChooserActivity.this).displayImage("file://" + path, view,
					CastApplication.getImageLoaderOptions());
			return view;
		}
	}
}
