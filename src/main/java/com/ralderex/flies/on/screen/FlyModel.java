/*
 * Animates one fly as an ImageView. A background thread sleeps timerTime, picks the next state and
 * position, and posts to Handlers that change rotation, layout and frame image on the thread that
 * created the view. flyStatus selects moving, which steps along the heading every 11 ms with
 * walking frames; stopped, which pauses for a random time; or hands, which plays hand frames every
 * 99 ms. moveHandler counts its runs to switch between moving and other states, while the thread
 * decides whether a stop ends in a turn or a hand animation. Position and size come from the first
 * layout params the view receives.
 */
package com.ralderex.flies.on.screen;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import java.util.Random;

public class FlyModel extends ImageView {

    public static final String FLY_MOVES = "mo1";
    public static final int FLY_MOVES_IMG_COUNT = 6;
    public static final String FLY_STOPPED = "Stopedf1";
    public static final String FLY_MOVES_HANDS = "st1";
    public static final int FLY_MOVES_HANDS_IMG_COUNT = 5;
    private double flyRotationAngle = 0;
    public volatile String flyStatus = FLY_MOVES;
    /**
     * Sleep in milliseconds for each loop of the fly thread; it is written both from the thread
     * and from moveHandler.
     */
    public volatile int timerTime = FLY_MOVING;
    public int width;
    public int height;
    /**
     * -1, -1 marks a fly not yet placed; setLayoutParams captures the start position only while
     * both still hold that value.
     */
    public double x = -1;
    public double y = -1;
    private int dwidth = 0;
    private int dheight = 0;
    private int dCentreX;
    private int dCentreY;
    private int flyStep = 1;
    public int rotationChangeTimes = 0;
    private Thread t;
    public boolean isFlyShakeHands = false;
    public static String FLAG_ADD_FLY = "add.fly.flag.intent";
    public static String FLAG_REMOVE_FLY = "remove.fly.flag.intent";
    public static String FLAG_LAST_FLY_REMOVED = "last.fly.removed.flag.intent";
    public static final int FLY_MOVING_HANDS = 99;
    public static final int FLY_MOVING = 11;
    public static final int FLY_TEMP_STOPPED = 1999;
    /**
     * Runs of moveHandler. Every 50th moving run starts a stop, and every 40th run in the other
     * states resumes moving; setFlyMovesHands resets it, so hands lasts 40 frames, about 4 seconds
     * at 99 ms.
     */
    int handlerRunCount = 0;
    Context con;

    public FlyModel(Context context, int angle, int dwidth, int dheight) {
        super(context);
        con = context;
        this.dwidth = dwidth;
        this.dheight = dheight;
        dCentreX = dwidth / 2;
        dCentreY = dheight / 2;
        setFlyRotation(angle);
    }

    public FlyModel(Context context, AttributeSet attrs, int angle, int dwidth, int dheight) {
        super(context, attrs);
        con = context;
        this.dwidth = dwidth;
        this.dheight = dheight;
        dCentreX = dwidth / 2;
        dCentreY = dheight / 2;
        setFlyRotation(angle);
    }

    /**
     * Stopped also gets 5 here, although its frames use the moving prefix.
     */
    private int getPicCount() {
        return getFlyStatus().equals(FLY_MOVES) ? FLY_MOVES_IMG_COUNT : FLY_MOVES_HANDS_IMG_COUNT;
    }

    // Turns randomly inside the screen, or heads back toward the centre when near an edge
    private void setFlyParams() {
        // Inside a box with 10 percent margins (x from 108 to 972 for a 1080 width), the heading
        // turns randomly by -60 to +60 degrees. Outside it, the heading points at the centre: a
        // fly at (1000, 960) with centre (540, 960) gets -180 + 0 = -180 and walks left.
        if (x > dwidth / 10 && x < dwidth - (dwidth / 10)
                && y > dheight / 10 && y < dheight - (dheight / 10)) {
            setFlyRotation(getFlyRotation() + (-60 + (new Random().nextDouble() * (120))));
        } else {
            if (x > dCentreX) {
                double fi = -180 + Math.toDegrees(Math.atan((y - dCentreY) / (x - dCentreX)));
                setFlyRotation(fi);
            } else {
                // This yields the negated angle. With x equal to the centre, the double division
                // gives infinity and atan gives plus or minus 90, so the fly heads straight up or
                // down toward the centre.
                double fi = 180 - Math.toDegrees(Math.atan((y - dCentreY) / (dCentreX - x)));
                fi -= 180;
                setFlyRotation(fi);
            }
        }
    }

    /**
     * The fly thread posts here so that setFlyRotation, which rotates the view, runs on the
     * handler's thread.
     */
    Handler setParamsHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            setFlyParams();
            return true;
        }
    });

    /**
     * Attached on first placement; tapping stops the thread and detaches the view but leaves it in
     * FlyHolder's list.
     */
    View.OnClickListener listener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            stop();
            ((AbsoluteLayout) getParent()).removeView(FlyModel.this);
        }
    };

    public String getFlyStatus() {
        return flyStatus;
    }

    public void setFlyStatus(String fStatus) {
        flyStatus = fStatus;
    }

    /**
     * Synchronized like the other state setters, so moveHandler, which locks the same object, sees
     * status, delay and counter change together.
     */
    public synchronized void setFlyMovesHands() {
        setFlyStatus(FLY_MOVES_HANDS);
        timerTime = FLY_MOVING_HANDS;
        handlerRunCount = 0;
    }

    public int getFlyFootPosition() {
        return flyStep;
    }

    /**
     * Wraps step into 1..count and stores step modulo count, so frames cycle 1..count. When moving
     * (count 6), a call with 6 shows frame 6 and stores 0, and the next call with 1 shows frame 1.
     */
    public void setFlyFootPosition(int step) {
        step = step % (getPicCount() + 1);
        if (step == 0)
            step = 1;
        flyStep = step % getPicCount();
        String name = getFlyStatus() + "_" + step;
        if (getFlyStatus().equals(FLY_STOPPED))
            name = FLY_MOVES + "_" + step;
        int resID = con.getResources().getIdentifier(name,
                "drawable", con.getPackageName());
        setBackgroundResource(resID);
    }

    /**
     * One wrap is enough, because random turns add at most 60 degrees and centre headings lie
     * between -270 and 90. For example, 400 becomes 40 and -370 becomes -10.
     */
    public void setFlyRotation(double rotate) {
        if (rotate > 360)
            rotate = rotate - 360;
        else if (rotate < -360)
            rotate = rotate + 360;
        setRotation((float) rotate);
        flyRotationAngle = rotate;
    }

    public double getFlyRotation() {
        return flyRotationAngle;
    }

    public void start() {
        t = new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    boolean notStopped = true;
                    try {
                        // The state is read before sleeping, so the decision afterwards uses the
                        // state the sleep began in.
                        if (getFlyStatus().equals(FLY_STOPPED))
                            notStopped = false;
                        Thread.sleep(timerTime);
                        if (notStopped == false) {
                            rotationChangeTimes++;
                            // On every third stopped wake-up, the fly either starts hands or, two
                            // times in three, stays stopped for another sleep; on other wake-ups
                            // it turns and starts moving.
                            if (rotationChangeTimes == 3) {
                                rotationChangeTimes = 0;
                                Random ra = new Random();
                                if (ra.nextInt(3) == 0)
                                    setFlyMovesHands();
                            } else {
                                setParamsHandler.sendEmptyMessage(0);
                                setFlyMoving();
                            }
                        }
                    } catch (InterruptedException e1) {
                        return;
                    }
                    if (getFlyStatus().equals(FLY_MOVES)) {
                        // Each moving tick advances one thirtieth of the fly's size along the
                        // heading, such as 2 pixels for a 60-pixel fly. x and y stay doubles so
                        // fractions add up; only whole pixels go to the handler.
                        x = x + width
                                * Math.cos(Math.toRadians(getFlyRotation()))
                                / 30;
                        y = y + height
                                * Math.sin(Math.toRadians(getFlyRotation()))
                                / 30;
                        Message m = new Message();
                        m.arg1 = (int) x;
                        m.arg2 = (int) y;
                        moveHandler.sendMessage(m);
                    } else
                        moveHandler.sendEmptyMessage(0);
                }
            }
        });
        t.start();
    }

    /**
     * Interrupting makes the thread's sleep throw, which ends its loop; a fly that was never
     * started has no thread to stop.
     */
    public void stop() {
        if (t != null)
            t.interrupt();
    }

    Handler moveHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            synchronized (FlyModel.this) {
                if (getFlyStatus().equals(FLY_MOVES)) {
                    setXY(msg.arg1, msg.arg2);
                    setFlyFootPosition(getFlyFootPosition() + 1);
                    handlerRunCount++;
                    // After 50 moving runs the fly pauses on frame 1, for 50 to 849 ms as chosen
                    // by setFlyTempStopped.
                    if (handlerRunCount % 50 == 0) {
                        setFlyTempStopped();
                        setFlyFootPosition(1);
                    }
                } else {
                    handlerRunCount++;
                    setFlyFootPosition(getFlyFootPosition() + 1);
                    if (handlerRunCount % 40 == 0)
                        setFlyMoving();
                }
            }
            return true;
        }

    });

    public synchronized void setFlyTempStopped() {
        setFlyStatus(FLY_STOPPED);
        timerTime = new Random().nextInt(800) + 50;
    }

    public synchronized void setFlyMoving() {
        setFlyStatus(FLY_MOVES);
        timerTime = FLY_MOVING;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // The first layout params give the fly its starting position and size
        if (x == -1 && y == -1) {
            setOnClickListener(listener);
            // The cast assumes AbsoluteLayout params, which FlyHolder and setXY both supply.
            AbsoluteLayout.LayoutParams imgParams = (AbsoluteLayout.LayoutParams) params;
            x = imgParams.x;
            y = imgParams.y;
            height = imgParams.height;
            width = imgParams.width;
        }
    }

    public void setXY(int x, int y) {
        // Each move builds new params with the captured size; because x and y are no longer -1,
        // the override does not capture them again.
        setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));
    }
}
