/*
 * Checks when the interstitial helper runs the caller's action relative to showing the ad, which
 * is chosen by the AdState each subclass returns from getState(). ShownAd overrides every hook so
 * that an ad always counts as loaded and shown. It writes "shown" and "action" into one list, so
 * the tests can compare the order of the two. The last test sends real broadcasts to the static
 * pause receiver on the Robolectric main looper. It then reads the static fields that receiver
 * shares with the base class.
 */
package com.qualador.yeojachingu.musicoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperTest {

    /** An interstitial whose ad does show; it records when the action runs. */
    private static class ShownAd extends InterstitialHelperBase {
        /**
         * Returned by getState() and fixed for each instance, so each test picks the moment at
         * which the base class runs the action.
         */
        final int state;
        final List<String> events = new ArrayList<String>();

        ShownAd(int state) {
            this.state = state;
        }

        @Override protected int getState() { return state; }
        @Override protected boolean canShowAd(Activity activity) { return true; }
        @Override protected boolean isLoaded() { return true; }
        @Override protected void load() {}

        /**
         * Records "shown" and reports success, so the base class takes the path where an ad was
         * displayed.
         */
        @Override
        protected boolean tryShow(Activity activity) {
            events.add("shown");
            return true;
        }

        /**
         * Passes a null activity, which works here because canShowAd ignores its argument. Returns
         * the same list the hooks write to, so the caller reads the full order.
         */
        List<String> show() {
            show(null, () -> events.add("action"));
            return events;
        }
    }

    @Test
    public void standInRunsTheActionAtOnce() {
        List<String> runs = new ArrayList<String>();
        // InterstitialHelper reports that no ad can be shown or loaded. So show() is expected to
        // return false, run the action at once and write exactly one line under the AdManager tag.
        assertFalse(new InterstitialHelper(AdState.ON_DISMISS).show(null, () -> runs.add("action")));
        assertEquals(List.of("action"), runs);
        assertEquals(1, ShadowLog.getLogsForTag("AdManager").size());
    }

    @Test
    public void eachAdStateRunsTheActionOnceAtItsMoment() {
        assertEquals(List.of("action", "shown"), new ShownAd(AdState.BEFORE_SHOW).show());
        assertEquals(List.of("shown", "action"), new ShownAd(AdState.AFTER_SHOW).show());

        // ON_DISMISS holds the action back until the ad is dismissed. A failed dismissal must not
        // run it, and a second onDismissSuccess must not run it again, so the list ends with one
        // "action".
        ShownAd onDismiss = new ShownAd(AdState.ON_DISMISS);
        assertEquals(List.of("shown"), onDismiss.show());
        onDismiss.onDismissFailed();
        assertEquals(List.of("shown"), onDismiss.events);
        onDismiss.onDismissSuccess();
        onDismiss.onDismissSuccess();
        assertEquals(List.of("shown", "action"), onDismiss.events);

        // ON_DISMISS_OR_FAILURE runs the action on the failed dismissal. The later success then
        // adds nothing, which gives "shown", "action" exactly once.
        ShownAd onFailure = new ShownAd(AdState.ON_DISMISS_OR_FAILURE);
        assertEquals(List.of("shown"), onFailure.show());
        onFailure.onDismissFailed();
        onFailure.onDismissSuccess();
        assertEquals(List.of("shown", "action"), onFailure.events);
    }

    @Test
    public void keepsTheItemOfTheFirstPause() {
        Application app = RuntimeEnvironment.getApplication();
        InterstitialHelperBase.registerStateReceiver(app);
        // Marks the static state as waiting for an item. The receiver is expected to take the item
        // from the first Paused broadcast and clear this flag, so it ignores the second broadcast.
        InterstitialHelperBase.awaitingItem = true;
        for (String file : List.of("first.mp3", "second.mp3")) {
            app.sendBroadcast(new Intent("com.qualador.yeojachingu.musicoffline.broadcast.STATE_CHANGED")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.qualador.yeojachingu.musicoffline.extra.STATE", AudioService.PlaybackState.Paused.name())
                    .putExtra("com.qualador.yeojachingu.musicoffline.extra.CURRENT_ITEM", new AudioItem(file, "t", "d", "audio/mpeg")));
            // Broadcasts are delivered on the main looper, so idling it here makes the receiver
            // run before the next broadcast is sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
        InterstitialHelperBase.unregisterStateReceiver(app);
        assertEquals("first.mp3", InterstitialHelperBase.currentItem.file);
        assertFalse(InterstitialHelperBase.awaitingItem);
    }
}
