// Stand-in for xUtils' RequestParams: holds the body files and query strings it is given.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

	private final Map<String, File> mBodyParams = new LinkedHashMap<String, File>();
	private final Map<String, String> mQueryParams = new LinkedHashMap<String, String>();

	public void addBodyParameter(String name, File file) {
		mBodyParams.put(name, file);
	}

	public void addQueryStringParameter(String name, String value) {
		mQueryParams.put(name, value);
	}
}
