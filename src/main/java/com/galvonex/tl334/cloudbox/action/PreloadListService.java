/*
 * Refreshes the cached cloud folder listing for one parent key at a time. Each job checks the
 * network and roaming state, renews the stored OAuth access token when it has expired, asks the
 * server for the list with the stored cache id, and saves a changed list to the local database.
 * Jobs sit in mQueue and run on a single worker thread; enqueue and runFirst, synchronized on the
 * service, submit the head and remove it once it is done. Jobs post FINISHED_MSG with their result
 * in arg1 and their status in arg2, and the handler forwards arg1 to every callback. A remote
 * start cancels the queued jobs and puts the new one right behind the head.
 */
package com.galvonex.tl334.cloudbox.action;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.galvonex.tl334.cloudbox.data.AccessCodeInfo;
import com.galvonex.tl334.cloudbox.data.ListExInfo;
import com.galvonex.tl334.cloudbox.data.WebHdGetListInfo;
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.galvonex.tl334.cloudbox.utility.PlatformUtility;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreloadListService extends Service {

	private static final String TAG = PreloadListTask.class.getSimpleName();

	/**
	 * Codes sent to callbacks in arg1; LIST_UPDATE is sent mid-run when the stored list changed,
	 * and a job's last message carries its final code.
	 */
	public class UpdateResult {
		public static final int UNKNOWN = 0;
		public static final int NETWORK_UNAVALIBLE = 1;
		public static final int ROAMING = 2;
		public static final int NO_LOGIN = 3;
		public static final int LIST_UPDATE = 4;
		public static final int CANCEL = 5;
		public static final int FAILURE = 6;
		public static final int FINISH = 7;
	}

	public static final int PRIORITY_LOW = 0;
	public static final int PRIORITY_HIGH = 1;

	/**
	 * Message code for both progress and completion; arg2 tells them apart.
	 */
	private static final int FINISHED_MSG = 1;

	/**
	 * Jobs in order; index 0 is the running or next one, removed by runFirst after it reports
	 * finished.
	 */
	private ArrayList<PreloadListTask> mQueue;

	private ExecutorService mExecutorService;

	private RemoteCallbackList<IPreloadListServiceCallback> mCallbacks;

	/**
	 * Bound to the looper of the thread that constructs the service, so callbacks and queue
	 * advancing happen there.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FINISHED_MSG:

				// Reports the result the head task sent with the message; its last message lets
				// runFirst remove it.
				if (mQueue.size() > 0) {
					PreloadListTask task = mQueue.get(0);

					synchronized (mCallbacks) {

						final int cbListSize = mCallbacks.beginBroadcast();

						for (int i = 0; i < cbListSize; i++) {

							try {
								mCallbacks.getBroadcastItem(i).notifyResult(msg.arg1);
							} catch (RemoteException e) {
								if (Constants.LOG_ERROR) {
									APLog.e(TAG, e.toString());
								}
							}

						}

						mCallbacks.finishBroadcast();

					}

				}

				if (msg.arg2 == PreloadListTask.STATUS_FINISHED) {
					runFirst();
				}

				break;

			default:
				super.handleMessage(msg);
			}

		}

	};

	/**
	 * Example: for queue [A running, B], a HIGH job C gives [A, C, B] and a LOW job gives [A, B,
	 * C]. Locked on the service, the same monitor that cancel takes.
	 */
	private synchronized void enqueue(PreloadListTask task, int priority) {

		if (mQueue.size() == 0) {

			mQueue.add(task);

		} else {

			if (priority == PRIORITY_LOW) {
				mQueue.add(task);
			} else {

				/*
				 * Add high-priority task into second place of queue,
				 * right after the running one.
				 */
				mQueue.add(1, task);

			}

		}

		runFirst();

	}

	/**
	 * Walks past finished heads by recursion; it submits a pending head, leaves a running one
	 * alone and stops the service when the queue is empty.
	 */
	private synchronized void runFirst() {

		if (mQueue.size() > 0) {

			PreloadListTask task = mQueue.get(0);

			if (task.getStatus() == PreloadListTask.STATUS_PENDING) {

				synchronized (task) {
					// Set before submit so repeated calls do not submit the job again.
					task.mStatus = PreloadListTask.STATUS_RUNNING;
				}

				mExecutorService.submit(task);

			} else if (task.getStatus() == PreloadListTask.STATUS_FINISHED) {

				mQueue.remove(0);

				runFirst();

			}

		} else {
			stopSelf();
		}

	}

	private class PreloadListTask implements Runnable {

		public static final int STATUS_PENDING = 0;
		public static final int STATUS_RUNNING = 1;
		public static final int STATUS_FINISHED = 2;

		/**
		 * Parent key of the folder whose listing is refreshed.
		 */
		private String mKey;

		private int mUpdateResult;

		private int mStatus;
		/**
		 * Set from binder threads and checked by the worker only between network steps, so a
		 * cancel never interrupts a call already in progress.
		 */
		private boolean mCancel;

		public PreloadListTask(String key) {

			mStatus = STATUS_PENDING;

			mKey = key;
			mUpdateResult = UpdateResult.UNKNOWN;
			mCancel = false;

		}

		public int getStatus() {

			synchronized (this) {
				return mStatus;
			}

		}

		public void setCancel() {

			synchronized (this) {
				mCancel = true;
			}

		}

		public void run() {
			if (Constants.LOG_DEBUG) {
				APLog.d(TAG, "run()");
			}

			if (getStatus() == STATUS_PENDING) {

				synchronized (this) {
					mStatus = STATUS_RUNNING;
				}

			}

			// A null or empty key skips all work and ends with UNKNOWN through the final message
			// below.
			if (mKey == null || mKey.length() <= 0) {

			} else {

				// First message: arg1 is still UNKNOWN and arg2 is RUNNING, so listeners hear that
				// the job began and the queue stays put.
				mHandler.obtainMessage(FINISHED_MSG, mUpdateResult, getStatus()).sendToTarget();

				if (!PlatformUtility.isNetworkAvailable(PreloadListService.this)) {

					mUpdateResult = PreloadListService.UpdateResult.NETWORK_UNAVALIBLE;

				} else {

					boolean settingRoaming = APUtility.isRoamingUpdate(PreloadListService.this);
					boolean systemRoaming = PlatformUtility.isNetworkRoaming(PreloadListService.this);

					if (systemRoaming && !settingRoaming) {

						mUpdateResult = PreloadListService.UpdateResult.ROAMING;

					} else {

						String oauthCode = APUtility.getPreferenceOAuthCode(PreloadListService.this);

						// Without a stored authorization code nothing is fetched.
						if (oauthCode == null) {

							mUpdateResult = PreloadListService.UpdateResult.NO_LOGIN;

						} else {

							long expire_in = APUtility.getPreferenceOAuthExpireIn(PreloadListService.this);
							String access_token = APUtility.getPreferenceOAuthAccessToken(PreloadListService.this);

							// An expiry earlier than the current time in milliseconds means the
							// token is renewed with the authorization code.
							if (expire_in < System.currentTimeMillis()) {

								AccessCodeInfo accessCodeInfo = AuthenticationUtility.getAccessCode(oauthCode);
								// The early returns set FINISHED and send their own last message,
								// because they skip the common ending.
								if (accessCodeInfo == null) {
									mUpdateResult = UpdateResult.FAILURE;
									synchronized (this) {
										mStatus = STATUS_FINISHED;
									}

									mHandler.obtainMessage(FINISHED_MSG, mUpdateResult, getStatus()).sendToTarget();

									return;
								}
								APLog.e("preload list info","-------------------get access token------------------------------");
								access_token = accessCodeInfo.getAccessToken();
								String refresh_token = accessCodeInfo.getRefreshToken();
								try {
									// Scaled by 1000, for example '3600' becomes 3600000, and
									// stored with the new tokens.
									expire_in = Long.valueOf(accessCodeInfo.getExpireIn()) * 1000;
								} catch (NumberFormatException e) {
									// keep the previously stored expiry
								}

								APUtility.setOAuthPreferences(PreloadListService.this, oauthCode, refresh_token, access_token, expire_in);

							}

							if (mCancel) {

								mUpdateResult = UpdateResult.CANCEL;

							} else {

								ListExInfo mListExInfo = CloudDBUtility.getDBCloudListByParentKey(PreloadListService.this, mKey);
								APLog.e("preload list info","-------------------getCloudList------------------------------");
								APLog.e("preload list info","-------------------" + mKey + "------------------------------");

								WebHdGetListInfo webInfo = null;
								// Without a cached list an empty cache id is sent; otherwise the
								// stored cache id for this key is passed.
								if (mListExInfo == null) {
									webInfo = SyncCloudUtility.getCloudList(access_token, "", mKey, "");
								} else {
									webInfo = SyncCloudUtility.getCloudList(access_token, "", mKey, CloudDBUtility.getCacheIdByKey(PreloadListService.this, mKey));
								}

								// A failed request marks the stored OAuth state as expired and
								// ends the job with FAILURE.
								if (webInfo == null || webInfo.getResult() == false) {

									mUpdateResult = UpdateResult.FAILURE;

									APUtility.setPreferenceOAuthExpired(PreloadListService.this);

									synchronized (this) {
										mStatus = STATUS_FINISHED;
									}

									mHandler.obtainMessage(FINISHED_MSG, mUpdateResult, getStatus()).sendToTarget();

									return;

								}

								if (mCancel) {

									mUpdateResult = UpdateResult.CANCEL;

								} else {

									// On cache status 0 the list is converted, saved with the new
									// cache id and reported at once as LIST_UPDATE while the job
									// stays RUNNING; other values leave the database untouched.
									if (webInfo.getCacheStatus() == 0) {
										APLog.e("preload list info","-------------------setHdInfoToListInfo------------------------------");
										mListExInfo = SyncCloudUtility.setHdInfoToListInfo(PreloadListService.this, webInfo);
										CloudDBUtility.updateDBCloudList(PreloadListService.this, mKey, mListExInfo, webInfo.getCacheId());
										mUpdateResult = UpdateResult.LIST_UPDATE;
										mHandler.obtainMessage(FINISHED_MSG, mUpdateResult, getStatus()).sendToTarget();

									}

									if (mCancel) {

										mUpdateResult = UpdateResult.CANCEL;

									} else {

										APLog.e("preload list info","-------------------getListInfos------------------------------");

										APLog.e("preload list info","-------------------finish------------------------------");
										// Ends with FINISH whether or not the list was updated.
										mUpdateResult = UpdateResult.FINISH;
									}

								}

							}

						}

					}

				}

			}

			/*					 								*/
			/* Finished and send broadcast 						*/
			/*													*/
			synchronized (this) {
				// Set before the last message so the handler's runFirst removes this job and
				// starts the next.
				mStatus = STATUS_FINISHED;
			}

			mHandler.obtainMessage(FINISHED_MSG, mUpdateResult, getStatus()).sendToTarget();

		}

	}

	private IPreloadListService.Stub mBinder = new IPreloadListService.Stub() {

		public void registerCallback(IPreloadListServiceCallback cb) {
			if (cb != null)
				synchronized (mCallbacks) {
					mCallbacks.register(cb);
				}
		}

		public void unregisterCallback(IPreloadListServiceCallback cb) {
			if (cb != null)
				synchronized (mCallbacks) {
					mCallbacks.unregister(cb);
				}
		}

		// A new request supersedes the queued ones: all are flagged cancelled, then the new job
		// goes right behind the head, so it runs once the current job stops.
		public void start(String key) throws RemoteException {

			if (mQueue.size() > 0) {
				cancel();
			}

			PreloadListTask mNewTask = new PreloadListTask(key);

			APLog.e("preload list info","--------------start enquque" + key + "--------------------");

			enqueue(mNewTask, PRIORITY_HIGH);

		}

		public void cancel() throws RemoteException {

			synchronized (PreloadListService.this) {

				if (mQueue.size() > 0) {

					for (int i = mQueue.size() - 1; i >= 0; i--) {

						PreloadListTask task = mQueue.get(i);

						// The running job stops at its next mCancel check; a queued job still runs
						// its network and token steps and then ends with CANCEL at its first
						// check.
						task.setCancel();

					}

				}

			}

		}

	};

	@Override
	public IBinder onBind(Intent intent) {

		// Binding only succeeds when the intent's action is the interface class name.
		return IPreloadListService.class.getName().equals(intent.getAction()) ? mBinder : null;

	}

	@Override
	public void onCreate() {
		super.onCreate();

		mQueue = new ArrayList<PreloadListTask>();

		mCallbacks = new RemoteCallbackList<IPreloadListServiceCallback>();

		// One thread, so list refreshes never overlap.
		mExecutorService = Executors.newSingleThreadExecutor();

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// A null intent or missing extras queues nothing.
		if (intent != null) {

			Bundle bundle = intent.getExtras();
			if (bundle != null) {

				// Each start intent queues one LOW job for its 'key' extra; a missing key gives
				// null, and that job does no work.
				String key = bundle.getString("key");
				PreloadListTask mNewTask = new PreloadListTask(key);
				enqueue(mNewTask, PRIORITY_LOW);
			}
		}

	}

	@Override
	public void onDestroy() {

		// shutdown refuses new submissions but lets a running job finish.
		mQueue.clear();

		mCallbacks.kill();

		mExecutorService.shutdown();

		super.onDestroy();
	}

}
