package com.galvonex.tl334.cloudbox.utility;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The storages of the device: "externalSdCard" is a removable card when one is mounted
 * (SECONDARY_STORAGE lists them).
 */
public class ExternalStorage {

	private static final String EXTERNAL_SD_CARD = "externalSdCard";

	public static Map<String, File> getAllStorageLocations() {
		Map<String, File> map = new HashMap<String, File>();
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			for (String path : secondary.split(":")) {
				File dir = new File(path);
				if (path.length() > 0 && dir.isDirectory() && dir.canRead()) {
					map.put(EXTERNAL_SD_CARD, dir);
					break;
				}
			}
		}
		return map;
	}
}
