package com.galvonex.tl334.cloudbox.host;

import android.os.FileObserver;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's part: a device tells a FileObserver that a file written in its folder was closed
 * (CLOSE_WRITE); the JDK's WatchService, which Robolectric's own shadow uses, sees only changes, so a
 * change is told as CLOSE_WRITE here. As with inotify, one folder has one watch: the observer that
 * started watching it last gets its events. Named by the tests that watch folders (@Config).
 */
@Implements(FileObserver.class)
public class ShadowClosingFileObserver {

	private static final Map<String, ShadowClosingFileObserver> WATCHES = new ConcurrentHashMap<>();

	@RealObject private FileObserver real;
	private String dir;
	private WatchService watch;

	@Implementation
	protected void __constructor__(List<File> files, int mask) {
		dir = files.get(0).getAbsolutePath();
	}

	@Implementation
	protected synchronized void startWatching() {
		if (watch != null) return;
		try {
			watch = FileSystems.getDefault().newWatchService();
			new File(dir).toPath().register(watch, StandardWatchEventKinds.ENTRY_MODIFY);
		} catch (IOException e) {
			return;
		}
		WATCHES.put(dir, this);
		final WatchService service = watch;
		new Thread(() -> {
			try {
				for (WatchKey key = service.take(); ; key = service.take()) {
					for (WatchEvent<?> event : key.pollEvents()) {
						if (event.context() != null && WATCHES.get(dir) == this) {
							real.onEvent(FileObserver.CLOSE_WRITE, event.context().toString());
						}
					}
					key.reset();
				}
			} catch (Exception closed) {
			}
		}, "FileObserver " + dir).start();
	}

	@Implementation
	protected synchronized void stopWatching() {
		if (watch == null) return;
		WATCHES.remove(dir, this);
		try {
			watch.close();
		} catch (IOException ignored) {
		}
		watch = null;
	}
}
