/*
 * Button that shows its text sideways: measuring swaps the two dimensions and drawing turns the
 * canvas a quarter turn. The direction is fixed at construction from gravity: bottom vertical
 * gravity is changed to top and the text reads bottom to top, while any other gravity reads top to
 * bottom.
 */
package pl.norvevia.Common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

public class VerticalButton extends Button {
	final boolean topDown;
	
	public VerticalButton(Context context, AttributeSet attrs){
		super(context, attrs);
		
		final int gravity = getGravity();
		if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM){
			setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
			topDown = false;
		} 
		else
			topDown = true;
	}
	
	public VerticalButton(Context context){
		super(context);
		
		final int gravity = getGravity();
		if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM){
			setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
			topDown = false;
		} 
		else
			topDown = true;
	}
	
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height spec is passed as width so the text is laid out along the long side, and the
		// result is then swapped back.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}
	
	Rect fBounds = new Rect();
	
	@Override
	protected void onDraw(Canvas canvas) { 
		TextPaint textPaint = getPaint();
		textPaint.setColor(getCurrentTextColor()); 
		textPaint.drawableState = getDrawableState(); 
		textPaint.getTextBounds(getText().toString(), 0, getText().length(), fBounds);
		canvas.save();
		
		if (topDown) { 
			// Rotating about the origin moves the content out of the view, so it is first shifted
			// by the width, or by the height in the other direction.
			canvas.translate(getWidth(), 0); 
			canvas.rotate(90); 
		}
		else { 
			canvas.translate(0, getHeight()); 
			canvas.rotate(-90); 
		}
		
		canvas.translate(getCompoundPaddingLeft(),getExtendedPaddingTop()); 
		getLayout().draw(canvas); 
		canvas.restore(); 
	} 
}
