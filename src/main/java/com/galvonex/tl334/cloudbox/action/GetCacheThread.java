package com.galvonex.tl334.cloudbox.action;

import android.content.Context;

import com.galvonex.tl334.cloudbox.R;
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the downloaded copies of cloud files on its own thread and reports through the
 * GetLocalState. Command 2 lists them; command 3 deletes the copy at parameter 0 (its cloud parent
 * path) + "/" + parameter 1 (its name) and lists them again.
 */
public class GetCacheThread extends GetLocalThread {

	private static final String TAG = GetCacheThread.class.getSimpleName();

	public GetCacheThread(Context context, GetLocalState state, int cmd, ArrayList<String> parameter) {
		super(context, state, cmd, parameter);
	}

	@Override
	public void run() {
		if (Constants.LOG_DEBUG)
			APLog.d(TAG, "run(), cmd=" + mCmd);

		if (mCmd == 3) {
			File file = new File(APUtility.getPreferenceDownloadFolder(mContext) + mParameters.get(0) + "/" + mParameters.get(1));
			if (!APUtility.deleteFileOrDir(file)) {
				finish(GetLocalState.Result.FAILURE, mContext.getString(R.string.alert_msg_failure_read_write_limit));
				return;
			}
		}

		mState.setParent(APUtility.getPreferenceDownloadFolder(mContext));
		mState.setResultData(CloudDBUtility.getDBCacheFileList(mContext));
		finish(GetLocalState.Result.SUCCESS, null);
	}
}
