/*
 * Adds nothing; a delete reply is just the inherited flag and message.
 */
package com.galvonex.tl334.cloudbox.data;

public class WebHdDeleteFileInfo extends WebHdResultInfo {
}
