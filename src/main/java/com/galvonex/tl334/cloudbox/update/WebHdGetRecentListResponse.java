package com.galvonex.tl334.cloudbox.update;

/**
 * The recent-file and favourite replies have the list shape, so they parse like a folder list.
 */
public class WebHdGetRecentListResponse extends WebHdGetListResponse {
}
