/*
 * Runs queued preload jobs that download a list of URLs into files under a root directory, one job
 * at a time on a single background thread. Jobs arrive through start intents or the bound stub and
 * sit in mQueue, whose head is the job running or about to run. enqueue and runFirst, both
 * synchronized on the service, submit the head and drop it once it is finished. Each job posts
 * FINISHED_MSG to mHandler at its milestones, and the handler reports the head job's current
 * result to every registered callback and then calls runFirst. When the queue empties, the service
 * stops itself.
 */
package com.galvonex.tl334.cloudbox.action;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.galvonex.tl334.cloudbox.utility.Constants;
import com.galvonex.tl334.cloudbox.utility.HTTPClient;
import com.galvonex.tl334.cloudbox.utility.PlatformUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class PreloadFileService extends Service {

	private static final String TAG = PreloadFileTask.class.getSimpleName();

	/**
	 * Result codes passed to callbacks through notifyResult; a job starts at UNKNOWN and ends with
	 * whichever code its run settles on.
	 */
	public class UpdateResult {
		public static final int UNKNOWN = 0;
		public static final int NETWORK_UNAVALIBLE = 1;
		public static final int ROAMING = 2;
		public static final int CANCEL = 3;
		public static final int FAILURE = 4;
		public static final int FINISH = 5;
		public static final int DONE = 6;
	}

	/**
	 * Where enqueue places a new job: LOW appends it, HIGH puts it right behind the head.
	 */
	public static final int PRIORITY_LOW = 0;
	public static final int PRIORITY_HIGH = 1;

	/**
	 * The only message code mHandler handles; jobs send it both for progress and when they finish.
	 */
	private static final int FINISHED_MSG = 1;

	/**
	 * Jobs in arrival order; index 0 is the one submitted to the executor, and apart from
	 * onDestroy only runFirst removes entries, once the head reports FINISHED.
	 */
	private ArrayList<PreloadFileTask> mQueue;

	/**
	 * A single worker thread, so jobs run one after another.
	 */
	private ExecutorService mExecutorService;

	/**
	 * Register, unregister and broadcast all lock this list, because binder threads register while
	 * the handler broadcasts.
	 */
	private RemoteCallbackList<IPreloadFileServiceCallback> mCallbacks;

	/**
	 * Built without a Looper argument, so it is bound to the thread that constructs the service,
	 * and handleMessage runs there rather than on the worker.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FINISHED_MSG:

				// The result read below is whatever the head job holds at handling time, which can
				// be newer than when the message was sent, because the worker keeps running.
				if (mQueue.size() > 0) {
					PreloadFileTask task = mQueue.get(0);

					synchronized (mCallbacks) {

						final int cbListSize = mCallbacks.beginBroadcast();

						for (int i = 0; i < cbListSize; i++) {

							try {
								mCallbacks.getBroadcastItem(i).notifyResult(task.mUpdateResult);
							} catch (RemoteException e) {
								// A dead or failing listener is only logged, and the loop goes on
								// to the rest.
								if (Constants.LOG_ERROR) {
									APLog.e(TAG, e.toString());
								}
							}

						}

						// Must pair with beginBroadcast before another broadcast can begin.
						mCallbacks.finishBroadcast();

					}

				}

				// Called for every message: a running head is left alone, a finished head is
				// dropped and the next pending one submitted, and an empty queue stops the
				// service.
				runFirst();

				break;

			default:
				super.handleMessage(msg);
			}

		}

	};

	/**
	 * Binder threads and onStart can call this concurrently, hence the lock on the service, which
	 * cancel also takes. Example: for queue [A running, B], a HIGH job C gives [A, C, B] and a LOW
	 * job gives [A, B, C].
	 */
	private synchronized void enqueue(PreloadFileTask task, int priority) {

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

		// Starts the job at once if it became the head; otherwise a running head is left as it is.
		runFirst();

	}

	/**
	 * Recurses once per finished head it removes, until the head is pending (then submitted),
	 * running (left alone) or the queue is empty.
	 */
	private synchronized void runFirst() {

		if (mQueue.size() > 0) {

			PreloadFileTask task = mQueue.get(0);

			if (task.getStatus() == PreloadFileTask.STATUS_PENDING) {

				synchronized (task) {
					// Marked running before submit, so a later runFirst triggered by a progress
					// message does not submit the same job again.
					task.mStatus = PreloadFileTask.STATUS_RUNNING;
				}

				mExecutorService.submit(task);

			} else if (task.getStatus() == PreloadFileTask.STATUS_FINISHED) {

				mQueue.remove(0);

				runFirst();

			}

		} else {
			// Nothing is left to run, so the service ends itself.
			stopSelf();
		}

	}

	/**
	 * One preload job: it downloads each mUrls[i] to mRoot/mKeys[i] and reports progress through
	 * mHandler; the worker thread runs it while binder threads and the handler read its flags.
	 */
	private class PreloadFileTask implements Runnable {

		public static final int STATUS_PENDING = 0;
		public static final int STATUS_RUNNING = 1;
		public static final int STATUS_FINISHED = 2;

		private String mRoot;

		private List<String> mUrls;
		private List<String> mKeys;

		/**
		 * Latest outcome, written by the worker and read by the handler thread when it reports.
		 */
		private int mUpdateResult;

		/**
		 * PENDING, then RUNNING, then FINISHED; read and written under this job's monitor once the
		 * job is constructed.
		 */
		private int mStatus;
		/**
		 * Volatile so the worker sees a cancel set from a binder thread between chunks of the
		 * download loop.
		 */
		private volatile boolean mCancel;

		public PreloadFileTask(String root, List<String> urls, List<String> keys) {

			mStatus = STATUS_PENDING;

			mRoot = root;
			mUrls = urls;
			mKeys = keys;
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

		/**
		 * Rejects keys that resolve outside mRoot, such as ones with '..'. The separator is
		 * appended so root /data/a does not accept /data/ab/f, because '/data/ab/f' does not start
		 * with '/data/a/'. A failed canonical resolution counts as outside.
		 */
		private boolean isInsideRoot(File file) {

			try {
				String base = new File(mRoot).getCanonicalPath();
				if (!base.endsWith(File.separator)) {
					base = base + File.separator;
				}
				return file.getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				if (Constants.LOG_ERROR) {
					APLog.e(TAG, e.toString());
				}
				return false;
			}

		}

		public void run() {
			if (Constants.LOG_DEBUG) {
				APLog.d(TAG, "run()");
			}

			// Usually already RUNNING from runFirst; this only covers a job that is run without
			// going through it.
			if (getStatus() == STATUS_PENDING) {

				synchronized (this) {
					mStatus = STATUS_RUNNING;
				}

			}

			/*								*/
			/* Task 0 : Check task status	*/
			/*								*/

			try {
			// A job cancelled while still queued ends here with CANCEL and never touches the
			// network.
			if (mCancel) {

				mUpdateResult = PreloadFileService.UpdateResult.CANCEL;

			} else if (mRoot == null || mRoot.length() <= 0 ||
					mUrls == null || mUrls.size() <= 0 ||
					mKeys == null || mKeys.size() <= 0) {

				// Missing or empty input fails the job. urls and keys are indexed together, so
				// keys shorter than urls fail later through the RuntimeException handler.
				mUpdateResult = PreloadFileService.UpdateResult.FAILURE;

			} else {

				// Progress message sent before the checks; the head is still RUNNING, so the
				// handler only reports the current result, normally UNKNOWN, and leaves the queue
				// as it is.
				mHandler.sendEmptyMessage(FINISHED_MSG);

				/*																*/
				/* Task 1 : Check network is avalible and is roaming or not		*/
				/*																*/

				if (!PlatformUtility.isNetworkAvailable(PreloadFileService.this)) {

					mUpdateResult = PreloadFileService.UpdateResult.NETWORK_UNAVALIBLE;

				} else {

					boolean settingRoaming = APUtility.isRoamingUpdate(PreloadFileService.this);
					boolean systemRoaming = PlatformUtility.isNetworkRoaming(PreloadFileService.this);

					// Roaming blocks the download only when the app setting does not allow updates
					// while roaming.
					if (systemRoaming && !settingRoaming) {

						mUpdateResult = PreloadFileService.UpdateResult.ROAMING;

					} else {

						/*														*/
						/* Task 2 : Preload files								*/
						/*														*/

						if (!mCancel) {

							// Each index pairs mUrls.get(i) with mKeys.get(i); for example root
							// /sd/box and key img/1.png give /sd/box/img/1.png and
							// /sd/box/img/1.png.lock.
							for (int i = 0; i < mUrls.size(); i++) {

								File oldFile = new File(mRoot + "/" + mKeys.get(i));
								File fileLock = new File(mRoot + "/" + mKeys.get(i) + ".lock");

								if (!isInsideRoot(oldFile) || !isInsideRoot(fileLock)) {

									mUpdateResult = PreloadFileService.UpdateResult.FAILURE;

									break;
								}

								/*																				*/
								/* Task 2-1 : Download each file that does not exist yet						*/
								/*																				*/

								if (!oldFile.exists()) {

									// Only files not yet on disk get here, and existing ones are
									// kept as they are. Storage must be mounted and the parent
									// directory must exist or be created, and either failure stops
									// the whole job, not just this file.
									if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || !APUtility.mkdir(oldFile.getParent())) {

										mUpdateResult = PreloadFileService.UpdateResult.FAILURE;

										break;
									}

									// A fresh client per file, closed in the finally block.
									HTTPClient httpClient = HTTPClient.newInstance(null);

									HttpGet httpGetRequest = new HttpGet(mUrls.get(i));

									InputStream inputStream = null;
									FileOutputStream fileOutputStream = null;

									try {

										HttpResponse response = httpClient.execute(httpGetRequest);

										int statusCode = response.getStatusLine().getStatusCode();
										// Any other status writes nothing and leaves the result
										// unchanged, so the loop moves on to the next file.
										if (statusCode == HttpStatus.SC_OK) {

											// HttpEntity reports a negative length when the size
											// is unknown, so such a response is not stopped by
											// this check.
											long fileSize = response.getEntity().getContentLength();
											if (fileSize > APUtility.getAvailabeExternalStorageSize()) {

												mUpdateResult = PreloadFileService.UpdateResult.FAILURE;

												// Breaking out of the try still runs the finally
												// block, which closes the streams and the client and
												// deletes the lock.
												break;
											}

											/*																		*/
											/* Task 2-2 : Make lock file to mark this file as downloading			*/
											/*																		*/

											fileLock.createNewFile();

											/*																		*/
											/* Task 2-3 : Download and write							*/
											/*																		*/
											inputStream = response.getEntity().getContent();

											// Writes straight to the final name; the .lock file
											// marks it as incomplete until the finally block
											// deletes it.
											fileOutputStream = new FileOutputStream(oldFile);
											byte[] buffer = new byte[4096];

											int readlen;

											// Copies in 4096-byte chunks and checks mCancel before
											// each write, so a cancel stops the download within
											// one chunk.
											while ((readlen = inputStream.read(buffer)) != -1) {

												if (mCancel) {
													mUpdateResult = PreloadFileService.UpdateResult.CANCEL;
													break;
												}

												fileOutputStream.write(buffer, 0, readlen);

											}

											fileOutputStream.flush();

										}

									} catch (IOException e1) {
										if (Constants.LOG_ERROR) {
											APLog.e(TAG, e1.toString());
										}

										// A connection, read or write error fails this file, and
										// the partial file is removed below.
										mUpdateResult = PreloadFileService.UpdateResult.FAILURE;

									} finally {

										try {
											if (fileOutputStream != null) {
												fileOutputStream.close();
											}
											if (inputStream != null) {
												inputStream.close();
											}
										} catch (IOException e2) {
											if (Constants.LOG_ERROR) {
												APLog.e(TAG, e2.toString());
											}
										}

										// Runs on every path out of the try, including the breaks
										// above.
										httpClient.close();

										/*																		*/
										/* Task 2-4 : Remove lock file	(<task 2-2>)								*/
										/*																		*/

										if (fileLock.exists()) {
											fileLock.delete();
										}
									}

									// A cancelled or failed download leaves no partial file
									// behind; only a cancel ends the URL loop here.
									if (mCancel || mUpdateResult == PreloadFileService.UpdateResult.FAILURE) {

										/*																		*/
										/* Task 2-x: Remove file if we have already downloaded.					*/
										/*																		*/

										if (oldFile.exists()) {
											oldFile.delete();
										}

										if (mCancel) {
											break;
										}

									}

								}

								// Reported after each URL handled, so listeners see one FINISH per
								// file; the final code is settled after the loop.
								mUpdateResult = PreloadFileService.UpdateResult.FINISH;

								mHandler.sendEmptyMessage(FINISHED_MSG);

							}

							/*															*/
							/* Task 3 : Complete										*/
							/*														*/

							if (mUpdateResult != PreloadFileService.UpdateResult.FAILURE) {
								// Turns the last per-file FINISH into DONE, or into CANCEL if a
								// cancel came in; a FAILURE left by a break above is kept.
								mUpdateResult = mCancel ? PreloadFileService.UpdateResult.CANCEL : PreloadFileService.UpdateResult.DONE;
							}

						} else {
							mUpdateResult = PreloadFileService.UpdateResult.CANCEL;
						}

					}

				}

			}

			/*					 								*/
			/* Task N : Finished and send broadcast 			*/
			/*													*/
			} catch (RuntimeException e) {
				if (Constants.LOG_ERROR) {
					APLog.e(TAG, e.toString());
				}

				// An unexpected runtime error, such as an index past the end of mKeys, fails the
				// job instead of escaping into the executor.
				mUpdateResult = PreloadFileService.UpdateResult.FAILURE;
			}

			synchronized (this) {
				// Must be set before the message below, so the handler's runFirst sees a finished
				// head, removes it and starts the next job.
				mStatus = STATUS_FINISHED;
			}

			mHandler.sendEmptyMessage(FINISHED_MSG);

		}

	}

	/**
	 * Called on binder threads; queue changes go through the service lock.
	 */
	private IPreloadFileService.Stub mBinder = new IPreloadFileService.Stub() {

		public void registerCallback(IPreloadFileServiceCallback cb) {
			if (cb != null)
				synchronized (mCallbacks) {
					mCallbacks.register(cb);
				}
		}

		public void unregisterCallback(IPreloadFileServiceCallback cb) {
			if (cb != null)
				synchronized (mCallbacks) {
					mCallbacks.unregister(cb);
				}
		}

		public void start(String root, List<String> urls, List<String> keys) throws RemoteException {

			PreloadFileTask mNewTask = new PreloadFileTask(root, urls, keys);

			// Jobs started remotely always go to the back of the queue.
			enqueue(mNewTask, PRIORITY_LOW);

		}

		public void cancel() throws RemoteException {

			// Same lock as enqueue and runFirst, so the queue cannot change while the flags are
			// set.
			synchronized (PreloadFileService.this) {
			if (mQueue.size() > 0) {

				for (int i = mQueue.size() - 1; i >= 0; i--) {

					PreloadFileTask task = mQueue.get(i);

					// Only sets the flag: the running job stops at its next check, and each queued
					// job ends with CANCEL as soon as it runs.
					task.setCancel();

				}

			}
			}

		}

	};

	@Override
	public IBinder onBind(Intent intent) {

		// Binding only succeeds when the intent's action is the interface class name; other
		// actions get null.
		return IPreloadFileService.class.getName().equals(intent.getAction()) ? mBinder : null;

	}

	@Override
	public void onCreate() {
		super.onCreate();

		mQueue = new ArrayList<PreloadFileTask>();

		mCallbacks = new RemoteCallbackList<IPreloadFileServiceCallback>();

		mExecutorService = Executors.newSingleThreadExecutor();

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// Each start intent adds one LOW job from its 'root', 'urls' and 'keys' extras; a missing
		// list arrives as null and the job fails its input check.
		Bundle bundle = intent.getExtras();
		if (bundle != null) {

			String root = bundle.getString("root");
			List<String> urls = bundle.getStringArrayList("urls");
			List<String> keys = bundle.getStringArrayList("keys");

			PreloadFileTask mNewTask = new PreloadFileTask(root, urls, keys);

			enqueue(mNewTask, PRIORITY_LOW);

		}

	}

	@Override
	public void onDestroy() {

		// kill unregisters all listeners, and shutdown refuses new submissions without
		// interrupting a running job.
		mQueue.clear();

		mCallbacks.kill();

		mExecutorService.shutdown();

		super.onDestroy();
	}

}
