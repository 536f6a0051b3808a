package com.galvonex.tl334.cloudbox.data;

/**
 * Where and with which one-time values a file is uploaded: the same fields as a download.
 */
public class WebHdPutFileInfo extends WebHdGetFileInfo {
}
