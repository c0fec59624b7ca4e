/*
 * Checks three views and one Glide setting under Robolectric. On draw, two texture-size views
 * write the maximum bitmap size of a hardware-accelerated canvas into the static fields of
 * MaxTextureSize, and they leave those fields alone for a software canvas. NestedScrollWebView
 * must hand a downward drag it cannot use to its NestedScrollView parent. The last test reads
 * Glide's private decodeFormat field to confirm it holds PREFER_ARGB_8888.
 */
package com.qualador.yeojachingu.musicoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Overrides the acceleration flag and both size limits with fixed values. 8192 and 4096
     * differ, so a swapped width and height would show in the asserts.
     */
    private static Canvas canvas(final boolean accelerated) {
        return new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override public boolean isHardwareAccelerated() { return accelerated; }
            @Override public int getMaximumBitmapWidth() { return 8192; }
            @Override public int getMaximumBitmapHeight() { return 4096; }
        };
    }

    @Test
    public void textureSizeViewsRecordTheAcceleratedCanvasLimits() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Seeds both fields with 2048 so the asserts prove that draw() replaced them.
        MaxTextureSize.maxBitmapWidth = MaxTextureSize.maxBitmapHeight = 2048;
        FrameLayout parent = new FrameLayout(activity);
        MaxTextureSizeView view = new MaxTextureSizeView(activity, null);
        parent.addView(view);
        view.draw(canvas(true));
        assertEquals(8192, MaxTextureSize.maxBitmapWidth);
        assertEquals(4096, MaxTextureSize.maxBitmapHeight);
        // The view is expected to remove itself from its parent once it has read the limits.
        assertNull(view.getParent());

        MaxTextureSize.maxBitmapWidth = 2048;
        // A canvas that is not accelerated must leave the stored width at 2048.
        new MaxTextureSizeLinearLayout(activity, null).draw(canvas(false));
        assertEquals(2048, MaxTextureSize.maxBitmapWidth);
    }

    @Test
    public void dragPastTheTopOfTheWebViewScrollsTheParent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NestedScrollView parent = new NestedScrollView(activity);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        NestedScrollWebView webView = new NestedScrollWebView(activity, null);
        // The 300 px views above and below put the 300 px web view in the middle of a 900 px
        // column inside a 400 px viewport, so the parent can scroll up to 500.
        column.addView(new View(activity), new LinearLayout.LayoutParams(100, 300));
        column.addView(webView, new LinearLayout.LayoutParams(100, 300));
        column.addView(new View(activity), new LinearLayout.LayoutParams(100, 300));
        parent.addView(column);
        activity.setContentView(parent, new FrameLayout.LayoutParams(100, 400));
        shadowOf(Looper.getMainLooper()).idle();
        // At scroll 200 the web view's top sits at y 100 on screen. The web view has no content of
        // its own to scroll up, so the gesture has to go to the parent.
        parent.scrollTo(0, 200);

        long now = SystemClock.uptimeMillis();
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // Dragging down 80 px, from y 50 to y 130, is expected to scroll the parent back by 80,
        // from 200 to 120.
        webView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 50, 130, 0));
        webView.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 50, 130, 0));
        assertEquals(120, parent.getScrollY());
    }

    @Test
    public void glideAppliesTheManifestModule() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
