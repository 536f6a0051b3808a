/*
 * Log switches of the photo package, copied from the app-wide Constants so one edit controls both.
 */
package com.galvonex.tl334.cloudbox.photo;

public class Constants {

	// log
	public static final boolean LOG_DEBUG = com.galvonex.tl334.cloudbox.Constants.LOG_DEBUG;
	public static final boolean LOG_ERROR = com.galvonex.tl334.cloudbox.Constants.LOG_ERROR;

}
