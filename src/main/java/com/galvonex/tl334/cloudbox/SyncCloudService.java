/*
 * Service that watches camera folders and queues new photos, and videos when allowed, for cloud
 * upload. onCreate makes FileObservers for the internal DCIM folder, for the external card's DCIM
 * folder when one is found, and, through setFileObserver, for the folders below them, then starts
 * them. Each observer's onEvent checks a new file against the upload preferences and a shared ring
 * of recently queued paths, then calls queueUploadList. That method adds the file to the
 * pending-uploads table, then walks the whole table and starts an upload for each row it removes.
 * onDestroy stops every observer in the list.
 */
package com.galvonex.tl334.cloudbox;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.FileObserver;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.galvonex.tl334.cloudbox.action.SyncCloudListener;
import com.galvonex.tl334.cloudbox.action.SyncCloudState;
import com.galvonex.tl334.cloudbox.action.UploadCloudAsyncTask;
import com.galvonex.tl334.cloudbox.data.Database;
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.galvonex.tl334.cloudbox.utility.DigestUtility;
import com.galvonex.tl334.cloudbox.utility.ExternalStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class SyncCloudService extends Service implements
		SyncCloudListener {

	private static final String TAG = "FileService";
	private SQLiteDatabase mDb;
	private Context mContext;
	private SyncCloudState mSyncCloudListState;
	private Database database;
	private static String lastPicPath = "init.jpg";
	/**
	 * Ring of the most recently queued full paths, shared by all observers because it is static;
	 * slots that are still null never match a path.
	 */
	private static String[] lastPicArray = new String[100];
	/**
	 * Slot of the newest entry; it is advanced before each write, so the first path goes into slot
	 * 1.
	 */
	private static int picIndex = 0;
	/**
	 * Holds every observer made by onCreate and setFileObserver; onDestroy stops only the ones in
	 * this list.
	 */
	private List<SDCardListener> mFileObserverList = new ArrayList<SDCardListener>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

	  	super.onCreate();
	  	Log.e(TAG, "onCreate log:"+Constants.LOCAL_INTERNAL_STORAGE+"/DCIM/");
	  	mContext = this;
	  	String mExternalDcimFolder;
	  	// The internal camera root is watched only if listFiles returns an array, that is, the
	  	// folder exists and can be listed.
	  	String mDcimFolder = Constants.LOCAL_INTERNAL_STORAGE+"/DCIM/";
	  	File fileDir = new File(mDcimFolder);
	  	File[] file   = fileDir.listFiles();
	  	SDCardListener fileObserver = new SDCardListener(mDcimFolder);

	  	if (file==null) {
		}else{
		mFileObserverList.add(fileObserver);
		setFileObserver(mDcimFolder);

		for (SDCardListener o : mFileObserverList) {
			// Starts every observer collected so far.
			o.startWatching();
		}
	  	}
	  	boolean sdLocatorKitKat = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	            sdLocatorKitKat = false;
		}
		if(!sdLocatorKitKat)
		{
		  	// When no external card is found, or its DCIM folder can't be listed, no further
		  	// folders are watched.
		  	File externalSdCard = ExternalStorage.getAllStorageLocations().get("externalSdCard");
		  	SDCardListener fileObserverExrernal;
		  	 mExternalDcimFolder = externalSdCard+"/DCIM/";
		  	File fileDir1 = new File(mExternalDcimFolder);
		  	File[] exFile   = fileDir1.listFiles();
		  	if( externalSdCard==null || exFile == null)
		  	{
		  		
		  	}else
		  	{
			  	fileObserverExrernal = new SDCardListener(externalSdCard+"/DCIM/");
		
			  	mFileObserverList.add(fileObserverExrernal);
				setFileObserver(externalSdCard+"/DCIM/");
				// Starts all observers in the list, both the internal ones and those just added.
				for (SDCardListener o : mFileObserverList) {
					o.startWatching();
				}
		  	}
		}else{
			SDCardListener fileObserverExrernal;
	        String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,MediaStore.Images.Media.DATE_TAKEN,MediaStore.Images.Media.MIME_TYPE };
	        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_TAKEN+" DESC");
	        if (cursor != null) {
	        	cursor.moveToFirst();
        		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        		try{
        			int sep = cursor.getString(column_index).lastIndexOf("/");
	        		APLog.e("sdcard_path", cursor.getString(column_index).substring(0, sep));
	        		
	        			fileObserverExrernal = new SDCardListener(cursor.getString(column_index).substring(0, sep));
	        			
	        			mFileObserverList.add(fileObserverExrernal);
	        			
	        			setFileObserver(cursor.getString(column_index).substring(0, sep));
	        			for (SDCardListener o : mFileObserverList) {
	        				o.startWatching();
	        			}
	        		}catch(CursorIndexOutOfBoundsException i)
	        		{
	        			
	        		}
	        }
		}
	}
	
	@Override
	public void onDestroy() {
	   	super.onDestroy();
	   	APLog.d(TAG, "onDestroy");
	   	// Stops each observer so no more events reach the service once it is destroyed.
	   	for (SDCardListener o : mFileObserverList) {
		o.stopWatching();
	   	}
	}
	
	/**
	 * Adds observers for the subfolders of dir by a breadth-first walk over a queue of folders;
	 * first-level folders whose absolute path contains a dot are left out, while deeper folders
	 * are taken whatever their names.
	 */
	private List<File> setFileObserver(String dir) {

		ArrayList<File> fileList = new ArrayList<File>();
		LinkedList<File> list = new LinkedList<File>();
		File fileDir = new File(dir);
		File[] file = fileDir.listFiles();
		if (file != null) {
			for (int i = 0; i < file.length; i++) {
				if (file[i].isDirectory()) {
					if (!file[i].getAbsolutePath().contains(".")) {
						list.add(file[i]);
						
						SDCardListener fileObserver = new SDCardListener(
							file[i].getAbsolutePath());
						
						mFileObserverList.add(fileObserver);
					}
				}
			}
		// Walk all subfolders and add an observer for each of them
		while (!list.isEmpty()) {
			// Each folder taken from the queue gets an observer and its child folders are queued,
			// so the walk reaches every depth.
			File tmp = list.removeFirst();
			if (tmp.isDirectory()) {
				
				SDCardListener fileObserver = new SDCardListener(
						tmp.getAbsolutePath());
				
				mFileObserverList.add(fileObserver);
				file = tmp.listFiles();
				if (file != null) {
					for (int i = 0; i < file.length; i++) {
						if (file[i].isDirectory()) {
							list.add(file[i]);
							
							SDCardListener fileObserver1 = new SDCardListener(
									file[i].getAbsolutePath());
							
							mFileObserverList.add(fileObserver1);
						}
					}
				}
			}
		}
		}
		return fileList;
	}

	class SDCardListener extends FileObserver {

		/**
		 * Folder this observer watches; onEvent joins it with the event's relative name to get the
		 * full path.
		 */
		private String mAbsolutePath;

		public SDCardListener(String path, int mask) {
			super(path, mask);
		}


		public SDCardListener(String path) {
			super(path);
			mAbsolutePath = path;
		}

		@Override
		public void onEvent(int event, String path) {

			// Keep only the event type bits
			event = event & '\u0FFF';
			// Only a file closed after writing or moved into the folder counts as new; every other
			// event is ignored.
			switch (event) {
			case FileObserver.CLOSE_WRITE:
			case FileObserver.MOVED_TO:
				if (path != null)
				{
					// Names ending in .jpg or .JPG always qualify and .mp4 only when the camera
					// upload type is all; the check is case-sensitive, so IMG_1.jpg passes and
					// clip.MP4 does not.
					if(path.endsWith(".jpg") || path.endsWith(".JPG") || ( path.endsWith(".mp4") && APUtility.getPreferenceCameraUploadType(mContext).equalsIgnoreCase("all") ))
					{
						// The camera-upload switch must be on and the full path must not be in the
						// ring, so a file reported twice, for example moved in and then closed, is
						// queued only once.
						if(APUtility.getPreferenceCameraUpload(getBaseContext()))
						if (!Arrays.asList(lastPicArray).contains(mAbsolutePath + "/" + path))
						{
							queueUploadList(getBaseContext(), mAbsolutePath, path);
							// Remember recently queued files in a ring buffer
							picIndex = (picIndex + 1) % lastPicArray.length;
							lastPicArray[picIndex] = mAbsolutePath + "/" + path;
						}
					}
				}
				break;
			case FileObserver.CLOSE_NOWRITE:
			default:
				break;
			}
		}
		

	}

	/**
	 * Opens its own Database connection on each call, adds one file to the pending table, then
	 * walks every pending row.
	 */
	public void queueUploadList(Context mContext, String mPath, String mName)
	{
		database = new Database(mContext);
		database.connect();
		// The MD5 covers folder and name joined without a slash: /DCIM/Camera and a.jpg hash the
		// text /DCIM/Cameraa.jpg, while the stored path is /DCIM/Camera/a.jpg.
		database.addToPendingUploads(mPath+"/"+mName, mName, DigestUtility.MD5((mPath+mName).getBytes()),  "jpg");
		Cursor files = database.getPendingUploads(null);
		int count = files.getCount();
		APLog.d("c", "pendIngUploadCount:"+count+"Path:"+mPath+"|"+mName);
		// Each queued file is taken off the queue and uploaded into the cloud root.
		while (files.moveToNext()) {
			// An upload is started only when removePendingUpload returns true for the row's md5; a
			// row it fails to remove is not uploaded here.
			if (database.removePendingUpload(files.getString(files.getColumnIndex("md5")))) {
				new UploadCloudAsyncTask(mContext, Constants.CLOUD_ROOT_PATH, Constants.CLOUD_ROOT_PATH,
						files.getString(files.getColumnIndex("path")), true).execute(0);
			}
		}
		files.close();
	}
	

	@SuppressWarnings("unused")
	@Override
	public void onSyncCloudListStateChanged(SyncCloudState state) {
		if (Constants.LOG_DEBUG) {
			APLog.d("c", "onSyncCloudListStateChanged()");
		}
		if (state != null && state == mSyncCloudListState) {
			return;
		}
	}
	
}
