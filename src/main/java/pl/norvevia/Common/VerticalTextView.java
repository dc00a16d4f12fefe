/*
 * Measures with the width and height specs swapped and swaps the measured size back, then draws
 * only the text layout on a canvas turned a quarter turn, so a horizontal layout fills a tall
 * view.
 */
package pl.norvevia.Common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * TextView whose text is drawn rotated a quarter turn, as VerticalButton draws it; bottom gravity
 * selects bottom-to-top text, anything else top-to-bottom.
 */
public class VerticalTextView extends TextView {
	final boolean topDown;

	public VerticalTextView(Context context, AttributeSet attrs){
		super(context, attrs);

		final int gravity = getGravity();
		// Bottom gravity becomes top gravity with the horizontal bits kept, and only topDown
		// records it; e.g. BOTTOM|CENTER_HORIZONTAL becomes TOP|CENTER_HORIZONTAL with topDown
		// false.
		if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM){
			setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
			topDown = false;
		}
		else
			topDown = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Text measured 200 wide and 40 tall in the rotated frame yields a view 40 wide and 200
		// tall.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		getPaint().setColor(getCurrentTextColor());
		getPaint().drawableState = getDrawableState();
		canvas.save();

		// Top-down maps the layout's top edge to the view's right side; bottom-up maps it to the
		// left side, with text running upward.
		if (topDown) {
			canvas.translate(getWidth(), 0);
			canvas.rotate(90);
		}
		else {
			canvas.translate(0, getHeight());
			canvas.rotate(-90);
		}

		canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
		getLayout().draw(canvas);
		canvas.restore();
	}
}
