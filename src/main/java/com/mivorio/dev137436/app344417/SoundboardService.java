/*
 * Plays audio through the AudioService base class: onStartCommand dispatches intents by action
 * string to the inherited playback methods. Starting playback while already playing rewinds to the
 * beginning. Audio focus is requested as transient with ducking allowed. Once the player is
 * prepared, the state becomes Playing, the notification shows the now-playing text with a playing
 * label, and the player starts. The track and playback hooks here are left empty.
 */
package com.mivorio.dev137436.app344417;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	/**
	 * The seek is skipped when player is null or lacks SEEK_TO support; the base startPlayback
	 * runs in every case.
	 */
	@Override
	final void startPlayback(Intent intent) {
		// Restart from the beginning if already playing
		if(playbackState == PlaybackState.Playing && player != null && player.hasFeature(PlayerWrapper.Feature.SEEK_TO)) {
			player.seekTo(0);
		}
		super.startPlayback(intent);
	}

	@Override
	protected final void onTrackChanged(String url) {
	}

	@Override
	protected final void onTrackTime(String url, long contentDuration) {
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new WeakLocalBinder built around this service.
		return new WeakLocalBinder<SoundboardService>(this);
	}

	@Override
	final int getServiceType() {
		// These two codes form a pair: this service reports 1 as its own type and 2 as the other
		// type.
		return 1;
	}
	
	@Override
	final int getOtherServiceType() {
		return 2;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId ) {
		// A null intent, or an action that matches none of the constants, does nothing;
		// START_NOT_STICKY tells the system not to recreate the service after killing it.
		if(intent != null) {
			String command = intent.getAction();
			
			if(PLAY.equals(command)) {
				startPlayback(intent);
				
			} else if(PAUSE.equals(command)) {
				pausePlayback(true);
				
			} else if(SKIP.equals(command)) {
				skipTrack();
				
			} else if(STOP.equals(command)) {
				stopPlayback();
				
			} else if(REWIND.equals(command)) {
				rewind();
				
			} else if(URL.equals(command)) {
				playUrl(intent);
				
			} else if(PAUSE_IF_PLAYING.equals(command)) {
				pauseIfPlaying();
				
			} else if(PLAY_IF_PAUSED.equals(command)) {
				playIfPaused(intent);
			}
		}
		
		return START_NOT_STICKY;
	}
	
	@Override
	protected final void onPlaybackPrepared() {
	}

	@Override
	protected final void onPlaybackPaused() {
	}
	
	@Override
	protected final void onPlaybackCompleted() {
	}
	
	@Override
	protected final void onPlaybackStopped() {
	}
	
	@Override
	final void updateFocusState() {
		// Request an audio focus we can get
		if(audioFocus != AudioService.AudioFocus.Focused && audioFocusHelper != null) {
			if(audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
				audioFocus = AudioService.AudioFocus.Focused;
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The state is set to Playing before the notification is updated and the player is
		// started. The notification text is the now-playing text followed by the playing label in
		// parentheses.
		setPlaybackState(PlaybackState.Playing);

		updateNotification(
				getNowPlayingText() +
				" (" + 
				getString(R.string.audio_notification_playing) + 
				")"
		);
		
		startPlayer();
	}

	@Override
	public final String getPlayAction() {
		return PLAY;
	}

	@Override
	public final String getPauseAction() {
		return PAUSE;
	}

	@Override
	public final String getStopAction() {
		return STOP;
	}

	@Override
	public final String getNextAction() {
		return SKIP;
	}

	@Override
	public final String getPreviousAction() {
		return REWIND;
	}

	/**
	 * Each constant is compared with equals against the intent action in onStartCommand.
	 */
	static final String PLAY = "com.mivorio.dev137436.app344417.soundboard.action.PLAY";
	static final String PAUSE = "com.mivorio.dev137436.app344417.soundboard.action.PAUSE";
	static final String STOP = "com.mivorio.dev137436.app344417.soundboard.action.STOP";
	static final String REWIND = "com.mivorio.dev137436.app344417.soundboard.action.REWIND";
	static final String SKIP = "com.mivorio.dev137436.app344417.soundboard.action.SKIP";
	static final String URL = "com.mivorio.dev137436.app344417.soundboard.action.URL";
	static final String PLAY_IF_PAUSED = "com.mivorio.dev137436.app344417.soundboard.action.PLAY_IF_PAUSED";
	static final String PAUSE_IF_PLAYING = "com.mivorio.dev137436.app344417.soundboard.action.PAUSE_IF_PLAYING";
}
