/*
 * Shows one full-size image at a time above a horizontal strip of thumbnails, with both drawn from
 * files in the preference thumbnail folder. onCreate reads parallel lists of URLs, keys and titles
 * from the intent and binds the preload service. The first onResume builds the adapter and
 * schedules a download order centred on the starting item. Results come back on a binder thread
 * and are posted to mHandler. On FINISH or DONE, mHandler calls notifyDataSetChanged, which
 * retries decoding the selected full image. Flings on the image are turned into D-pad keys for the
 * Gallery, which fires onItemSelected and loads the next image.
 */
package com.galvonex.tl334.cloudbox;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvonex.tl334.cloudbox.action.IPreloadFileService;
import com.galvonex.tl334.cloudbox.action.IPreloadFileServiceCallback;
import com.galvonex.tl334.cloudbox.action.PreloadFileService;
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.galvonex.tl334.cloudbox.utility.PlatformUtility;
import com.galvonex.tl334.cloudbox.zoom.ImageViewTouch;

import java.io.File;
import java.util.ArrayList;

public class ImageGalleryActivity_8 extends Activity implements View.OnTouchListener {

    private final static String TAG = "ImageGalleryActivity";

    private static final String RESULT_KEY = "result";

    /**
     * Message code for a result that the service callback forwards to mHandler; the int result
     * travels in the Bundle under RESULT_KEY.
     */
    private static final int PRELOAD_FILE_SERVICE_NOTIFY_MSG = 1;

    /* own handler */
    private Handler mHandler = new Handler() {

        private static final String TAG = "Handler";

        @Override
        public void handleMessage(Message msg) {
            if (Constants.LOG_DEBUG)
                APLog.d(TAG, "handleMessage()");
            Bundle b = null;
            switch (msg.what) {
            case PRELOAD_FILE_SERVICE_NOTIFY_MSG:
                b = msg.getData();
                int result = b.getInt(RESULT_KEY);
                switch (result) {
                // Only FINISH and DONE refresh the adapter. Every other result code is dropped.
                case PreloadFileService.UpdateResult.FINISH:
                case PreloadFileService.UpdateResult.DONE:
                    if (mGalleryAdapter != null)
                        mGalleryAdapter.notifyDataSetChanged();
                    break;
                }
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    };

    /**
     * notifyResult runs on a binder thread, so it must not touch views or the adapter; it only
     * wraps the result in a Message for mHandler.
     */
    private IPreloadFileServiceCallback mPreloadFileServiceCallback = new IPreloadFileServiceCallback.Stub() {

        private static final String TAG = "IPreloadFileServiceCallback";

        @Override
        public void notifyResult(int result) throws RemoteException {

            if (Constants.LOG_DEBUG)
                APLog.d(TAG, "notifyResult()");

            Message m = new Message();
            m.what = PRELOAD_FILE_SERVICE_NOTIFY_MSG;
            Bundle b = new Bundle();
            b.putInt(RESULT_KEY, result);
            m.setData(b);
            mHandler.sendMessage(m);
        }

    };

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; each use in this class
     * checks for null first.
     */
    private IPreloadFileService mPreloadFileService = null;

    private ServiceConnection mConnection = new ServiceConnection() {

        private static final String TAG = "ServiceConnection";

        public void onServiceConnected(ComponentName className, IBinder service) {
            if (Constants.LOG_DEBUG)
                APLog.d(TAG, "onServiceConnected()");

            // The service can connect after the delayed preload in onResume has already run. In
            // that case mPreloadFileService is still null there and the preload is retried later.
            mPreloadFileService = IPreloadFileService.Stub.asInterface(service);

            try {
                // If registration fails, the error is only logged and no preload results will ever
                // refresh the strip.
                mPreloadFileService.registerCallback(mPreloadFileServiceCallback);
            } catch (RemoteException e) {
                if (Constants.LOG_ERROR)
                    APLog.e(TAG, e.toString());
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if (Constants.LOG_DEBUG)
                APLog.d(TAG, "onServiceDisconnected()");

            mPreloadFileService = null;
        }

    };

    private TextView mTitleTextView;

    private ImageViewTouch mImageView;

    private Gallery mGalleryView;

    private LinearLayout mEmptyView;

    private GalleryAdapter mGalleryAdapter;

    /*
     * general data model
     */
    private int boundaryPoint = 0;

    /**
     * Index passed in at launch; it centres the preload order and the first selection, and is not
     * changed after onCreate.
     */
    private int mNowElement;

    /**
     * Index of the item currently selected in the strip; the adapter uses it to enlarge that cell
     * and to choose which full image to retry.
     */
    private int mSelectElement;

    /**
     * The five lists are parallel and indexed by the same position; keys name files inside the
     * thumbnail folder, and onCreate replaces them with the intent's lists.
     */
    private ArrayList<String> mThumbUrls = new ArrayList<String>();
    private ArrayList<String> mThumbKeys = new ArrayList<String>();

    private ArrayList<String> mUrls = new ArrayList<String>();
    private ArrayList<String> mKeys = new ArrayList<String>();
    private ArrayList<String> mTitles = new ArrayList<String>();

    /**
     * Keeps adapter creation and preload scheduling to the first onResume only.
     */
    private boolean isFirst = true;

    /**
     * Holds the most recently decoded bitmap, whether a full image or a thumbnail from getView,
     * and only that one is recycled in onDestroy.
     */
    private Bitmap mBitmap = null;

    private LinearLayout mProgressBar;

    private GestureDetector mGestureDetector;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity_8);

        LayoutInflater factory = LayoutInflater.from(this);

        mImageView = (ImageViewTouch) findViewById(R.id.mygallery_image);
        mImageView.setOnTouchListener(this);
        mImageView.setVisibility(View.GONE);

        mTitleTextView = (TextView) findViewById(R.id.mygallery_title);

        mProgressBar = (LinearLayout) findViewById(R.id.loading_progress);

        mGalleryView = (Gallery) findViewById(R.id.mygallery);
        mGalleryView.setFadingEdgeLength(0);
        // Shown by the Gallery while it has no adapter or no items, which lasts until onResume
        // sets the adapter.
        mEmptyView = (LinearLayout) factory.inflate(R.layout.loading_activity, null);
        addContentView(mEmptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        mGalleryView.setEmptyView(mEmptyView);
        // Selection callbacks wait until a fling settles, so full images are not decoded for every
        // item passed over.
        mGalleryView.setCallbackDuringFling(false);
        mGalleryView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

                // The image is hidden first, so the spinner shows until a decode succeeds here or
                // in a later notifyDataSetChanged.
                mImageView.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);

                File file = new File(
                        APUtility.getPreferenceThumbnailFolder(ImageGalleryActivity_8.this)
                                + "/" + mKeys.get(position));
                File lockFile = new File(
                        APUtility.getPreferenceThumbnailFolder(ImageGalleryActivity_8.this)
                                + "/" + mKeys.get(position) + ".lock");
                // A full image with a ".lock" file beside it is treated as not ready and left
                // hidden.
                if (file.exists() && !lockFile.exists()) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // The first decode reads only the dimensions, and computeSampleSize turns them
                    // into inSampleSize so the second decode yields a reduced bitmap.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                    opts.inSampleSize = APUtility.computeSampleSize(opts, -1, 786432);
                    opts.inJustDecodeBounds = false;
                    try {
                        mBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                        mImageView.setImageBitmapReset(mBitmap, true);
                        mImageView.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);
                    } catch (OutOfMemoryError e) {
                        if (Constants.LOG_ERROR)
                            APLog.e(TAG, e.toString());
                    }
                } else {
                    mImageView.setImageBitmap(null);
                    mImageView.setVisibility(View.GONE);
                }

                mTitleTextView.setText(mTitles.get(position));
                mSelectElement = position;

                // Redraws the strip so the new selection gets the larger cell, and retries the
                // full image when the view above is still GONE.
                mGalleryAdapter.notifyDataSetChanged();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // All five lists must have the same length and now_element must be a valid index,
        // otherwise the get calls in onResume or onItemSelected throw IndexOutOfBoundsException.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mNowElement = extras.getInt("now_element");
            mSelectElement = mNowElement;
            mThumbUrls = extras.getStringArrayList("thumb_urls");
            mThumbKeys = extras.getStringArrayList("thumb_keys");
            mUrls = extras.getStringArrayList("urls");
            mKeys = extras.getStringArrayList("keys");
            mTitles = extras.getStringArrayList("titles");
        } else {
            // finish only schedules the close, so the rest of onCreate, including the service
            // bind, still runs.
            finish();
        }

        // Binds by the interface's class name as the action; BIND_AUTO_CREATE starts the service
        // if it is not running.
        bindService(new Intent(IPreloadFileService.class.getName()), mConnection,
                Context.BIND_AUTO_CREATE);

        mGestureDetector = new GestureDetector(new MyGestureListener());

    }

    @Override
    protected void onResume() {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onResume()");

        super.onResume();

        if (isFirst) {
            if (mGalleryAdapter == null) {
                mGalleryAdapter = new GalleryAdapter(ImageGalleryActivity_8.this, mThumbKeys);
                mGalleryView.setAdapter(mGalleryAdapter);
                // setSelection triggers onItemSelected for the starting item, which loads its full
                // image and sets mSelectElement.
                mGalleryView.setSelection(mNowElement);
                mTitleTextView.setText(mTitles.get(mNowElement));
            }

            mHandler.postDelayed(new Runnable() {
                public void run() {
                    /* preload the current item first, then its neighbours outward */
                    try {
                        // Each item adds its thumbnail pair and then its full-image pair, starting
                        // with the current item and then alternating after and before it. For
                        // example, with mNowElement 2 and four items the order is 2, 3, 1, 0,
                        // giving eight URLs.
                        ArrayList<String> tmpUrls = new ArrayList<String>();
                        ArrayList<String> tmpKeys = new ArrayList<String>();

                        tmpUrls.add(mThumbUrls.get(mNowElement));
                        tmpKeys.add(mThumbKeys.get(mNowElement));
                        tmpUrls.add(mUrls.get(mNowElement));
                        tmpKeys.add(mKeys.get(mNowElement));
                        // Runs while either side still has an index in range, so it stops only
                        // when both directions are exhausted.
                        for (int i = 1; ((mNowElement - i) >= 0)
                                || ((mNowElement + i) < mUrls.size()); i++) {
                            if ((mNowElement + i) < mUrls.size()) {
                                tmpUrls.add(mThumbUrls.get(mNowElement + i));
                                tmpKeys.add(mThumbKeys.get(mNowElement + i));
                                tmpUrls.add(mUrls.get(mNowElement + i));
                                tmpKeys.add(mKeys.get(mNowElement + i));
                            }
                            if ((mNowElement - i) >= 0) {
                                tmpUrls.add(mThumbUrls.get(mNowElement - i));
                                tmpKeys.add(mThumbKeys.get(mNowElement - i));
                                tmpUrls.add(mUrls.get(mNowElement - i));
                                tmpKeys.add(mKeys.get(mNowElement - i));
                            }
                        }
                        if (mPreloadFileService != null) {
                            mPreloadFileService.start(
                                    APUtility.getPreferenceThumbnailFolder(ImageGalleryActivity_8.this),
                                    tmpUrls, tmpKeys);
                        } else {
                            // When the service is not bound yet, the same runnable is reposted
                            // every second until it is bound or onDestroy clears the handler.
                            mHandler.postDelayed(this, 1000);
                        }
                    } catch (RemoteException e) {
                        if (Constants.LOG_ERROR)
                            APLog.e(TAG, e.toString());
                    }
                }
            }, 1000);

            // Cleared right after scheduling, so a resume while the runnable is still pending does
            // not queue a second preload.
            isFirst = false;
        }

    }

    @Override
    protected void onPause() {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onPause()");

        super.onPause();

    }

    @Override
    protected void onDestroy() {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onDestroy()");

        super.onDestroy();

        // Drops pending preload retries and queued result messages so nothing touches views or the
        // adapter after destruction.
        mHandler.removeCallbacksAndMessages(null);

        if (mPreloadFileService != null) {
            try {
                // Cancels the running preload before removing the callback, and both must happen
                // while still bound.
                mPreloadFileService.cancel();
                mPreloadFileService.unregisterCallback(mPreloadFileServiceCallback);
            } catch (RemoteException e) {
                if (Constants.LOG_ERROR)
                    APLog.e(TAG, e.toString());
            }
        }

        unbindService(mConnection);

        // System.gc is only a request; the recycle call is what frees the pixel memory of this
        // last bitmap.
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

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onCreateOptionsMenu()");

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.gallery_activity_8, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onPrepareOptionsMenu()");

        // The title is reset on every preparation and switched to the show text only while the
        // strip is GONE.
        menu.findItem(R.id.gallery_tool).setTitle(getString(R.string.menu_hide_menu));
        if (mGalleryView.getVisibility() == View.GONE) {
            menu.findItem(R.id.gallery_tool).setTitle(getString(R.string.menu_show_menu));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onOptionsItemSelected()");

        boolean ret = false;

        switch (item.getItemId()) {
        case R.id.gallery_tool:
            // Toggles the thumbnail strip between GONE and VISIBLE; the full image view is not
            // affected.
            if (mGalleryView.getVisibility() == View.GONE) {
                mGalleryView.setVisibility(View.VISIBLE);
            } else {
                mGalleryView.setVisibility(View.GONE);
            }
            ret = true;
            break;
        default:
            break;
        }
        return ret;
    }

    /**
     * Adapter over the thumbnail keys; getItem and getItemId both return the position, so items
     * are identified only by index.
     */
    public class GalleryAdapter extends BaseAdapter {

        private Context mContext;

        private ArrayList<String> mImageNames;

        private ViewHolder mHolder;

        public GalleryAdapter(Context context, ArrayList<String> keys) {
            mContext = context;
            mImageNames = keys;
            TypedArray typed = context.obtainStyledAttributes(R.styleable.Gallery);
            typed.recycle();
        }

        public int getCount() {
            return mImageNames.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Besides redrawing the strip, this retries loading the full image for mSelectElement
         * whenever the image view is still GONE. It is called on each selection and on preload
         * results FINISH and DONE.
         */
        @Override
        public void notifyDataSetChanged() {

            super.notifyDataSetChanged();

            // Only retries when the full image is hidden, so a displayed image is not decoded
            // again on each refresh.
            if (mImageView.getVisibility() == View.GONE) {
                File file = new File(
                        APUtility.getPreferenceThumbnailFolder(ImageGalleryActivity_8.this)
                                + "/" + mKeys.get(mSelectElement));
                // The full image is used only when no ".lock" file exists beside it.
                if (file.exists() && !new File(file.getPath() + ".lock").exists()) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                    opts.inSampleSize = APUtility.computeSampleSize(opts, -1, 786432);
                    opts.inJustDecodeBounds = false;
                    try {
                        mBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                        mImageView.setImageBitmapReset(mBitmap, true);
                        mImageView.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);
                    } catch (OutOfMemoryError e) {
                        if (Constants.LOG_ERROR)
                            APLog.e(TAG, e.toString());
                    }
                } else {
                    // Unlike onItemSelected, this branch also turns the spinner back on, so a
                    // missing or locked file keeps showing progress.
                    mImageView.setImageBitmap(null);
                    mImageView.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);
                }

            }

        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled view is reused only when it carries a ViewHolder tag; otherwise a fresh
            // item layout is inflated.
            if (convertView == null || v.getTag() == null) {
                LayoutInflater li = LayoutInflater.from(mContext);
                v = li.inflate(R.layout.gallery_item_8, null);
                v.setLayoutParams(new Gallery.LayoutParams(70, 70));
                mHolder = new ViewHolder();
                mHolder.imageView = (ImageView) v.findViewById(R.id.gallery_imageview);
                mHolder.imageView.setAdjustViewBounds(false);
                mHolder.imageProgress = (ProgressBar) v.findViewById(R.id.gallery_progress);
                v.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) v.getTag();
            }

            File file = new File(
                    APUtility.getPreferenceThumbnailFolder(ImageGalleryActivity_8.this)
                            + "/" + mImageNames.get(position));
            // Thumbnails are decoded without sampling. A missing thumbnail shows the item's
            // spinner until a later FINISH or DONE refresh redraws it.
            if (file.exists()) {
                try {
                    mBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    mHolder.imageView.setImageBitmap(mBitmap);
                    mHolder.imageProgress.setVisibility(View.GONE);
                } catch (OutOfMemoryError e) {
                    if (Constants.LOG_ERROR)
                        APLog.e(TAG, e.toString());
                }
            } else {
                mHolder.imageView.setImageBitmap(null);
                mHolder.imageProgress.setVisibility(View.VISIBLE);
            }

            // The selected cell is 90 by 90 and all others are 70 by 70; layout params are reset
            // on each call because views are recycled.
            if (mSelectElement == position) {
                v.setLayoutParams(new Gallery.LayoutParams(90, 90));
            } else {
                v.setLayoutParams(new Gallery.LayoutParams(70, 70));
            }

            return v;
        }

        private class ViewHolder {

            private ImageView imageView;
            private ProgressBar imageProgress;

        }
    }

    /**
     * Returning false lets the image view handle the touch itself, so pinch and pan still work
     * when no item change is made.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Horizontal drag distance: negative means a leftward swipe, which moves to the next
            // item through DPAD_RIGHT.
            int x = (int) e2.getX() - (int) e1.getX();

            // When the image is not zoomed, a drag of more than 30 pixels is enough. For example,
            // from x 200 to 150 gives -50, so the next item is shown.
            if (mImageView.getScale() <= 1) {
                boundaryPoint = 0;
                if (Math.abs(x) > 30) {
                    if (x < 0) {
                        mGalleryView.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                    } else if (x > 0) {
                        mGalleryView.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
                    }
                    return true;
                }
            } else {
                // When zoomed, a fling needs more than 60 pixels of drag and more than 200 of
                // horizontal velocity before it is considered at all.
                if (Math.abs(x) > 60 && Math.abs(velocityX) > (200)) {
                    Matrix m = mImageView.getImageMatrix();
                    Rect rect = mImageView.getDrawable().getBounds();
                    float[] values = new float[9];
                    // values[0] is the horizontal scale and values[2] the horizontal translation,
                    // so w0 and w1 are the image's left and right screen edges.
                    m.getValues(values);
                    // left and right edges of the scaled image on screen
                    float w0 = values[2];
                    float w1 = w0 + rect.width() * values[0];
                    int width = PlatformUtility.getDisplayWidth(ImageGalleryActivity_8.this);
                    // A right edge left of the screen width means the image does not fill the
                    // screen, so the fling changes the item. For example, width 400 at scale 1.5
                    // with w0 -100 gives w1 500, which is not below a 480 screen.
                    if ((int) w1 < width) {
                        boundaryPoint = 0;
                        if (x < 0) {
                            mGalleryView.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                        } else if (x > 0) {
                            mGalleryView.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
                        }
                        return true;
                    } else {
                        // Left edge exactly at the screen's left: the first fling only arms
                        // boundaryPoint and the next one moves to the previous item.
                        if ((int) Math.abs(w0) == 0) {
                            if (boundaryPoint > 0) {
                                mGalleryView.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
                            } else {
                                boundaryPoint++;
                            }
                        } else if ((int) w1 == width) {
                            if (boundaryPoint > 0) {
                                mGalleryView.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                            } else {
                                boundaryPoint++;
                            }
                        } else {
                            boundaryPoint = 0;
                        }
                        return true;
                    }
                }
            }
            // False when the thresholds are not met, leaving the gesture to the zoomable image
            // view.
            return false;
        }
    }

}
