/*
 * Shows the image behind an intent's data URI in a swipeable gallery together with the other
 * images in its folder, with pinch zoom and share or set-as menu actions. onResume calls
 * getPhotoGallery, which resolves the URI to a folder and runs GetLocalThread on it. The thread
 * reports through onGetLocalListStateChanged, which posts to the main thread so that
 * updatePhotoGallery can filter the listing to image extensions, find the opened file and hand the
 * list to setPhotoGallery. MMS part URIs skip the folder scan and are shown alone, without the
 * menu. PhotoGalleryAdapter shares mLocalImageInfos by reference and decodes each bitmap when its
 * view is requested.
 */
package com.galvonex.tl334.cloudbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.FloatMath;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galvonex.tl334.cloudbox.action.GetLocalListener;
import com.galvonex.tl334.cloudbox.action.GetLocalState;
import com.galvonex.tl334.cloudbox.action.GetLocalThread;
import com.galvonex.tl334.cloudbox.data.ListInfo;
import com.galvonex.tl334.cloudbox.photo.Constants;
import com.galvonex.tl334.cloudbox.photo.MyGallery_8;
import com.galvonex.tl334.cloudbox.photo.PhotoImageView;
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.galvonex.tl334.cloudbox.utility.MimeTypeUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Registers itself as the gallery's touch listener for pinch zoom and as the listener of each
 * GetLocalState it creates.
 */
public class PhotoGalleryActivity extends Activity implements View.OnTouchListener, GetLocalListener {

    private static final String TAG = PhotoGalleryActivity.class.getSimpleName();
    /**
     * Public static display size, refreshed in onCreate and onConfigurationChanged.
     */
    public static int screenWidth, screenHeight;
    private PhotoGalleryAdapter mGalleryAdapter;
    private MyGallery_8 mGalleryView;
    private ProgressBar mGalleryViewProgress;
	/**
	 * Tracks the gallery's selected index through onItemSelected. The menu actions read it, after
	 * a bounds check, to pick the file.
	 */
	private int mSelectPosition;
	private boolean displayMenu = true;
    /**
     * Runs on the main thread through mHandler. The null check makes a run that was queued after
     * the state was cleared do nothing.
     */
    private final Runnable mGetLocalListRunnable = new Runnable() {
        public void run() {
            if (Constants.LOG_DEBUG)
                APLog.d(TAG, "mGetLocalListRunnable.run()");
            if (mGetLocalListState != null) {
                updatePhotoGallery();
            }
        }
    };
    /**
     * Created with the activity on the main thread, so runnables posted from any thread run on the
     * main thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Set to false once a listing succeeds, so later onResume calls stop restarting the folder
     * scan.
     */
    private boolean isFirst = true;
    private ArrayList<String> mLocalImageInfos = new ArrayList<String>();
    private GetLocalState mGetLocalListState = null;
	/**
	 * Pinch state: beforeLenght is the finger spacing at the last applied scale step, afterLenght
	 * is the latest spacing, currentScale is the accumulated factor, and isScale marks an active
	 * two-finger gesture.
	 */
	private float beforeLenght = 0.0f;
	private float afterLenght = 0.0f;
	private float currentScale = 1.0f;
	private boolean isScale = false;
    private Uri mUri = null;
	/**
	 * Holds only the most recent bitmap decoded from a file by the adapter; onDestroy recycles it.
	 */
	private Bitmap mBitmap = null;

    public void onGetLocalListStateChanged(GetLocalState state) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onGetLocalListStateChanged()");
        // Callbacks from a replaced state are ignored by identity comparison. getPhotoGallery only
        // detaches an earlier state's listener and does not stop its thread.
        if (state != null && state == mGetLocalListState) {
            if (Constants.LOG_DEBUG)
                APLog.d(TAG, "Now");
            mHandler.post(mGetLocalListRunnable);
        } else {
            if (Constants.LOG_DEBUG)
                APLog.d(TAG, "Previous");
        }
    }

    private void updatePhotoGallery() {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "updatePhotoGallery()" + mGetLocalListState.getState());
        String msg;
        // Only FINISHED is handled. A state that is still running leaves the gallery unchanged,
        // and onResume may poll it again later.
        switch (mGetLocalListState.getState()) {
            case FINISHED:
                switch (mGetLocalListState.getResult()) {
                    case FAILURE:
                        msg = mGetLocalListState.getMessage();
                        if (msg == null) {
                            msg = getString(R.string.alert_msg_failure_unknown_type);
                        }
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        // Detaching and clearing the state before finishing makes any queued
                        // runnable a no-op.
                        mGetLocalListState.setListener(null);
                        mGetLocalListState = null;
                        finish();
                        break;
                    case SUCCESS:
                        ArrayList<ListInfo> infos = mGetLocalListState.getResultData();
                        ArrayList<String> imageInfos = new ArrayList<String>();
                        // The opened file's path is resolved the same way as in getPhotoGallery,
                        // so it can be compared with the listing's parent + "/" + name paths.
                        String filePath = mUri.toString();

                        String selectFilePath;
                        if ((filePath.length() > 7) && filePath.substring(0, 7).equals("content"))
                        {
                            selectFilePath = APUtility.translateUriToFilePath(this, mUri);
                        }
                        else
                            selectFilePath = mUri.getPath();

                        // The index refers to the filtered list, not to infos, and stays 0 when
                        // nothing matches. For infos [a.txt, b.jpg, c.png] with c.png opened,
                        // imageInfos becomes [b.jpg, c.png] and select becomes 1.
                        int select = 0;
                        for (int i = 0; i < infos.size(); i++) {
                            ListInfo info = infos.get(i);
                            String extension = info.getFileExtension();
                            filePath = info.getParentPath() + "/" + info.getFileName();
                            // Extensions are compared exactly against the five listed lower-case
                            // strings.
                            if (extension != null && extension.length() > 0 && (extension.equals("png") || extension.equals("bmp") || extension.equals("jpeg") || extension.equals("jpg") || extension.equals("gif"))) {
                                imageInfos.add(filePath);
                                if (selectFilePath.equals(filePath)) {
                                    select = imageInfos.size() - 1;
                                }
                            }
                        }
                        isFirst = false;
                        setPhotoGallery(imageInfos, select);
                        mGetLocalListState.setListener(null);
                        mGetLocalListState = null;

                        // setPhotoGallery ignores an empty list and leaves the progress bar
                        // showing, so the activity reports the problem and finishes here instead.
                        if (imageInfos.size() <= 0) {
                            Toast.makeText(PhotoGalleryActivity.this, getString(R.string.alert_msg_failure_read_write_limit), Toast.LENGTH_LONG).show();
                            finish();
                        }
                        break;
                }
                break;
        }
    }

    private void setPhotoGallery(ArrayList<String> imageInfos, int select) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "setPhotoGallery()");
        // A null or empty list or a negative index changes nothing.
        if (imageInfos != null && imageInfos.size() > 0 && select >= 0) {
            // The contents are copied into the list the adapter already holds, so a later call
            // refreshes the same adapter. The selection is applied only when the adapter is first
            // created.
            mLocalImageInfos.clear();
            mLocalImageInfos.addAll(imageInfos);
            if (mGalleryAdapter == null) {
                mGalleryAdapter = new PhotoGalleryAdapter(this, mLocalImageInfos);
                mGalleryView.setAdapter(mGalleryAdapter);
                mGalleryView.setSelection(select);
            }
            mGalleryAdapter.notifyDataSetChanged();
            mGalleryViewProgress.setVisibility(View.INVISIBLE);
        }
    }

    private void getPhotoGallery(Uri uri) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "getPhotoGallery()");
        // Detaching the previous state first means a late report from its thread is ignored.
        if (mGetLocalListState != null) {
            mGetLocalListState.setListener(null);
        }

        String filePath;
        if ((uri.toString().length() > 7) && uri.toString().substring(0, 7).equals("content"))
            filePath = APUtility.translateUriToFilePath(this, uri);
        else
            filePath = uri.getPath();

        // An MMS part has no file on disk, so the URI string itself becomes the single gallery
        // entry and displayMenu suppresses share and set-as. isFirst stays true and no state is
        // kept, so every onResume repeats this branch.
        if(uri.toString().startsWith("content://mms/part/"))
        {
            String filepath = uri.toString();

            ArrayList<String> imageInfos = new ArrayList<String>();
            imageInfos.add(uri.toString());
            displayMenu = false;
            setPhotoGallery(imageInfos, imageInfos.size() - 1);
        }
        else
        {
            // A path that is null or missing ends the activity with a toast. For an existing file
            // the scan uses its parent folder, and a directory is scanned itself.
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists()) {
                    if (file.isFile()) {
                        filePath = file.getParent();
                    } else {
                        filePath = file.getPath();
                    }
                } else {
                    Toast.makeText(PhotoGalleryActivity.this, getString(R.string.alert_msg_failure_read_write_limit), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            } else {
                Toast.makeText(PhotoGalleryActivity.this, getString(R.string.alert_msg_failure_read_write_limit), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            mGetLocalListState = new GetLocalState();
            mGetLocalListState.setListener(this);
            ArrayList<String> parameters = new ArrayList<String>();
            parameters.add(filePath);
            // The listing runs off the main thread, and its result arrives through
            // onGetLocalListStateChanged.
            new GetLocalThread(this, mGetLocalListState, 0, parameters).start();
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT < 5) {
            Toast.makeText(this, getString(R.string.alert_label_reader_sdk_nosupport), Toast.LENGTH_LONG).show();
            finish();
        }
		
		setContentView(R.layout.photo_gallery);
		mGalleryView = (MyGallery_8) findViewById(R.id.photo_gallery);
		mGalleryView.setOnTouchListener(this);
		mGalleryView.setVerticalFadingEdgeEnabled(false);
		mGalleryView.setHorizontalFadingEdgeEnabled(false);

		mGalleryView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				mSelectPosition = position;
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		mGalleryViewProgress = (ProgressBar) findViewById(R.id.photo_gallery_progress);
		mGalleryViewProgress.setVisibility(View.VISIBLE);
		
		screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
		
		if (getIntent() != null) {
            mUri = getIntent().getData();
		}

        // Per the Activity lifecycle, finishing inside onCreate skips onStart and onResume, so
        // getPhotoGallery is never reached with a null URI.
        if (mUri == null) {
            Toast.makeText(PhotoGalleryActivity.this, getString(R.string.alert_msg_failure_read_write_limit), Toast.LENGTH_LONG).show();
            finish();
        }
	}

	/**
	 * Only logs. The new intent's data is not read, so the gallery keeps the URI taken in
	 * onCreate.
	 */
	@Override
    public void onNewIntent(Intent intent) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onNewIntent()");
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onStart() {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onStart()");
		super.onStart();
	}
	
    @Override
    protected void onResume() {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onResume()");
        super.onResume();
        // Reattaches the listener dropped in onPause and polls the state directly. This picks up a
        // listing that finished while paused, whose posted runnable onPause removed.
        if (mGetLocalListState != null) {
            mGetLocalListState.setListener(this);
            updatePhotoGallery();
        }

        // Starts the scan on the first resume, and on every resume for an MMS part.
        if (isFirst && mGetLocalListState == null) {
            getPhotoGallery(mUri);
        }
    }

    @Override
    protected void onPause() {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onPause()");
        if (mGetLocalListState != null)
            mGetLocalListState.setListener(null);
        // Removing a queued update keeps the gallery from changing while paused; onResume redoes
        // that update.
        mHandler.removeCallbacks(mGetLocalListRunnable);
        super.onPause();
    }

    @Override
	protected void onStop() {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onStop()");
		super.onStop();
	}

	@Override
    protected void onDestroy() {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onDestroy()");
		super.onDestroy();
		// Recycles only the latest file bitmap. Bitmaps decoded earlier by getView are left to the
		// garbage collector.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
			System.gc();
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onConfigurationChanged()");
        screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
        // notifyDataSetChanged makes the gallery request its views again once the screen size has
        // been refreshed.
        if (mGalleryAdapter != null)
            mGalleryAdapter.notifyDataSetChanged();
        super.onConfigurationChanged(newConfig);
    }

	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {
		// Reads pointer indices 0 and 1. For example, fingers at (0,0) and (30,40) give a spacing
		// of 50.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View,
	 * android.view.MotionEvent)
	 */

	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
			beforeLenght = spacing(event);

			// A second finger closer than 5 px does not start a pinch.
			if (beforeLenght > 5f) {

				isScale = true;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			isScale = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (isScale) {
				afterLenght = spacing(event);

				if (afterLenght < 5f) {
					return false;
				}
				// beforeLenght moves only when a step is applied. Changes of 5 px or less
				// therefore add up across moves until they exceed the threshold, and such small
				// moves still return true.
				float gapLenght = afterLenght - beforeLenght;
				if (gapLenght == 0) {
					return false;
				} else if (Math.abs(gapLenght) > 5f) {
					// The spacing change is divided by 854. For example, fingers moving 85.4 px
					// farther apart give a rate of 0.1, which takes currentScale from 1.0 to 1.1
					// and sizes the selected view to 528 x 939 (480 and 854 times 1.1, truncated).
					float scaleRate = gapLenght / 854;
					Animation myAnimation_Scale = new ScaleAnimation(currentScale, currentScale + scaleRate, currentScale,
							currentScale + scaleRate, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					myAnimation_Scale.setDuration(100);
					myAnimation_Scale.setFillAfter(true);
					myAnimation_Scale.setFillEnabled(true);

					currentScale = currentScale + scaleRate;
					mGalleryView.getSelectedView().setLayoutParams(
							new Gallery.LayoutParams((int) (480 * currentScale),
									(int) (854 * currentScale)));
					beforeLenght = afterLenght;
				}
				// Returning true consumes the move, so the view's own touch handling does not run
				// for it. A zero change or fingers closer than 5 px return false and let the move
				// through.
				return true;
			}
			break;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onCreateOptionsMenu()");
		// With displayMenu false the menu stays empty, although true is still returned.
		if(displayMenu)
			getMenuInflater().inflate(R.menu.photo_gallery_activity, menu);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onOptionsItemSelected()");
		boolean isConsume = false;
		// Guards against a position beyond the list. Before the listing arrives, for example, the
		// list is empty and position 0 returns false.
		if (mSelectPosition >= mLocalImageInfos.size())
			return isConsume;
		switch (item.getItemId()) {
		case R.id.gallery_share:
			shareFileTo(mLocalImageInfos.get(mSelectPosition));
			isConsume = true;
			break;
		case R.id.gallery_set_as:
			setFileAs(mLocalImageInfos.get(mSelectPosition));
			isConsume = true;
			break;
		}
		return isConsume;
	}

	private void shareFileTo(String file_path) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		File file = new File(file_path);
		if (file.exists()) {
			// Takes the text after the last dot and lower-cases it: Photo.JPG gives jpg. A name
			// without a dot gives the whole name, since lastIndexOf returns -1. A path that no
			// longer exists does nothing.
			String vlowerFileName = file.getName().substring(file.getName().lastIndexOf(".") + 1,
					file.getName().length()).toLowerCase();
			String mimeType = MimeTypeUtility.getMimeType(vlowerFileName);
			intent.setType(mimeType);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			startActivity(Intent.createChooser(intent, getString(R.string.alert_label_share_file_to, file.getName())));
		}
	}
	
	private void setFileAs(String file_path) {
		// Uses the same MIME lookup as shareFileTo. The type goes into both the intent's data type
		// and a "mimeType" extra.
		Intent intent = new Intent("android.intent.action.ATTACH_DATA");
		File file = new File(file_path);
		if (file.exists()) {
			String vlowerFileName = file.getName().substring(file.getName().lastIndexOf(".") + 1,
					file.getName().length()).toLowerCase();
			String mimeType = MimeTypeUtility.getMimeType(vlowerFileName);
			intent.setDataAndType(Uri.fromFile(file), mimeType);
			intent.putExtra("mimeType", mimeType);
			startActivity(Intent.createChooser(intent, getString(R.string.alert_label_set_as_to, file.getName())));
		}
	}

	/**
	 * An inner class, so getView can use the activity's content resolver, resources and mBitmap
	 * field.
	 */
	public class PhotoGalleryAdapter extends BaseAdapter {
		
		private Context mContext;
		/**
		 * The same list object as mLocalImageInfos, so the count follows setPhotoGallery's clear
		 * and addAll.
		 */
		private ArrayList<String> mImageInfos;
		
		/**
		 * Initialize.
		 * 
		 * @param context
		 * @param imageInfos
		 */
		public PhotoGalleryAdapter(Context context, ArrayList<String> imageInfos) {
			mContext = context;
			mImageInfos = imageInfos;
		}
		
		public int getCount() {
			return mImageInfos.size();
		}

		/**
		 * Item and id are both just the position; the path comes from the list.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * convertView is not reused, so every call decodes the image again.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			PhotoImageView view = null;

			String path = mImageInfos.get(position);
			File file = new File(path);
			
			// MMS parts are read through the content resolver at full size. A part that cannot be
			// read or decoded shows the system alert icon.
			if (path.startsWith("content://mms/part/")) {
				Bitmap bitmap = null;
				
				Uri partURI = Uri.parse(path);
				InputStream is = null;
				try {
					is = getContentResolver().openInputStream(partURI);
					bitmap = BitmapFactory.decodeStream(is);
				} catch (IOException e) {

				}
				finally
				{
					if(is != null)
					{
						try
						{
							is.close();
						}
						catch(IOException ioe)
						{
							
						}
					}
				}
				if (bitmap == null) {
					bitmap = BitmapFactory.decodeResource(getResources(),
							android.R.drawable.ic_dialog_alert);
				}
				view = new PhotoImageView(mContext, bitmap.getWidth(), bitmap.getHeight());
				view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				view.setImageBitmap(bitmap);
			}
			else
			{
				if (file.exists()) {
					// Two-pass decode. The first pass reads only the dimensions, which
					// APUtility.computeSampleSize receives along with -1 and 768 * 1024 (786432)
					// to choose inSampleSize for the second pass.
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
					opts.inSampleSize = APUtility.computeSampleSize(opts, -1, 768 * 1024);
					opts.inJustDecodeBounds = false;
					try {
						mBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
						// An undecodable file falls back to the system alert icon, decoded with
						// the same options.
						if (mBitmap == null) {
							mBitmap = BitmapFactory.decodeResource(getResources(),
									android.R.drawable.ic_dialog_alert, opts);
						}
						view = new PhotoImageView(mContext, mBitmap.getWidth(), mBitmap.getHeight());
						view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
						view.setImageBitmap(mBitmap);
					} catch (OutOfMemoryError err) {
						if (Constants.LOG_ERROR)
							APLog.e(TAG, err.toString());
					}
				}
			}
			// view is still null when the file does not exist or decoding ran out of memory.
			return view;
		}
	}
}
