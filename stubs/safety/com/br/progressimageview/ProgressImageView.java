// Stand-in for the ProgressImageView library: an ImageView that draws a loading ring of the given colour and width while loading.
package safety.com.br.progressimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatImageView;

public class ProgressImageView extends AppCompatImageView {
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mAutoHide = true;
    private boolean mLoading;

    public ProgressImageView(Context context) {
        super(context);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.GRAY);
    }

    /** With auto hide on, a new image ends the loading. */
    public ProgressImageView withAutoHide(boolean autoHide) {
        mAutoHide = autoHide;
        return this;
    }

    public ProgressImageView withBorderColor(int color) {
        mBorderPaint.setColor(color);
        invalidate();
        return this;
    }

    public ProgressImageView withBorderSize(int size) {
        mBorderPaint.setStrokeWidth(size);
        invalidate();
        return this;
    }

    public void showLoading() {
        mLoading = true;
        invalidate();
    }

    public void hideLoading() {
        mLoading = false;
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mAutoHide && mLoading) {
            hideLoading();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mLoading) {
            float half = mBorderPaint.getStrokeWidth() / 2;
            canvas.drawArc(half, half, getWidth() - half, getHeight() - half, -90, 270, false, mBorderPaint);
        }
    }
}
