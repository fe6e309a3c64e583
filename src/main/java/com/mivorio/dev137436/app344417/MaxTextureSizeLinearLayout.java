/*
 * Records the canvas's maximum bitmap width and height into MaxTextureSize during its first draw,
 * if that draw is hardware accelerated, then turns its own drawing off.
 */
package com.mivorio.dev137436.app344417;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A LinearLayout skips onDraw by default, so drawing must be enabled for the sizes to be
		// read.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (canvas.isHardwareAccelerated()) {
				MaxTextureSize.maxWidth = canvas.getMaximumBitmapWidth();
				MaxTextureSize.maxHeight = canvas.getMaximumBitmapHeight();
			}
		}
		// Drawing is switched off after the first pass, so a first draw without hardware
		// acceleration leaves the sizes unrecorded with no retry.
		setWillNotDraw(true);
	}
}
