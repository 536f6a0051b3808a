package com.galvonex.tl334.cloudbox.action;

import android.content.Context;

import com.galvonex.tl334.cloudbox.R;
import com.galvonex.tl334.cloudbox.data.ListInfo;
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;
import com.galvonex.tl334.cloudbox.utility.MimeTypeUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists a local folder on its own thread and reports through the GetLocalState.
 * Command 0 lists parameter 0; command 1 deletes parameter 0 + "/" + parameter 1 and lists
 * parameter 0 again.
 */
public class GetLocalThread extends Thread {

	private static final String TAG = GetLocalThread.class.getSimpleName();

	protected Context mContext;
	protected GetLocalState mState;
	protected ArrayList<String> mParameters;
	protected int mCmd;

	public GetLocalThread(Context context, GetLocalState state, int cmd, ArrayList<String> parameter) {
		mContext = context;
		mState = state;
		mCmd = cmd;
		mParameters = parameter;
	}

	@Override
	public void start() {
		// RUNNING is set before the thread runs, so it can never overwrite FINISHED.
		mState.setState(GetLocalState.State.RUNNING);
		super.start();
	}

	@Override
	public void run() {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "run(), cmd=" + mCmd);

		String folder = mParameters.get(0);

		if (mCmd == 1 && !APUtility.deleteFileOrDir(new File(folder, mParameters.get(1)))) {
			finish(GetLocalState.Result.FAILURE, mContext.getString(R.string.alert_msg_failure_read_write_limit));
			return;
		}

		ArrayList<ListInfo> infos = listFolder(folder);
		if (infos == null) {
			finish(GetLocalState.Result.FAILURE, mContext.getString(R.string.alert_msg_failure_read_write_limit));
			return;
		}
		mState.setParent(folder);
		mState.setResultData(infos);
		finish(GetLocalState.Result.SUCCESS, null);
	}

	protected void finish(GetLocalState.Result result, String message) {
		mState.setMessage(message);
		mState.setResult(result);
		mState.setState(GetLocalState.State.FINISHED);
	}

	/**
	 * Folders (type 1) and files (type 2) of the folder, hidden ones left out, in ListInfo order;
	 * null when the folder cannot be read.
	 */
	private static ArrayList<ListInfo> listFolder(String folder) {
		File[] files = new File(folder).listFiles();
		if (files == null) {
			return null;
		}
		ArrayList<ListInfo> infos = new ArrayList<ListInfo>();
		for (File file : files) {
			String name = file.getName();
			if (name.startsWith(".")) {
				continue;
			}
			long mtime = file.lastModified();
			String summary = APUtility.getDefaultDateFormat(mtime);
			if (file.isDirectory()) {
				infos.add(new ListInfo(null, null, folder, name, 0, mtime, null, 1, summary,
						R.drawable.ic_format_folder, 0, false, null));
			} else {
				int dot = name.lastIndexOf(".");
				String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
				summary += " , " + APUtility.getByteUnitString(file.length());
				infos.add(new ListInfo(null, null, folder, name, file.length(), mtime, extension, 2, summary,
						MimeTypeUtility.getFileExtensionResource(extension), 0, false, null));
			}
		}
		Collections.sort(infos);
		return infos;
	}
}
