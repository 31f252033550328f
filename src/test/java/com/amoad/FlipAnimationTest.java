package com.amoad;

import static org.junit.Assert.assertEquals;

import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlipAnimationTest {

    /** Robolectric's Camera draws nothing, so only the turn about the pivot shows in the matrix. */
    @Test
    public void turnsAboutItsPivot() {
        FlipAnimation animation = new FlipAnimation(50f, 40f);
        animation.initialize(100, 80, 100, 80);
        Transformation t = new Transformation();
        for (float time : new float[] {0f, 0.25f, 0.5f, 1f}) {
            animation.applyTransformation(time, t);
            float[] points = {50f, 40f};
            t.getMatrix().mapPoints(points);
            assertEquals(50f, points[0], 0.01f);
            assertEquals(40f, points[1], 0.01f);
        }
    }
}
