/*
 * Runs a background thread that repaints a canvas roughly every frameDelay milliseconds and, while
 * not paused, counts down a shared millisecond budget. start launches the thread, stop clears the
 * thread field so the loop ends after its current frame, and pause/resume toggle the countdown
 * without stopping repaints. lastTime, remaining and frameDelay are static, so every FrameTimer
 * instance shares one clock and one budget. A new timer starts paused.
 */
package game.ui;

import javax.microedition.lcdui.Canvas;

public class FrameTimer implements Runnable {
    /**
     * The run loop keeps going only while this field still holds the running thread; volatile
     * makes stop's null visible to that loop.
     */
    private volatile Thread thread = null;
    private final Canvas canvas;
    private static long lastTime;
    private boolean paused;
    private static int remaining;
    public static int frameDelay;

    public FrameTimer(Canvas screen, int delay) {
        frameDelay = delay;
        this.canvas = screen;
        this.paused = true;
    }

    public void setFrameDelay(int delay) {
        frameDelay = delay;
    }

    public boolean isRunning() {
        return !this.paused;
    }

    public void resume() {
        // Resetting lastTime first keeps the time spent paused from being subtracted on the next
        // tick.
        lastTime = System.currentTimeMillis();
        this.paused = false;
    }

    public void pause() {
        this.paused = true;
    }

    public void setRemaining(int numMilliseconds) {
        remaining = numMilliseconds;
    }

    public int getRemaining() {
        return remaining;
    }

    public synchronized void start() {
        this.thread = new Thread(this);
        this.thread.start();
        lastTime = System.currentTimeMillis();
    }

    public synchronized void stop() {
        this.thread = null;
    }

    @Override // java.lang.Runnable
    public void run() {
        Thread thisThread = Thread.currentThread();
        try {
            while (thisThread == this.thread) {
                // count down the remaining time while not paused
                if (!this.paused) {
                    long elapsed = System.currentTimeMillis() - lastTime;
                    // Example: remaining 30, elapsed 50 gives -20, which is then clamped to -1, so
                    // any negative value reads as -1.
                    remaining = (int) (remaining - elapsed);
                    if (remaining < 0) {
                        remaining = -1;
                    }
                    lastTime = System.currentTimeMillis();
                }
                long frameStart = System.currentTimeMillis();
                GameCanvas.flushScreen(this.canvas);
                long drawTime = System.currentTimeMillis() - frameStart;
                // Example: frameDelay 50 and a 20 ms draw wait 30 ms; a draw of 50 ms or more
                // skips the wait entirely.
                if (drawTime < frameDelay) {
                    synchronized (this) {
                        // wait must hold this object's monitor or it throws
                        // IllegalMonitorStateException.
                        wait(frameDelay - drawTime);
                    }
                }
            }
        } catch (InterruptedException e) {
        }
    }
}
