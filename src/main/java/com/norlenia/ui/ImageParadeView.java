package com.norlenia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.norlenia.susumeru.R;

import java.util.ArrayList;

/**
 * This class plays a parade of images moving from right to left across the board.
 *
 */
public class ImageParadeView extends View implements Runnable {

    /**
     * A Frame is a rectangular container that holds an image.
     */
    class Frame {
        /** position */
        float x;

        /** image, could be null */
        Bitmap bmp;

        Frame(float x) {
            this.x = x;
        }
    }

    /** beam that wanders towards a frame and then follows it */
    class Scanner {
        /** position of scanner */
        float x;

        /** whether or not scanning is going on */
        boolean scanning = false;

        /** index of the frame being scanned */
        int frame = -1;

        Paint paint;
        RectF rect;

        Scanner() {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(getResources().getColor(R.color.gray));
            paint.setAlpha(0xc8);
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            rect = new RectF();
        }

        void update() {
            // Scanners start off-screen to the right, up to 5 heights past the right edge.
            x = width + (float)(Math.random() * height * 5);
            rect.top = 1;
            rect.bottom = height - 2;
        }

        void draw(Canvas canvas) {
            canvas.drawRect(rect, paint);
        }

        void move(float dx) {
            if (!scanning) {
                // A new target is picked when none is set, when the index is out of range after
                // frames was rebuilt, or at random with a chance that grows with dx.
                if (frame == -1 || frame >= frames.length || Math.random() < dx / 20) {
                    frame = (int)(Math.random() * frames.length);
                }
                Frame f = frames[frame];

                // approach frame's horizontal position
                float delta = Math.min(dx, Math.abs(f.x - x));
                if (f.x < x) {
                    x -= delta;
                } else {
                    x += delta;
                }

                // check if scanning has begun
                if (Math.abs(f.x - x) <= delta / 2) {
                    scanning = true;
                }
            } else {
                // Scanning ends either at random or when the index no longer fits the current
                // frames array.
                if (frame == -1 || frame >= frames.length || Math.random() < dx / 20) {
                    // stop scanning
                    scanning = false;
                } else {
                    // keep up with frame
                    Frame f = frames[frame];
                    x = f.x;
                }
            }
            rect.left = x;
            // The beam is as wide as the view is tall.
            rect.right = x + height;
        }
    }

    /**
     * frames to display images in
     */
    private Frame[] frames = {};

    /**
     * guards frames, which initFrames replaces
     */
    private final Object framesLock = new Object();

    /**
     * Last time the frames moved
     */
    private long lastMoveTime = 0L;

    /**
     * paint for frame images
     */
    private Paint paint = new Paint();

    /**
     * scanner beams
     */
    private Scanner scanner1 = new Scanner();
    private Scanner scanner2 = new Scanner();
    private Scanner scanner3 = new Scanner();

    /**
     * thread for animation
     */
    private volatile Thread thread = null;

    /**
     * redraw flag
     */
    private volatile boolean redraw = false;

    /**
     * stop flag
     */
    private volatile boolean stop = false;

    /**
     * images to animate
     */
    private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

    /**
     * index of next bitmap in ArrayList to add to frames
     */
    private int nextBitmap = 0;

    /**
     * reuseable rectangles
     */
    private Rect srcRect = new Rect();
    private RectF dstRect = new RectF();

    /** dimensions */
    private int width, height;

    public ImageParadeView(Context context) {
        super(context);
    }

    public ImageParadeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageParadeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void parade() {
        // Only one animation thread runs at a time. The field is cleared again only when run
        // exits.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void halt() {
        Thread t = thread;
        if (t != null) {
            // Stop is set and notify is called while holding the thread's monitor, so the loop in
            // run wakes up and sees the flag.
            synchronized (t) {
                stop = true;
                t.notify();
            }
            // The thread is let end, so a parade right after this starts a new one.
            try {
                t.join();
            } catch (InterruptedException ex) {
                // the thread still ends on its own
            }
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        // scanner beams
        scanner1.draw(c);
        scanner2.draw(c);
        scanner3.draw(c);

        // frames
        synchronized (framesLock) {
            for (Frame f : frames) {
                if (f.bmp != null && f.x < width) {
                    srcRect.right = f.bmp.getWidth() - 1;
                    srcRect.bottom = f.bmp.getHeight() - 1;
                    dstRect.left = f.x;
                    // Frames are drawn square: the right edge is left plus the destination height,
                    // which is height - 3 from onSizeChanged.
                    dstRect.right = f.x + dstRect.bottom;
                    c.drawBitmap(f.bmp, srcRect, dstRect, paint);
                }
            }
        }

        // Every draw sets redraw and wakes the animation thread, so one move happens per drawn
        // frame and postInvalidate keeps the cycle going.
        // The field is read once, as run may clear it at any time.
        Thread t = thread;
        if (t != null) {
            synchronized (t) {
                redraw = true;
                t.notify();
            }
        }
    }

    @Override
    public void run() {
        while (!stop) {
            if (redraw) {
                redraw = false;
                moveFrames();
                postInvalidate();
            } else {
                // The loop waits on the thread's own monitor until onDraw or halt notifies it. Both
                // set their flag under this monitor, so the flags are checked again here.
                synchronized (thread) {
                    try {
                        if (!redraw && !stop) {
                            thread.wait();
                        }
                    } catch (InterruptedException ex) {
                        // ignored, the loop checks the flags again
                    }
                }
            }
        }

        // clean up
        stop = false;
        synchronized (thread) {
            thread = null;
        }
    }

    /**
     * Moves the frames left according to the time passed since the last move.
     * A frame that has scrolled past - (negative) height is recycled to the end position and loses its bitmap.
     * A frame that is onscreen without a bitmap is assigned the next one.
     * Frames maintain a space of one height.
     */
    private void moveFrames() {
        // The first call only records the time, so the first frame is not moved by the whole time
        // since the epoch.
        if (lastMoveTime != 0) {
            // One unit of movement per 15 ms. For example, 30 ms since the last move shifts every
            // frame 2 pixels left.
            float delta = (System.currentTimeMillis() - lastMoveTime) / 15f;

            // move the frames
            synchronized (framesLock) {
                for (Frame f : frames) {
                    f.x -= delta;
                    // check if image has scrolled off the screen
                    if (f.x < -height) {
                        // recycle to end
                        f.x = (frames.length - 1) * height;
                        f.bmp = null;
                    } else if (f.x < width && f.bmp == null) {
                        // assign a new image if it is onscreen
                        assignBitmap(f);
                    }
                }

                // scanners
                scanner1.move(delta * 2);
                scanner2.move(delta * 2);
                scanner3.move(delta * 2);
            }
        }
        lastMoveTime = System.currentTimeMillis();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        srcRect.left = 0;
        srcRect.top = 0;
        dstRect.top = 0;
        dstRect.bottom = height - 3;

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setAlpha(200);

        initFrames();

        // scanner positions
        scanner1.update();
        scanner2.update();
        scanner3.update();
    }

    /**
     * Inserts the bitmap at a random position in the list of images.
     *
     * @param bmp   image to add
     */
    public void addBitmap(Bitmap bmp) {
        synchronized (bitmaps) {
            // The index ranges from 0 to size - 1, so an insert into an empty list goes to index
            // 0, and the new bitmap never lands at the end of a non-empty list.
            bitmaps.add((int)(Math.random() * bitmaps.size()), bmp);
        }
    }

    /**
     * Assigns the next bitmap of the list to the frame, cycling through the list.
     *
     * @param f the frame
     */
    private void assignBitmap(Frame f) {
        synchronized (bitmaps) {
            if (bitmaps.size() > 0) {
                // The index wraps around with modulo, so adding bitmaps while the parade runs
                // shifts which image comes next.
                f.bmp = bitmaps.get(nextBitmap++ % bitmaps.size());
            }
        }
    }

    /**
     * Initializes the array of frames to animate.
     * frames.length = (width + height) / height
     * frame[i].x = width + (height * i), where i is 0...frames.length
     */
    private void initFrames() {
        synchronized (framesLock) {
            // This is integer division, so there is one frame per height of width plus one extra.
            // A height of 0 is taken as 1, so a collapsed view does not divide by zero.
            frames = new Frame[(width + height) / Math.max(height, 1)];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = new Frame(width + (height * i));
            }
        }
    }

}
