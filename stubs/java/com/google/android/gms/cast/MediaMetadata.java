// Stand-in for the Play services cast MediaMetadata: holds the media type, texts and images it is given.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaMetadata {

	public static final int MEDIA_TYPE_MOVIE = 1;
	public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
	public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";
	public static final String KEY_STUDIO = "com.google.android.gms.cast.metadata.STUDIO";

	private final int mMediaType;
	private final Map<String, String> mValues = new LinkedHashMap<String, String>();
	private final List<WebImage> mImages = new ArrayList<WebImage>();

	public MediaMetadata(int mediaType) {
		mMediaType = mediaType;
	}

	public int getMediaType() {
		return mMediaType;
	}

	/**
	 * Any key is accepted here, while Play services throws IllegalArgumentException when a
	 * predefined key of another type is given a string.
	 */
	public void putString(String key, String value) {
		mValues.put(key, value);
	}

	public String getString(String key) {
		return mValues.get(key);
	}

	public Set<String> keySet() {
		return mValues.keySet();
	}

	public void addImage(WebImage image) {
		mImages.add(image);
	}

	public List<WebImage> getImages() {
		return mImages;
	}
}
