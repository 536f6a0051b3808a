package com.galvonex.tl334.cloudbox.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A preference with a bar under its title and summary, e.g. the used share of the quota.
 */
public class ProgressBarPreference extends Preference {

	public ProgressBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
