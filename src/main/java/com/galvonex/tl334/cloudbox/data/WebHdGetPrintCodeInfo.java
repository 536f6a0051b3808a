package com.galvonex.tl334.cloudbox.data;

/**
 * A print code; getUrl() holds the code.
 */
public class WebHdGetPrintCodeInfo extends WebHdShareFileInfo {
}
