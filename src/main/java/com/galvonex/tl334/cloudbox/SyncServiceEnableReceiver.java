/*
 * Reacts to any broadcast it is registered for by logging, then starting whichever service
 * declares the given action through an implicit intent.
 */
package com.galvonex.tl334.cloudbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvonex.tl334.cloudbox.utility.APLog;

public class SyncServiceEnableReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        APLog.e("call on-boot-completed", "com.galvonex.tl334.cloudbox.OBSERVE_NEW_PICTURE");
        context.startService(new Intent("com.galvonex.tl334.cloudbox.OBSERVE_NEW_PICTURE"));
    }
}
