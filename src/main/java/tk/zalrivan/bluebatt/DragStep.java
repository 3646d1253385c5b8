/*
 * One slide-in step: lifts the content layout by the loop's step and redims the backdrop, or, once
 * that step would pass the top, pins it at zero and clears both the loop's and the app's animating
 * flags.
 */
package tk.zalrivan.bluebatt;

class DragStep implements Runnable {
    final SlideInLoop owner;

    DragStep(SlideInLoop owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.activity.contentLayout.getY() - owner.step < 0) {
            owner.activity.contentLayout.setY((float) 0);
            owner.running = false;
            owner.activity.app.setPopupAnimating(false);
        } else {
            owner.activity.contentLayout.setY((float) (owner.activity.contentLayout.getY() - owner.step));
            owner.activity.updateBackgroundDim();
        }
    }
}
