/*
 * View that, on its first draw, copies the hardware canvas's maximum bitmap size into
 * MaxTextureSize and then removes itself from its parent.
 */
package com.qualador.yeojachingu.musicoffline;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MaxTextureSizeView extends View {
	public MaxTextureSizeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MaxTextureSizeView(Context context, AttributeSet attrs,
		int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Only a hardware-accelerated canvas is read here. A software canvas leaves the stored
			// values as they were.
			if (canvas.isHardwareAccelerated()) {
				MaxTextureSize.maxBitmapWidth = canvas.getMaximumBitmapWidth();
				MaxTextureSize.maxBitmapHeight = canvas.getMaximumBitmapHeight();
			}
		}
		// The parent is cast to ViewGroup. Detaching from inside its own draw means the view is
		// drawn only once each time it is added.
		ViewGroup parent = (ViewGroup) getParent();
		parent.removeView(this);
		setWillNotDraw(true);
	}
}
