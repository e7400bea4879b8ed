/*
 * Image view used as a full-size dimming overlay with a rounded hole cut around a target view,
 * plus a text line above or below that hole. setHole stores the target, text and placement and
 * asks for a new layout and draw. onDraw fills the whole view with translucent black, finds the
 * target's window position, moves it up by the status bar height, and clears a padded rounded
 * rectangle there. It then draws the text centred horizontally, using the same clearing paint, so
 * the text also appears as see-through cut-outs.
 */
package com.lorvirio.genius.activities.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class OverlayWithHoleImageView extends AppCompatImageView {
    private static final String TAG = "OverlayWithImageView";

    private View view;
    /**
     * Corner radius in pixels for the cut-out, used for both the x and y radii.
     */
    private int radius = 120;
    private String text = "";
    /**
     * 0 places the text above the hole; any other value places it below.
     */
    private int direction = 0;
    /**
     * Hole bounds computed in onDraw and read by drawCenterText, so drawCenterText must run after
     * they are set.
     */
    private int left;
    private int top;
    private int right;
    private int bottom;

    public OverlayWithHoleImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Without this, a view may skip onDraw entirely, and no overlay would appear.
        setWillNotDraw(false);
        // A software layer gives the view its own bitmap, so CLEAR leaves transparent pixels in
        // the overlay rather than blending onto what is behind it.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setHole(View view, String text, int direction) {
        setWillNotDraw(false);
        this.view = view;
        this.text = text;
        this.direction = direction;
        // Both a new layout and a new draw are requested, so the hole moves to the new target.
        requestLayout();
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view takes the full size offered by the parent, whatever the image's own size is.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no target set, only the image itself is drawn.
        if (this.view != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Black at alpha 200 out of 255 dims the content behind the overlay.
            paint.setColor(Color.argb(200, 0, 0, 0));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPaint(paint);
            // From here on, anything drawn with this paint erases the overlay pixels.
            paint.setXfermode(
                    new PorterDuffXfermode(
                            PorterDuff.Mode.CLEAR
                    )
            );
            int[] coordinates = new int[2];
            // Window coordinates include the status bar, while this view's canvas is assumed to
            // start just below it; hence the subtraction that follows.
            view.getLocationInWindow(coordinates);
            left = coordinates[0];
            top = coordinates[1];
            right = left + (view.getRight() - view.getLeft());
            bottom = top + (view.getBottom() - view.getTop());
            // Example: a target at window y 300, 100 px tall, with a 72 px status bar gives top
            // 228 and bottom 328.
            top = top - getStatusBarHeight();
            bottom = bottom - getStatusBarHeight();
            // The hole extends 20 px past the target on every side, so in the example above it
            // spans y 208 to 348.
            RectF oval = new RectF(
                    left - 20,
                    top - 20,
                    right + 20,
                    bottom + 20
            );
            canvas.drawRoundRect(oval, radius, radius, paint);
            drawCenterText(canvas, paint);
        }
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Returns 0 when the platform exposes no status_bar_height dimension, and in that case the
        // window coordinates are used unchanged.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void drawCenterText(Canvas canvas, Paint paint) {
        Rect r = new Rect();
        // r first holds the canvas clip bounds to get the width, then is reused for the text
        // bounds.
        canvas.getClipBounds(r);
        int cWidth = r.width();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(36);
        paint.getTextBounds(text, 0, text.length(), r);
        // Subtracting r.left corrects for the glyphs' left offset, so the text's visible extent is
        // centred in the canvas width.
        float x = cWidth / 2f - r.width() / 2f - r.left;
        float y;
        // y is the text baseline. Above the hole it sits 50 px plus one text height over the
        // target's top, for example 228 - 26 - 50 = 152 when the text is 26 px tall. Below the
        // hole the same distances are added to bottom.
        if (direction == 0) {
            y = (top - r.height() - 50);
        } else {
            y = (bottom + r.height() + 50);
        }
        canvas.drawText(text, x, y, paint);
    }
}
