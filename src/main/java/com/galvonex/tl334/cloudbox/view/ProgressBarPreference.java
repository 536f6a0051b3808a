package com.galvonex.tl334.cloudbox.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A preference of the settings screen, which declares a field of this type.
 */
public class ProgressBarPreference extends Preference {

	public ProgressBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
