/*
 * A Gallery subclass that adds nothing; its one constructor passes context and attributes to
 * Gallery, the form layout inflation calls.
 */
package com.galvonex.tl334.cloudbox.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The full-screen photo strip.
 */
public class MyGallery_8 extends Gallery {

	public MyGallery_8(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
