/*
 * Clips the canvas to a rounded rectangle the size of the view before the ImageView draws, so the
 * corners outside the curve stay unpainted.
 */
package com.norneVio.GDTUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * ImageView that draws its picture with rounded corners.
 */
public class RoundImageView extends ImageView {
	private Path mPath = new Path();

	public RoundImageView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A fifth of the shorter side: 100 by 80 gives 16.
		float radius = Math.min(getWidth(), getHeight()) / 5f;
		mPath.reset();
		mPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
		canvas.clipPath(mPath);
		super.onDraw(canvas);
	}
}
