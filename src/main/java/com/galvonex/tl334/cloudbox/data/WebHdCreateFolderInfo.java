/*
 * Adds nothing to the inherited ok flag and message of folder creation.
 */
package com.galvonex.tl334.cloudbox.data;

public class WebHdCreateFolderInfo extends WebHdResultInfo {
}
