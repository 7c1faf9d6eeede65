/*
 * Custom view that draws a volume knob. An empty-bar image and a volume image are rotated by the
 * angle given to setAngle and composited against a fixed mask bitmap. The canvas is scaled so the
 * volume image's width fills the view's width, and the rotation turns about the point
 * (imageWidth/2, imageWidth/2) in image coordinates.
 */
package au.com.evrevio.lehrastudiosarangi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class VolumeMeter extends View {

    /**
     * Each view instance decodes its own copies of the three bitmaps when it is constructed.
     */
    private Bitmap mVolumeImage = BitmapFactory.decodeResource(getResources(), R.drawable.volume);
    private Bitmap mEmptyBarImage = BitmapFactory.decodeResource(getResources(), R.drawable.playbar_empty);
    private Bitmap mMask = BitmapFactory.decodeResource(getResources(), R.drawable.volumemask);
    private int mPosX = 0;
    private int mPosY = 0;
    private final Paint maskPaint = new Paint();
    private final Paint imagePaint = new Paint();
    private float angle = 0;
    private float imageWidth = 0;
    /**
     * Start at 1 and are replaced by the real size in onSizeChanged.
     */
    private float viewWidth = 1;
    private float viewHeight = 1;

    public VolumeMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With DST_OUT, the mask's opaque pixels erase what is already on the canvas. With
        // DST_OVER, each image is painted behind the existing content.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        // imageWidth is both the scale reference and the rotation pivot. Because the pivot uses
        // the width for both coordinates, it is the image centre only when the image is square.
        imageWidth = mVolumeImage.getWidth();
    }

    /**
     * Takes degrees, as Matrix.setRotate does; invalidate schedules a redraw with the new angle.
     */
    public void setAngle(float angle) {
        this.angle = angle;
        invalidate();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Saving and restoring keeps the scale from carrying over into anything drawn after this
        // view.
        canvas.save();
        // Example: a 300 px wide view and a 600 px wide image give scale 0.5, so all three bitmaps
        // are drawn at half size.
        float scale = viewWidth / imageWidth;
        canvas.scale(scale, scale);
        Matrix matrix = new Matrix();
        // Only the two images use this matrix; the mask is drawn at (0, 0) unrotated, so it stays
        // fixed while they turn.
        matrix.setRotate(angle, imageWidth /2, imageWidth /2);


        // The order matters. DST_OUT first erases wherever the mask is opaque. DST_OVER then
        // paints each image behind what is already drawn, so mEmptyBarImage ends up above
        // mVolumeImage.
        canvas.drawBitmap(mMask, 0, 0, maskPaint);
        canvas.drawBitmap(mEmptyBarImage, matrix, imagePaint);
        canvas.drawBitmap(mVolumeImage, matrix, imagePaint);
        canvas.restore();
    }




}
