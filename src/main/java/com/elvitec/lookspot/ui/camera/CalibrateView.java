/*
 * Lets the user drag two handles that mark the corners of a crop frame. The handles start at fixed
 * fractions of the view on the first size change. A touch picks the nearer handle, moves track the
 * finger, and each move redraws the frame that getCropRect returns in view pixels.
 */
package com.elvitec.lookspot.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the crop frame over the camera preview between two corner handles that the user drags.
 */
public class CalibrateView extends View {
    private final Pointer topLeft;
    private final Pointer bottomRight;
    private final Paint framePaint = new Paint();
    private final Paint handlePaint = new Paint();
    private Pointer dragged;
    private boolean isPlaced = false;

    public CalibrateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Handles are 24 dp converted to pixels, and the frame line is an eighth of that: at
        // density 2 these are 48 px and 6 px.
        float size = 24 * getResources().getDisplayMetrics().density;
        topLeft = new Pointer(size);
        bottomRight = new Pointer(size);
        framePaint.setColor(Color.YELLOW);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(size / 8);
        handlePaint.setColor(Color.YELLOW);
    }

    public Pointer getTopLeft() {
        return topLeft;
    }

    public Pointer getBottomRight() {
        return bottomRight;
    }

    /**
     * The frame between the handles' centres.
     */
    public RectF getCropRect() {
        PointF start = topLeft.getPosition();
        PointF end = bottomRight.getPosition();
        return new RectF(start.x, start.y, end.x, end.y);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Done once, so later size changes keep where the user moved the handles. On a 1000 by
        // 2000 view the targets are (100, 600) and (900, 1400).
        if (!isPlaced) {
            isPlaced = true;
            topLeft.getMatrix().setTranslate(w * 0.1f - topLeft.getCenterX(), h * 0.3f - topLeft.getCenterY());
            bottomRight.getMatrix().setTranslate(w * 0.9f - bottomRight.getCenterX(), h * 0.7f - bottomRight.getCenterY());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(getCropRect(), framePaint);
        topLeft.draw(canvas, handlePaint);
        bottomRight.draw(canvas, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The handle nearer to the touch is the one that moves
                PointF start = topLeft.getPosition();
                PointF end = bottomRight.getPosition();
                // Ties go to topLeft. With handles at (100, 600) and (900, 1400), a touch at (120,
                // 600) is 20 px from topLeft and about 1131 px from bottomRight, so topLeft moves.
                dragged = Math.hypot(event.getX() - start.x, event.getY() - start.y)
                        <= Math.hypot(event.getX() - end.x, event.getY() - end.y) ? topLeft : bottomRight;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) {
                    // The translation is recomputed from the finger's absolute position on each
                    // move rather than accumulated.
                    dragged.getMatrix().setTranslate(event.getX() - dragged.getCenterX(), event.getY() - dragged.getCenterY());
                    invalidate();
                }
                return true;
            default:
                // Lifting or cancelling ends the drag, so later moves change nothing until a new
                // down picks a handle.
                dragged = null;
                return true;
        }
    }
}
