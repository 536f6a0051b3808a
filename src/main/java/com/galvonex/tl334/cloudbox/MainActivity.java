/*
 * Routes the launching intent without showing any UI of its own, then finishes. For ACTION_SEND
 * and ACTION_SEND_MULTIPLE, each stream URI becomes a file path taken from the content resolver's
 * DATA column or from the file URI. addSharedFile filters these paths into mFileList, which goes
 * to CloudSendToActivity. ACTION_GET_CONTENT waits for CloudSendToActivity's result and passes the
 * returned data URI back to the caller; any other launch opens MainListActivity.
 */
package com.galvonex.tl334.cloudbox;

import android.app.Activity;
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

public class MainActivity extends Activity
{
	private static String TAG = MainActivity.class.getSimpleName();
	
	private String mAction = null;
	/**
	 * Paths accepted by addSharedFile, kept in arrival order and sent as the file_list extra;
	 * rejected items are dropped, so the list may be empty.
	 */
	private ArrayList<String> mFileList = new ArrayList<String>();   //上傳多檔案利用
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "onCreate()");
		}
		super.onCreate(savedInstanceState);
		
		mAction = getIntent().getAction();
		
		Intent intent;
		if (mAction != null && mAction.equals(Intent.ACTION_SEND))
		{

			Bundle extras = getIntent().getExtras();
			if (extras.containsKey(Intent.EXTRA_STREAM))
			{
				Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
				String scheme = uri.getScheme();
				
				if (scheme.equals("content"))
				{
					// The path comes from the DATA column of the first row; if the provider has no
					// such column, the lookup throws, a toast is shown and the item is skipped.
					Cursor c = getContentResolver().query(uri, null, null, null, null);
					if (c != null)
					{
						c.moveToFirst();
						try
						{
							String filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
							addSharedFile(filePath);
						}
						catch (Exception e)
						{
							Toast.makeText(this, getString(R.string.alert_msg_failure_unsupport_type_upload), Toast.LENGTH_LONG).show(); 
						}
						c.close();
					}
					else
					{
						// The send screen still starts after this toast, with an empty list.
						Toast.makeText(this, getString(R.string.alert_msg_failure_unsupport_txt_upload), Toast.LENGTH_LONG).show(); 
					}
					
				}
				else if (scheme.equals("file"))
				{
					// File URIs use their path directly; any other scheme is ignored without a
					// message.
					addSharedFile(uri.getPath());
				}
			}
			else
			{
				Toast.makeText(this, getString(R.string.alert_msg_failure_unsupport_txt_upload),Toast.LENGTH_LONG).show(); 
			}
			
			intent = new Intent(this, CloudSendToActivity.class);
			intent.setAction(mAction);
			intent.putStringArrayListExtra("file_list", mFileList);
		}
		else if (mAction != null && mAction.equals(Intent.ACTION_GET_CONTENT))
		{
			intent = new Intent(this, CloudSendToActivity.class);
			intent.setAction(mAction);
			intent.setType(getIntent().getType());
			intent.putExtra("contentProvider", true);
			// Returns without finishing, so this activity stays to get the result in
			// onActivityResult under request code 1.
			startActivityForResult(intent, 1);
			return ;
		}// 上傳多檔案
		else if (mAction != null && mAction.equals(Intent.ACTION_SEND_MULTIPLE))
		{

			Bundle extras = getIntent().getExtras();
			if (extras.containsKey(Intent.EXTRA_STREAM))
			{
				// Each URI is handled as in the single case, except that a null cursor skips the
				// item without a toast and a DATA failure shows the photo-specific message.
				ArrayList<Parcelable> mList = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
				for (Parcelable pa : mList)
				{
					Uri uri = (Uri) pa;
					String scheme = uri.getScheme();
					
					if (scheme.equals("content"))
					{
						Cursor c = getContentResolver().query(uri, null, null, null, null);
						if (c != null)
						{
							c.moveToFirst();
							try
							{
								
								String filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
								addSharedFile(filePath);
							}
							catch (Exception e)
							{
								Toast.makeText(this, getString(R.string.alert_msg_failure_unsupport_photo_upload), Toast.LENGTH_LONG).show(); 
							}
							c.close();
						}
					}
					else if (scheme.equals("file"))
					{
						addSharedFile(uri.getPath());
					}
				}
			}
			else
			{
				Toast.makeText(this, getString(R.string.alert_msg_failure_unsupport_txt_upload), Toast.LENGTH_LONG).show(); 
			}
			
			intent = new Intent(this, CloudSendToActivity.class);
			intent.setAction(mAction);
			intent.putStringArrayListExtra("file_list", mFileList);
		}
		else
		{
			intent = new Intent(this, MainListActivity.class);
		}
		// Finishing right after the start keeps this router out of the back stack.
		startActivity(intent);
		// Close
		finish();
	}
	
	/**
	 * Rejects null paths and any path whose canonical form is the app's data directory or lies
	 * inside it. Canonical forms resolve ".." and symbolic links, and the separator suffix stops a
	 * sibling name from matching. Example: with data dir /data/data/app, /data/data/app/../app/f
	 * is refused while /data/data/appx/f is accepted. A canonicalization failure also refuses the
	 * path. The path is stored as given, not in canonical form.
	 */
	private void addSharedFile(String filePath)
	{
		if (filePath != null)
		{
			try
			{
				String canonical = new File(filePath).getCanonicalPath();
				String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
				if (canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator))
				{
					Toast.makeText(this, getString(R.string.alert_msg_failure_unsupport_type_upload), Toast.LENGTH_LONG).show();
					return;
				}
			}
			catch (IOException e)
			{
				Toast.makeText(this, getString(R.string.alert_msg_failure_unsupport_type_upload), Toast.LENGTH_LONG).show();
				return;
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.alert_msg_failure_unsupport_type_upload), Toast.LENGTH_LONG).show();
			return;
		}
		mFileList.add(filePath);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "onActivityResult()");
		}
		super.onActivityResult(requestCode, resultCode, data);
		// On RESULT_OK the data URI is passed back to the caller; on any other result it finishes
		// without setting a result, so the caller gets RESULT_CANCELED.
		if (resultCode == RESULT_OK)
		{
			Intent resultIntent = new Intent();
			resultIntent.setData(data.getData());
			setResult(RESULT_OK, resultIntent);
			finish();
		}
		else
		{
			finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "onConfigurationChanged()");
		}
		super.onConfigurationChanged(newConfig);
	}
}
