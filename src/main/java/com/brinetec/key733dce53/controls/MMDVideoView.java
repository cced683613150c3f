/*
 * Video surface that measures both axes through ControlHelper once setControl has given it a
 * control, using the parent's specs before that. Each non-zero resize reapplies the customization,
 * and a touch down registers the view with UIManager before VideoView handles the event.
 */
package com.brinetec.key733dce53.controls;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.brinetec.key733dce53.controls.ct.ControlCT;
import com.brinetec.key733dce53.model.ControlHelper;
import com.brinetec.key733dce53.model.CustomizationHelper;
import com.brinetec.key733dce53.model.UIManager;

/**
 * Video surface of a video control, sized from its control.
 */
public class MMDVideoView extends VideoView implements UIManager.UIManagableView {
    protected ControlCT ct = null;

    public MMDVideoView(Context context) {
        super(context);
    }

    public MMDVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setControl(ControlCT ct) {
        this.ct = ct;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Either side zero skips the customization; a later non-zero size applies it again.
        if (!(w == 0||h == 0)) {
            CustomizationHelper.applyCustomization(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a control the video view measures as VideoView does.
        if (ct == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // True gives the width spec, false the height; the context must be an Activity for the
        // cast.
        super.onMeasure(ControlHelper.getControlMeasureSpec((Activity) getContext(), ct.control, true, widthMeasureSpec),
                ControlHelper.getControlMeasureSpec((Activity) getContext(), ct.control, false, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only the down action registers the view; VideoView handles every action and its result
        // is returned.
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
