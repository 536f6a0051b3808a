/*
 * Keeps a copied play list and one MediaPlayer at a time, moving through Stopped, Preparing,
 * Playing and Paused. playTrack creates a player and prepares it asynchronously, onPrepared starts
 * it, and onCompletion picks the next index. processStopRequest releases the player and drops the
 * foreground notification. Clients bind through LocalBinder and call the play, pause, seek and
 * query methods on the service object directly.
 */
package com.galvonex.tl334.cloudbox;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.galvonex.tl334.cloudbox.data.MediaInfo;
import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;

import java.util.ArrayList;
import java.util.Random;

/**
 * Plays the cloud music list in the background, one track after another (in order or shuffled
 * after the stored play type), with a notification while a track is loaded. The music screen binds
 * to it in the same process.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	private static final String TAG = MediaPlayerService.class.getSimpleName();

	/**
	 * A fixed id, so each startForeground replaces the previous track's notification rather than
	 * adding another.
	 */
	private static final int NOTIFICATION_ID = 1912223371;

	public enum Cycle
	{
		AutoNext
	}

	/**
	 * Playing and Paused are the only states with a prepared player; the position and seek methods
	 * check for them.
	 */
	private enum State
	{
		Stopped, Preparing, Playing, Paused
	}

	public class LocalBinder extends Binder
	{
		public MediaPlayerService getService()
		{
			return MediaPlayerService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();
	private final Random mRandom = new Random();

	/**
	 * Null whenever mState is Stopped; processStopRequest releases and clears it.
	 */
	private MediaPlayer mPlayer;
	private State mState = State.Stopped;
	private ArrayList<MediaInfo> mPlayList = new ArrayList<MediaInfo>();
	/**
	 * -1 means no track is chosen; play then starts at 0, and in-order next gives (-1 + 1) % size
	 * = 0.
	 */
	private int mPlayingTrack = -1;
	private String mPlayingId;
	// 0 plays the list in order, anything else shuffles
	private int mPlayType;

	@Override
	public void onCreate()
	{
		super.onCreate();
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "onCreate()");
		}
		setPlayType();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	@Override
	public void onDestroy()
	{
		processStopRequest();
		super.onDestroy();
	}

	public void setPlayList(ArrayList<MediaInfo> playList)
	{
		// The copy means later changes to the caller's list do not alter what plays.
		mPlayList = new ArrayList<MediaInfo>(playList);
	}

	public void setPlayingTrack(int track)
	{
		mPlayingTrack = track;
	}

	public int getPlayingTrack()
	{
		return mPlayingTrack;
	}

	/**
	 * The id of the loaded track, or null when stopped.
	 */
	public String getPlayingId()
	{
		return mPlayingId;
	}

	public String getTitle()
	{
		// An index outside the list, such as -1 or one left over from a longer list, gives an
		// empty title.
		if (mPlayingTrack < 0 || mPlayingTrack >= mPlayList.size())
		{
			return "";
		}
		return mPlayList.get(mPlayingTrack).getTitle();
	}

	public void setPlayType()
	{
		mPlayType = APUtility.getPreferenceMediaPlayType(this);
	}

	public boolean isPlaying()
	{
		return mState == State.Playing;
	}

	public boolean isPause()
	{
		return mState == State.Paused;
	}

	public boolean isPreparing()
	{
		return mState == State.Preparing;
	}

	public int getPosition()
	{
		return (mState == State.Playing || mState == State.Paused) ? mPlayer.getCurrentPosition() : 0;
	}

	public int getDuration()
	{
		return (mState == State.Playing || mState == State.Paused) ? mPlayer.getDuration() : 0;
	}

	public void setPosition(int position)
	{
		if (mState == State.Playing || mState == State.Paused)
		{
			mPlayer.seekTo(position);
		}
	}

	/**
	 * Pauses a playing track, resumes a paused one, and starts the current track (the first when
	 * none is chosen) when stopped.
	 */
	public void processPlayPauseRequest()
	{
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "processPlayPauseRequest(), state=" + mState);
		}
		switch (mState)
		{
			case Playing:
				mPlayer.pause();
				mState = State.Paused;
				break;
			case Paused:
				mPlayer.start();
				mState = State.Playing;
				break;
			case Stopped:
				// Preparing falls through to default: requests are ignored until the player is
				// prepared.
				playTrack(mPlayingTrack < 0 ? 0 : mPlayingTrack);
				break;
			default:
				break;
		}
	}

	public void processStopRequest()
	{
		if (mPlayer != null)
		{
			mPlayer.release();
			mPlayer = null;
		}
		mState = State.Stopped;
		mPlayingId = null;
		stopForeground(true);
	}

	public void playNextSong(Cycle cycle)
	{
		if (mPlayList.isEmpty())
		{
			return;
		}
		int next;
		if (mPlayType == 0)
		{
			// With 5 tracks and track 4 playing, (4 + 1) % 5 = 0 wraps around to the first track.
			next = (mPlayingTrack + 1) % mPlayList.size();
		}
		else
		{
			next = mRandom.nextInt(mPlayList.size());
		}
		// The old player is released before playTrack creates the next one.
		processStopRequest();
		playTrack(next);
	}

	private void playTrack(int track)
	{
		// An index past the end, which is every index on an empty list, leaves the state and the
		// player untouched.
		if (track >= mPlayList.size())
		{
			return;
		}
		MediaInfo info = mPlayList.get(track);
		mPlayingTrack = track;
		// Set before preparing, so getPlayingId names the track while it loads.
		mPlayingId = info.getVlogId();
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// A partial wake lock keeps the CPU running during playback with the screen off.
		mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		try
		{
			mPlayer.setDataSource(info.getVideoUrl());
			mState = State.Preparing;
			mPlayer.prepareAsync();
		}
		catch (Exception e)
		{
			if (Constants.LOG_ERROR)
			{
				APLog.e(TAG, e.toString());
			}
			// A data source that cannot be set stops everything, and no notification is posted.
			processStopRequest();
			return;
		}

		// tapping the notification opens the app again
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, NotificationRedirMusicGridActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.player_notify_playing))
				.setContentText(info.getTitle())
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.build());
	}

	@Override
	public void onPrepared(MediaPlayer player)
	{
		mState = State.Playing;
		player.start();
	}

	@Override
	public void onCompletion(MediaPlayer player)
	{
		// In-order mode wraps from the last track to the first, so the list keeps playing until it
		// is stopped.
		playNextSong(Cycle.AutoNext);
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra)
	{
		if (Constants.LOG_ERROR)
		{
			APLog.e(TAG, "onError(), what=" + what + ", extra=" + extra);
		}
		processStopRequest();
		// Returning true marks the error as handled, so the player does not also call onCompletion
		// and no next track starts.
		return true;
	}
}
