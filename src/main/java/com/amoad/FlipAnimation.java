package com.amoad;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotates a view once around the Y axis.
 */
final class FlipAnimation extends Animation {
    private final float fromDegrees = 0f;
    private final float toDegrees = 360f;
    private final float pivotX;
    private final float pivotY;
    private Camera camera;

    /**
     * Constructor of FlipAnimation.
     *
     * @param x center x of animation.
     * @param y center y of animation.
     */
    FlipAnimation(float x, float y) {
        this.pivotX = x;
        this.pivotY = y;
    }

    /**
     * {@inheritDoc}
     *
     * @see #fromDegrees
     * @see #toDegrees
     */
    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation t) {
        final float degrees = (toDegrees - fromDegrees) * interpolatedTime + fromDegrees;

        final float max = Math.max(pivotX, pivotY);
        // Pushes the view along z, peaking at 180 degrees. At 90 degrees tz = 2.3 * 0.25 * max, at
        // 180 it is 1.15 * max, and at 360 it returns to 0.
        final float tz = 2.3f * (degrees < 180 ? degrees / 360 : (360 - degrees) / 360) * max;

        // private variable camera is instantiated in initialize method.
        final Camera c = camera;
        final Matrix m = t.getMatrix();

        // save/restore keeps camera state from building up across frames.
        c.save();
        c.translate(0, 0, tz);
        c.rotateY(degrees);
        c.getMatrix(m);
        c.restore();

        // Shifting to and back from the pivot makes the rotation turn about (pivotX, pivotY)
        // instead of the origin.
        m.preTranslate(-pivotX, -pivotY);
        m.postTranslate(pivotX, pivotY);
    }

    /**
     * {@inheritDoc}
     *
     * @see #camera
     */
    @Override
    public final void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }
}
