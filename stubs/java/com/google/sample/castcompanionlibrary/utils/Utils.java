// Stand-in for the Chromecast companion library's Utils: turns a cast MediaInfo into a Bundle and back.
package com.google.sample.castcompanionlibrary.utils;

import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;

public class Utils {

	private static final String KEY_CONTENT_ID = "content-id";
	private static final String KEY_CONTENT_TYPE = "content-type";
	private static final String KEY_STREAM_TYPE = "stream-type";
	private static final String KEY_MEDIA_TYPE = "media-type";
	private static final String KEY_METADATA = "metadata";
	private static final String KEY_IMAGES = "images";

	public static Bundle fromMediaInfo(MediaInfo info) {
		if (info == null) {
			return null;
		}
		Bundle bundle = new Bundle();
		bundle.putString(KEY_CONTENT_ID, info.getContentId());
		bundle.putString(KEY_CONTENT_TYPE, info.getContentType());
		bundle.putInt(KEY_STREAM_TYPE, info.getStreamType());
		MediaMetadata metadata = info.getMetadata();
		if (metadata != null) {
			Bundle values = new Bundle();
			// Every metadata key is copied here, while the companion library's Utils copies only
			// the title, subtitle and studio.
			for (String key : metadata.keySet()) {
				values.putString(key, metadata.getString(key));
			}
			ArrayList<String> images = new ArrayList<String>();
			for (WebImage image : metadata.getImages()) {
				images.add(image.getUrl().toString());
			}
			bundle.putInt(KEY_MEDIA_TYPE, metadata.getMediaType());
			bundle.putBundle(KEY_METADATA, values);
			bundle.putStringArrayList(KEY_IMAGES, images);
		}
		return bundle;
	}

	public static MediaInfo toMediaInfo(Bundle bundle) {
		if (bundle == null) {
			return null;
		}
		MediaInfo.Builder builder = new MediaInfo.Builder(bundle.getString(KEY_CONTENT_ID))
				.setContentType(bundle.getString(KEY_CONTENT_TYPE))
				.setStreamType(bundle.getInt(KEY_STREAM_TYPE));
		Bundle values = bundle.getBundle(KEY_METADATA);
		if (values != null) {
			// The media type is carried over here, while the library rebuilds every item as
			// MEDIA_TYPE_MOVIE.
			MediaMetadata metadata = new MediaMetadata(bundle.getInt(KEY_MEDIA_TYPE));
			for (String key : values.keySet()) {
				metadata.putString(key, values.getString(key));
			}
			ArrayList<String> images = bundle.getStringArrayList(KEY_IMAGES);
			if (images != null) {
				for (String url : images) {
					metadata.addImage(new WebImage(Uri.parse(url)));
				}
			}
			builder.setMetadata(metadata);
		}
		return builder.build();
	}
}
