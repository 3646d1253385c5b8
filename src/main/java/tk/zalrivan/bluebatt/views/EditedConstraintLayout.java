/*
 * Lets a ConstraintLayout block touches to its children while the app reports a touch lock. When
 * the superclass would not intercept an event and BlueBatt.isTouchLocked() is true, the layout
 * claims the event so children never receive it.
 */
package tk.zalrivan.bluebatt.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

import tk.zalrivan.bluebatt.BlueBatt;

public class EditedConstraintLayout extends ConstraintLayout {

    private Context context;

    public EditedConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean originalResult = super.onInterceptTouchEvent(event);
        if (!originalResult) { // If no result yet
            // The context must be an Activity whose Application is BlueBatt; any other context
            // throws ClassCastException here.
            if (((BlueBatt)((Activity)context).getApplication()).isTouchLocked()) {
                return true;
            }
        }
        return originalResult;
    }

}
