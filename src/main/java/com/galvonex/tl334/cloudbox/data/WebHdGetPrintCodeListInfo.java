package com.galvonex.tl334.cloudbox.data;

/**
 * The print code listing: a folder listing whose file rows are grouped by kiosk type, each
 * group after a header row.
 */
public class WebHdGetPrintCodeListInfo extends WebHdGetListInfo {
}
