/*
 * Layout that draws once to copy the hardware canvas's maximum bitmap width and height into
 * MaxTextureSize's static fields, then turns its own drawing back off.
 */
package com.qualador.yeojachingu.musicoffline;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default. Clearing the flag makes onDraw run so the limits
		// can be read.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs,
		int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (canvas.isHardwareAccelerated()) {
				MaxTextureSize.maxBitmapWidth = canvas.getMaximumBitmapWidth();
				MaxTextureSize.maxBitmapHeight = canvas.getMaximumBitmapHeight();
			}
		}
		// With drawing turned back off, later frames skip onDraw, so the limits are read only on
		// the first draw.
		setWillNotDraw(true);
	}
}
