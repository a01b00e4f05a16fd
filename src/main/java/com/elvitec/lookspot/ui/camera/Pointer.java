package com.elvitec.lookspot.ui.camera;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

/**
 * A corner handle of the crop frame: a filled circle, placed in its view by its matrix.
 */
public class Pointer {
    private final float size;
    private final Matrix matrix = new Matrix();

    public Pointer(float size) {
        this.size = size;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public float getCenterX() {
        return size / 2;
    }

    public float getCenterY() {
        return size / 2;
    }

    /**
     * The handle's centre in its view.
     */
    public PointF getPosition() {
        float[] point = {getCenterX(), getCenterY()};
        matrix.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    public void draw(Canvas canvas, Paint paint) {
        PointF position = getPosition();
        canvas.drawCircle(position.x, position.y, size / 2, paint);
    }
}
