package com.galvonex.tl334.cloudbox;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import java.io.File;

/**
 * The status-bar notification of one upload: its progress while it runs, then its outcome.
 */
public class NotificationHelper {
	private Context mContext;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;
	private int mNotificationId;
	private String mFileName;

	public NotificationHelper(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void initialNotifyProgress(int id, String filePath) {
		mNotificationId = id;
		mFileName = new File(filePath).getName();
		mBuilder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(android.R.drawable.stat_sys_upload)
				.setContentTitle(mContext.getString(R.string.notify_uploading, mFileName))
				.setOngoing(true)
				.setProgress(100, 0, false);
		mNotificationManager.notify(mNotificationId, mBuilder.build());
	}

	/**
	 * percent is the share of this file sent; remain counts the uploads not finished yet.
	 */
	public void updateNotifyProgress(Integer percent, int remain) {
		mBuilder.setProgress(100, percent, false)
				.setContentText(mContext.getString(R.string.notify_upload_remain, percent, remain));
		mNotificationManager.notify(mNotificationId, mBuilder.build());
	}

	/**
	 * With alert the notification turns into the outcome message; without it, it just goes away.
	 */
	public void completeNotifyProgress(boolean success, String message, boolean alert) {
		if (!alert) {
			mNotificationManager.cancel(mNotificationId);
			return;
		}
		mBuilder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(success ? android.R.drawable.stat_sys_upload_done : android.R.drawable.stat_notify_error)
				.setContentTitle(message)
				.setContentText(mFileName)
				.setAutoCancel(true);
		mNotificationManager.notify(mNotificationId, mBuilder.build());
	}
}
