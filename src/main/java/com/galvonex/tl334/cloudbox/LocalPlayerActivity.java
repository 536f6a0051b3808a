/*
 * Rebuilds a cast MediaInfo from the launching intent, titles the screen after its metadata and
 * streams its content id in a VideoView; once the video is prepared, the listener either starts
 * playback or shows the controls.
 */
package com.galvonex.tl334.cloudbox;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.galvonex.tl334.cloudbox.utility.APLog;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.sample.castcompanionlibrary.utils.Utils;

/**
 * Plays on this device the cast media of the "media" extra (a Bundle of Utils.fromMediaInfo). With
 * "shouldStart" false it waits on its controls for the user to start.
 */
public class LocalPlayerActivity extends Activity
{
	private static final String TAG = LocalPlayerActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_activity);

		MediaInfo media = Utils.toMediaInfo(getIntent().getBundleExtra("media"));
		final boolean shouldStart = getIntent().getBooleanExtra("shouldStart", false);
		// Without media to play, the screen closes at once.
		if (media == null)
		{
			finish();
			return;
		}
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "onCreate(), media=" + media.getContentId());
		}
		// The title is set only when metadata exists and carries a title.
		if (media.getMetadata() != null && media.getMetadata().getString(MediaMetadata.KEY_TITLE) != null)
		{
			setTitle(media.getMetadata().getString(MediaMetadata.KEY_TITLE));
		}

		final VideoView videoView = (VideoView) findViewById(R.id.player_video);
		final MediaController controller = new MediaController(this);
		videoView.setMediaController(controller);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer player)
			{
				if (shouldStart)
				{
					videoView.start();
				}
				else
				{
					// A timeout of 0 keeps the controls shown until they are hidden, so the user
					// can press play.
					controller.show(0);
				}
			}
		});
		// The content id is used as the stream's URI; the prepared listener is set first, so it
		// receives the callback.
		videoView.setVideoURI(Uri.parse(media.getContentId()));
	}
}
