package com.galvonex.tl334.cloudbox.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.galvonex.tl334.cloudbox.R;

/**
 * A preference with a bar under its title and summary, e.g. the used share of the quota.
 */
public class ProgressBarPreference extends Preference {
	private int mMax = 100;
	private int mProgress;

	public ProgressBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_progress_bar);
	}

	public void setProgress(int max, int progress) {
		mMax = max;
		mProgress = progress;
		notifyChanged();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		ProgressBar bar = (ProgressBar) view.findViewById(R.id.preference_progress);
		bar.setMax(mMax);
		bar.setProgress(mProgress);
	}
}
