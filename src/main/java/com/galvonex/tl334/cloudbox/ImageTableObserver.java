/*
 * Watches content changes and writes one error-level log line for each; the handler passed to the
 * constructor determines which thread runs onChange.
 */
package com.galvonex.tl334.cloudbox;

import android.database.ContentObserver;
import android.os.Handler;

import com.galvonex.tl334.cloudbox.utility.APLog;

import java.util.concurrent.ExecutorService;

public class ImageTableObserver extends ContentObserver{
	private ExecutorService queue;

	public ImageTableObserver(Handler handler) {
		super(handler);
	}

	@Override
    public void onChange(boolean selfChange)
    {
        APLog.e("ImageTableObserver", "observer on change()");
    }
}
