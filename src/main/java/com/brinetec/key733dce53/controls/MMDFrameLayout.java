package com.brinetec.key733dce53.controls;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.brinetec.key733dce53.model.CustomizationHelper;
import com.brinetec.key733dce53.model.UIManager;

/**
 * A dock item: a frame that the customization paints (dock item colours) once it has a size, and
 * whose touches the UIManager tracks.
 */
public class MMDFrameLayout extends FrameLayout implements UIManager.UIManagableView {

    public MMDFrameLayout(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Zero-size passes are skipped. Each real resize repaints the dock item and the views
        // inside it.
        if (!(w == 0||h == 0)) {
            CustomizationHelper.applyCustomization(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Registers with UIManager on the first finger down. super still handles every event.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            UIManager.addTouchEventView(this);
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public void finalizeAfterGrabLost() {
        setPressed(false);
    }
}
