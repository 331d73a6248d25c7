/*
 * Records touches into one Path and paints it as a black, round-capped line. The static flag lets
 * another screen see whether anything was drawn, and getBitmap renders the whole view so it can be
 * saved.
 */
package hostapp.fisdom.com.fisdomsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The signature pad: draws the strokes of the touches on it.
 */
public class CaptureSignature extends View {
    /** True once a stroke is drawn; SignatureActivity resets it. */
    public static boolean drawn = false;
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CaptureSignature(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Six density-independent pixels keep the line equally thick on any screen; at density 2
        // it is 12 pixels.
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A down starts a new sub-path so separate strokes are not joined. Every other action,
        // move or up, extends the line to the touch point and counts as drawing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            path.moveTo(event.getX(), event.getY());
        } else {
            path.lineTo(event.getX(), event.getY());
            drawn = true;
        }
        invalidate();
        return true;
    }

    public void clearCanvas() {
        path.reset();
        invalidate();
    }

    /** What the view shows, background included. */
    public Bitmap getBitmap() {
        final Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
