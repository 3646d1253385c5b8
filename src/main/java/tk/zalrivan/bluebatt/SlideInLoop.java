/*
 * Runs on its own thread and posts one DragStep per tick to the activity's UI thread until running
 * is cleared. Because running is volatile, a write from another thread is seen at the next check.
 */
package tk.zalrivan.bluebatt;

import tk.zalrivan.bluebatt.utils.DensityUtils;

/**
 * Slide-in loop posting a DragStep every 16ms, each moving 7dp. At density 2 and offset 1000px
 * that is 72 steps.
 */
class SlideInLoop implements Runnable {
    final PopupWidgetActivity activity;
    volatile boolean running;
    int step;

    SlideInLoop(PopupWidgetActivity activity) {
        this.activity = activity;
        running = true;
        // The cast drops any fraction of a pixel.
        step = (int) DensityUtils.dpToPx(7, this.activity);
    }

    @Override
    public synchronized void run() {
        while (running) {
            try {
                // wait releases the monitor that run holds, so a notify on this loop ends a tick
                // early; an interrupt is printed and the loop goes on.
                wait(16);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            activity.runOnUiThread(new DragStep(this));
        }
    }
}
