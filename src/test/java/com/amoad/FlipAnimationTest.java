/*
 * Checks FlipAnimation at two points of its run by putting in a camera that logs its translate and
 * rotate calls and returns a fixed 2x scale, so that both the camera steps and the matrix's
 * placement about the pivot can be asserted.
 */
package com.amoad;

import static org.junit.Assert.assertEquals;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Transformation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlipAnimationTest {

    /** Records what the animation asks of the camera and hands back a doubling matrix. */
    static class RecordingCamera extends Camera {
        final List<String> calls = new ArrayList<>();

        @Override
        public void translate(float x, float y, float z) {
            calls.add("translate " + x + "," + y + "," + z);
        }

        @Override
        public void rotateY(float deg) {
            calls.add("rotateY " + deg);
        }

        @Override
        public void getMatrix(Matrix matrix) {
            matrix.setScale(2f, 2f);
        }
    }

    @Test
    public void turnsAboutItsPivotWithDepthPeakingHalfway() throws Exception {
        FlipAnimation animation = new FlipAnimation(50f, 40f);
        animation.initialize(100, 80, 100, 80);
        RecordingCamera camera = new RecordingCamera();
        // The private camera field is replaced through reflection so that the recording camera
        // receives the calls.
        Field field = FlipAnimation.class.getDeclaredField("camera");
        field.setAccessible(true);
        field.set(animation, camera);

        Transformation t = new Transformation();
        animation.applyTransformation(0.5f, t);
        animation.applyTransformation(0.25f, t);
        // At 0.5 the rotation is 180 degrees with depth 57.5, and at 0.25 it is 90 degrees with
        // depth 28.75, which is half of each.
        assertEquals(List.of("translate 0.0,0.0,57.5", "rotateY 180.0", "translate 0.0,0.0,28.75", "rotateY 90.0"),
                camera.calls);

        // the camera's matrix is applied about the pivot: the pivot stays, the origin moves away from it
        float[] points = {50f, 40f, 0f, 0f};
        t.getMatrix().mapPoints(points);
        assertEquals(50f, points[0], 0.01f);
        assertEquals(40f, points[1], 0.01f);
        // Scaling by 2 about (50, 40) sends the origin to 50 - 2*50 = -50 and 40 - 2*40 = -40.
        assertEquals(-50f, points[2], 0.01f);
        assertEquals(-40f, points[3], 0.01f);
    }
}
