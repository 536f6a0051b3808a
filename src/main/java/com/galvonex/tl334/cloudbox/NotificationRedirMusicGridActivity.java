/*
 * Receives a share, multi-share or pick-content intent and forwards it without showing a layout of
 * its own. Shared stream URIs become file paths that go to CloudSendToActivity as the "file_list"
 * string list. A GET_CONTENT request is relayed to CloudSendToActivity for a result, which
 * onActivityResult passes back to the caller. Any other action opens MainListActivity in gallery
 * mode. Paths reach mFileList only through addSharedFile, which drops nulls and anything that
 * canonicalizes into this app's data directory.
 */
package com.galvonex.tl334.cloudbox;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Toast;

import com.galvonex.tl334.cloudbox.utility.APLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class NotificationRedirMusicGridActivity extends Activity {

    private static String TAG = "MainActivity";

    private String mAction = null;
    /**
     * Filled only during onCreate. It stays empty when a share carries no usable path, and it is
     * still forwarded in that case.
     */
    private ArrayList<String> mFileList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        Intent intent = null;
        mAction = getIntent().getAction();
        if (mAction != null && mAction.equals("android.intent.action.SEND")) {// Intent share to ......
            Bundle extras = getIntent().getExtras();
            // Without EXTRA_STREAM a toast is shown, yet the code below still opens
            // CloudSendToActivity, with an empty list.
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                String scheme = uri.getScheme();
                ContentResolver cr;
                Cursor c;
                // Only the content and file schemes yield a path; any other scheme adds nothing to
                // the list.
                if (scheme.equals("content")) {
                    //1. ContentProvider
                    cr = getContentResolver();
                    c = cr.query(uri, null, null, null, null);
                    if (c != null) {
                        try {
                            // A content URI is resolved to a file path through the _data column of its
                            // first row. Nothing is added if the provider has no such column or no
                            // rows.
                            int dataIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
                            if (c.moveToFirst() && dataIndex >= 0) {
                                String filePath = c.getString(dataIndex);
                                addSharedFile(filePath);
                            }
                        } finally {
                            // Closing in finally releases the cursor even when reading the column
                            // throws.
                            c.close();
                        }
                    }
                } else if (scheme.equals("file")) {
                    //2. File
                    addSharedFile(uri.getPath());
                }
            } else {
                Toast.makeText(NotificationRedirMusicGridActivity.this, getString(R.string.alert_msg_failure_unsupport_txt_upload), Toast.LENGTH_LONG).show();
            }

            intent = new Intent(NotificationRedirMusicGridActivity.this, CloudSendToActivity.class);
            intent.setAction(mAction);
            intent.putStringArrayListExtra("file_list", mFileList);

        } else if (mAction != null && mAction.equals("android.intent.action.GET_CONTENT")) {// Intent client program to choose a cloud file
            intent = new Intent(NotificationRedirMusicGridActivity.this, CloudSendToActivity.class);
            intent.setAction(mAction);
            intent.putExtra("contentProvider", true);
            // The request code 1 is not checked in onActivityResult. Returning here skips the
            // finish() at the end, so this activity stays alive to receive that result.
            startActivityForResult(intent, 1);
            return;

        } else if (mAction != null && mAction.equals("android.intent.action.SEND_MULTIPLE")) {// Intent multiple to ......
            Bundle extras = getIntent().getExtras();
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                // Each stream URI is resolved the same way as in the single SEND case. The list
                // keeps the extras' order, minus any entry that yields no path.
                ArrayList<Parcelable> mList = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
                for (Parcelable pa : mList) {
                    Uri uri = (Uri) pa;

                    String scheme = uri.getScheme();
                    ContentResolver cr;
                    Cursor c;
                    if (scheme.equals("content")) {
                        //1. ContentProvider
                        cr = getContentResolver();
                        c = cr.query(uri, null, null, null, null);
                        if (c != null) {
                            try {
                                int dataIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
                                if (c.moveToFirst() && dataIndex >= 0) {
                                    String filePath = c.getString(dataIndex);
                                    addSharedFile(filePath);
                                }
                            } finally {
                                c.close();
                            }
                        }
                    } else if (scheme.equals("file")) {
                        //2. File
                        addSharedFile(uri.getPath());
                    }
                }
            } else {
                Toast.makeText(NotificationRedirMusicGridActivity.this, getString(R.string.alert_msg_failure_unsupport_txt_upload), Toast.LENGTH_LONG).show();
            }

            intent = new Intent(NotificationRedirMusicGridActivity.this, CloudSendToActivity.class);
            intent.setAction(mAction);
            intent.putStringArrayListExtra("file_list", mFileList);

        } else {
            // A null or unrecognized action lands here.
            intent = new Intent(NotificationRedirMusicGridActivity.this, MainListActivity.class);
            intent.putExtra(MainListActivity.GALLERY_KEY, true);
        }

        // Finishing right after starting the target keeps this activity out of the back stack.
        startActivity(intent);
        finish();
    }

    private void addSharedFile(String path) {
        if (path == null || isInAppDataDir(path)) {
            return;
        }
        mFileList.add(path);
    }

    private boolean isInAppDataDir(String path) {
        try {
            // getCanonicalPath resolves ".." segments and symbolic links before the comparison.
            // For example, with dataDir /d/app, the path /d/app/x/../y becomes /d/app/y and is
            // matched.
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            // Appending the separator keeps a sibling such as /d/app2/f from matching the prefix
            // /d/app.
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be canonicalized is treated as inside the data directory, so it
            // is dropped rather than forwarded.
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onActivityResult()");
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK copies the chosen URI into a fresh intent. Any other code finishes
        // without setResult, so the caller receives the default RESULT_CANCELED.
        if (resultCode == RESULT_OK) {
            Intent resultIntent = new Intent();
            resultIntent.setData(data.getData());
            setResult(RESULT_OK, resultIntent);
            finish();

        } else {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (Constants.LOG_DEBUG)
            APLog.d(TAG, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
    }
}
