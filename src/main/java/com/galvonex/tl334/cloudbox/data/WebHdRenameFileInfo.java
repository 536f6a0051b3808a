/*
 * Adds nothing; a rename reply is just the inherited flag and message.
 */
package com.galvonex.tl334.cloudbox.data;

public class WebHdRenameFileInfo extends WebHdResultInfo {
}
