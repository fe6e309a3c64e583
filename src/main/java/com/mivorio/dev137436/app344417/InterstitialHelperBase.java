/*
 * Base class for interstitial ads. Subclasses load, show and release the ad and pick an AdTiming.
 * showInterstitial stores a Runnable and runs it before showing, right after showing, on close, or
 * on close or failure, depending on that timing. It also runs the Runnable whenever showAd returns
 * false. Each path reports to AdManager.onInterstitialHandled. Static helpers pause AudioService
 * while an ad shows: pauseAudio asks the service to pause and listens for the paused item, and
 * resumeAudio sends that item back. These statics are shared by every instance, so each pauseAudio
 * call needs a matching resumeAudio call.
 */
package com.mivorio.dev137436.app344417;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public abstract class InterstitialHelperBase {

	/**
	 * Held from pauseAudio until resumeAudio, so resumeAudio can reach the service without being
	 * given a context.
	 */
	private static Context appContext = null;
	private static boolean audioServiceRunning = false;
	
	private static AudioServiceReceiver stateReceiver;
	
	/**
	 * True only between pauseAudio and the first Paused broadcast; the receiver captures an item
	 * only while it is set.
	 */
	static boolean awaitingPausedState = false;
	/**
	 * Item that was playing when the pause took effect; resumeAudio sends it back and then clears
	 * it.
	 */
	static AudioItem pendingAudioItem = null;
	
	private Runnable pendingAction = null;
	
	boolean ready = true;
	
	protected abstract boolean loadAd(Context context);
	
	protected abstract boolean showAd(Activity activity);
	
	protected abstract AdTiming getTiming();
	
	protected void onAdStarted(Activity activity) {}
	
	/**
	 * Subclasses call this when the ad is dismissed; only the two close timings run the stored
	 * action here.
	 */
	protected final void onAdClosed() {
		if (getTiming() == AdTiming.RUN_ON_CLOSED
				|| getTiming() == AdTiming.RUN_ON_CLOSED_OR_FAILED) {
			runPendingAction();
		}
		
		AdManager.onInterstitialHandled();
	}
	
	protected final void onAdFailed() {
		if (getTiming() == AdTiming.RUN_ON_CLOSED_OR_FAILED) {
			runPendingAction();
		}
		
		AdManager.onInterstitialHandled();
	}
	
	protected abstract void release();
	
	protected abstract boolean isAdLoaded(Activity activity);
	
	/**
	 * Clearing after the run means any later call does nothing, so the action runs at most once.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			
			pendingAction = null;
		}
	}
	
	/**
	 * Example: with RUN_AFTER_SHOWING and showAd returning true, the action runs straight after
	 * showAd; if showAd returns false, the action runs at once whatever the timing.
	 */
	public final boolean showInterstitial(Activity activity, Runnable pendingAction) {
		boolean started = false;
		
		this.pendingAction = pendingAction;
		
		if (getTiming() == AdTiming.RUN_BEFORE_SHOWING) {
			runPendingAction();
			AdManager.onInterstitialHandled();
		}
		
		started = showAd(activity);
		if (!started || getTiming() == AdTiming.RUN_AFTER_SHOWING) {
			runPendingAction();
			AdManager.onInterstitialHandled();
		}
		
		return started;
	}
	
	/**
	 * The receiver is registered before the service starts, so a Paused broadcast sent straight
	 * away is not missed. startService returns null when the service cannot be found, and then all
	 * pause state is undone.
	 */
	protected static void pauseAudio(Context context) {
		appContext = context;
		
		registerStateReceiver(context);
		awaitingPausedState = true;
		audioServiceRunning = (context.startService(new Intent(
				"com.mivorio.dev137436.app344417.audio.action.PAUSE_IF_PLAYING", null, 
				context, 
				AudioService.class)) != null);
		
		if (!audioServiceRunning) {
			appContext = null;
			awaitingPausedState = false;
			unregisterStateReceiver(context);
		}
	}
	
	/**
	 * The null check keeps this to a single registration per stored receiver.
	 */
	static void registerStateReceiver(Context context) {
		if (stateReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app344417.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			stateReceiver = new AudioServiceReceiver();
			// From API 33 the receiver is not exported, so only this app's broadcasts, such as
			// AudioService's, reach it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(stateReceiver, filter);
			}
		}
	}
	
	/**
	 * An IllegalArgumentException from unregisterReceiver is logged, and the reference is cleared
	 * either way so a later register starts fresh.
	 */
	static void unregisterStateReceiver(Context context) {
		if (stateReceiver != null) {
			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			
			stateReceiver = null;
		}
	}

	/**
	 * Does nothing to the service unless pauseAudio found it running. If no paused item was
	 * captured, it only stops waiting for one.
	 */
	protected static void resumeAudio() {
		Context context = appContext;
		
		if (context != null && audioServiceRunning) {
			unregisterStateReceiver(context);
			
			if (pendingAudioItem != null) {
				Intent intent = new Intent("com.mivorio.dev137436.app344417.audio.action.PLAY_IF_PAUSED", null, 
						context, 
						AudioService.class);
				intent.putExtra("com.mivorio.dev137436.app344417.extra.AUDIO_ITEM", pendingAudioItem);
				context.startService(intent);
				pendingAudioItem = null;
			} else {
				awaitingPausedState = false;
			}
		}
		
		appContext = null;
	}

	/**
	 * Registered at runtime by registerStateReceiver and listens for AudioService state changes.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				AudioService.PlaybackState state;
				if ("com.mivorio.dev137436.app344417.broadcast.STATE_CHANGED".equals(intent.getAction())) {
					state = AudioService.PlaybackState.valueOf(
							intent.getStringExtra("com.mivorio.dev137436.app344417.extra.STATE"));
					switch (state) {
					case Paused:
						// Only the first Paused broadcast after pauseAudio is kept; later ones
						// leave pendingAudioItem alone.
						if (awaitingPausedState) {
							pendingAudioItem = intent.getParcelableExtra("com.mivorio.dev137436.app344417.extra.CURRENT_ITEM");
							awaitingPausedState = false;
						}
						break;
					default:
						break;
					}
				}
			}
		}
		
	}
}
