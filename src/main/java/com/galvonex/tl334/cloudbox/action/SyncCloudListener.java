/*
 * Callback for code that wants to hear when cloud list syncing changes state.
 */
package com.galvonex.tl334.cloudbox.action;

public interface SyncCloudListener {
    public void onSyncCloudListStateChanged(SyncCloudState state);
}
