/*
 * Base class for interstitial-ad helpers that ties a caller's follow-up action to the ad's
 * lifecycle. show() stores the action, and getState(), an AdState value, decides when it runs:
 * before showing, right after tryShow, or later from onDismissSuccess or onDismissFailed. The
 * paths through show() and both dismiss callbacks report to AdManager.onInterstitialFinished.
 * Static fields, shared by all subclasses, hold the current AudioItem. That item comes from
 * audio-service state broadcasts picked up by a receiver that registerStateReceiver installs once.
 */
package com.qualador.yeojachingu.musicoffline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	
	// Keep track of current item
	
	static boolean interstitialShown;
	static AudioItem currentItem;
	static boolean awaitingItem;
	static Context context;

	/**
	 * Kept static so only one receiver is registered at a time. unregisterStateReceiver clears it,
	 * so a later register call creates a new one.
	 */
	private static AudioServiceReceiver stateReceiver;

	boolean enabled = true;
	
	static void registerStateReceiver(Context context) {
		if (stateReceiver == null) {
			IntentFilter filter = new IntentFilter("com.qualador.yeojachingu.musicoffline.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, filter);
		}
	}
	
	static void unregisterStateReceiver(Context context) {
		if (stateReceiver != null) {
			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				// unregisterReceiver throws IllegalArgumentException when the receiver is not
				// registered with that context. The field is still cleared below either way.
				e.printStackTrace();
			}
			stateReceiver = null;
		}
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if ("com.qualador.yeojachingu.musicoffline.broadcast.STATE_CHANGED".equals(action)) {
					
					String playbackState = intent
						.getStringExtra("com.qualador.yeojachingu.musicoffline.extra.STATE");
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);

					switch (state) {
						case Paused:
							// Only the first Paused broadcast after awaitingItem is set captures
							// the item. Clearing the flag makes later broadcasts leave currentItem
							// unchanged.
							if (awaitingItem) {
								currentItem = intent
									.getParcelableExtra("com.qualador.yeojachingu.musicoffline.extra.CURRENT_ITEM");
								awaitingItem = false;
							}
							break;
					}
				}
			}
		}
	}

	private Runnable pendingAction;
	
	/**
	 * Runs the stored action at most once. Nulling it afterwards turns any later call from show or
	 * the dismiss callbacks into a no-op.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}
	
	protected abstract int getState();
	protected abstract boolean canShowAd(Activity activity);
	
	public final boolean show(Activity activity, Runnable action) {
		pendingAction = action;
		
		if (getState() == AdState.BEFORE_SHOW) {
			runPendingAction();
			AdManager.onInterstitialFinished();
		}
		
		final boolean result = tryShow(activity);
		
		// When tryShow fails, the action runs now, just as it does for AFTER_SHOW. For BEFORE_SHOW
		// the action was already consumed above, so nothing runs again here.
		if (! result || getState() == AdState.AFTER_SHOW) {
			runPendingAction();
			AdManager.onInterstitialFinished();
		}
		
		return result;
	}
	
	protected abstract boolean isLoaded();
	protected abstract boolean tryShow(Activity activity);
	
	protected abstract void load();
	protected void onHidden() {}
	
	protected final void onDismissSuccess() {
		// Dismissal runs the action only for the two dismiss-based states, but AdManager is told
		// the ad finished in every case.
		if (getState() == AdState.ON_DISMISS || getState() == AdState.ON_DISMISS_OR_FAILURE) {
			runPendingAction();
		}
		
		AdManager.onInterstitialFinished();
	}
	
	protected final void onDismissFailed() {
		// On failure only ON_DISMISS_OR_FAILURE runs the action. With ON_DISMISS the action stays
		// pending until the next show() overwrites it.
		if (getState() == AdState.ON_DISMISS_OR_FAILURE) {
			runPendingAction();
		}
		
		AdManager.onInterstitialFinished();
	}
}
