// CircularProgressIndicator: stand-in for the circular progress view of antonkozyriatskyi (not served here); written for this project.
package antonkozyriatskyi.circularprogressindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A ring that fills clockwise with the progress (0-100). */
public class CircularProgressIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double progress;

    public CircularProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF757575);
    }

    public double getProgress() {
        return progress;
    }

    /** No animation here: the ring shows the new value at once. */
    public void setAnimationEnabled(boolean enabled) {
    }

    public void setCurrentProgress(double progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth() / 2;
        canvas.drawArc(new RectF(inset, inset, getWidth() - inset, getHeight() - inset), -90, (float) (progress * 3.6), false, paint);
    }
}
