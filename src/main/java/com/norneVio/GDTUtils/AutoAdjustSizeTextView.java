package com.norneVio.GDTUtils;

import android.content.Context;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size until its text fits its width less its padding, whenever
 * its text or its size changes.
 */
public class AutoAdjustSizeTextView extends TextView {

	public AutoAdjustSizeTextView(Context context) {
		super(context);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		fitText();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitText();
	}

	private void fitText() {
		final int avaiWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		if (avaiWidth <= 0) {
			return;
		}
		TextPaint textPaintClone = new TextPaint(getPaint());
		float trySize = textPaintClone.getTextSize();
		String text = getText().toString();
		while (textPaintClone.measureText(text) > avaiWidth) {
			trySize--;
			textPaintClone.setTextSize(trySize);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
	}
}
