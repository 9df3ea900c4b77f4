/*
 * Tests one FlyModel's walking, turning and animation by calling its handlers directly. tick sends
 * messages straight to moveHandler on the test thread, so step counts are exact and no timer is
 * involved. Frames are read back as the names of the drawable resources behind the background.
 * Only the first test runs the fly's own timer in real time.
 */
package com.ralderex.flies.on.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Message;
import android.widget.AbsoluteLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlyModelTest {

    Application app = RuntimeEnvironment.getApplication();
    /**
     * The turning cases below put the fly at 20 and 950, near the edges of the 1000 span given
     * here, and at 500 in its middle.
     */
    FlyModel fly = new FlyModel(app, 0, 1000, 1000);

    private String frame() {
        return app.getResources().getResourceEntryName(shadowOf(fly.getBackground()).getCreatedFromResId());
    }

    private String framesOver(int ticks) {
        StringBuilder frames = new StringBuilder();
        for (int i = 0; i < ticks; i++) {
            tick(1);
            frames.append(frame()).append(' ');
        }
        return frames.toString();
    }

    private void tick(int times) {
        for (int i = 0; i < times; i++)
            fly.moveHandler.dispatchMessage(new Message());
    }

    private double turnAt(double x, double y) {
        fly.x = x;
        fly.y = y;
        // Dispatching to setParamsHandler makes the fly choose a heading for the position just
        // set, which is then read back in degrees.
        fly.setParamsHandler.dispatchMessage(new Message());
        return fly.getFlyRotation();
    }

    @Test
    public void flyWalksAlongHeadingAndDrawsFrames() throws Exception {
        new AbsoluteLayout(app).addView(fly, new AbsoluteLayout.LayoutParams(30, 30, 500, 500));
        fly.start();
        Thread.sleep(100);
        fly.stop();
        // Idling applies any layout updates still queued on the main looper, so p reflects the
        // walked position.
        shadowOf(Looper.getMainLooper()).idle();
        AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) fly.getLayoutParams();
        assertTrue(fly.x > 500 && p.x > 500);
        assertEquals(500, p.y);
        assertTrue(frame().matches("mo1_[1-6]"));
    }

    @Test
    public void turnsTowardCentreNearEdgesAndWithinSixtyDegreesInside() {
        assertEquals(-180, turnAt(950, 500), 1e-9);
        assertEquals(0, turnAt(20, 500), 1e-9);
        assertEquals(-90, turnAt(500, 950), 1e-9);
        fly.setFlyRotation(0);
        // Away from the edges, the new heading stays within 60 degrees of the current one, here 0.
        assertTrue(Math.abs(turnAt(500, 500)) <= 60);
        fly.setFlyRotation(400);
        // 400 becomes 40 and -400 becomes -40, so setFlyRotation reduces by a full turn of 360.
        assertEquals(40, fly.getFlyRotation(), 0);
        fly.setFlyRotation(-400);
        assertEquals(-40, fly.getFlyRotation(), 0);
    }

    @Test
    public void pausesOnFrameOneThenMovesAndRubsHandsThroughFiveFrames() {
        fly.x = fly.y = 0;
        // The first tick already shows mo1_2, and the walk cycle wraps from mo1_6 back to mo1_1.
        assertEquals("mo1_2 mo1_3 mo1_4 mo1_5 mo1_6 mo1_1 mo1_2 ", framesOver(7));
        // 7 plus 42 makes 49 ticks still moving. The 50th tick stops the fly on mo1_1 with a pause
        // of 50 to 849.
        tick(42);
        assertEquals(FlyModel.FLY_MOVES, fly.getFlyStatus());
        tick(1);
        assertEquals(FlyModel.FLY_STOPPED, fly.getFlyStatus());
        assertEquals("mo1_1", frame());
        assertTrue(fly.timerTime >= 50 && fly.timerTime < 850);
        // After 30 more ticks the fly walks again and timerTime is back to FLY_MOVING.
        tick(30);
        assertEquals(FlyModel.FLY_MOVES, fly.getFlyStatus());
        assertEquals(FlyModel.FLY_MOVING, fly.timerTime);

        fly.setFlyMovesHands();
        assertEquals(FlyModel.FLY_MOVING_HANDS, fly.timerTime);
        String frames = framesOver(6);
        // Hand rubbing draws st1_1 to st1_5 in any order, and after 40 ticks in all the fly walks
        // again.
        assertTrue(frames, frames.matches("(st1_[1-5] ){6}"));
        tick(34);
        assertEquals(FlyModel.FLY_MOVES, fly.getFlyStatus());
    }
}
