/*
 * Reads a stream URL from the intent and plays it in a VideoView with a MediaController; without a
 * URL the screen closes.
 */
package com.galvonex.tl334.cloudbox;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.galvonex.tl334.cloudbox.utility.APLog;

/**
 * Plays the stream of the "video_url" extra full screen, with the usual playback controls.
 */
public class MediaPlayerActivity extends Activity
{
	private static final String TAG = MediaPlayerActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_activity);

		String url = getIntent().getStringExtra("video_url");
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "onCreate(), url=" + url);
		}
		if (url == null)
		{
			finish();
			return;
		}
		VideoView videoView = (VideoView) findViewById(R.id.player_video);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(Uri.parse(url));
		// start may be called before preparation ends; VideoView begins playback once the stream
		// is prepared.
		videoView.start();
	}
}
