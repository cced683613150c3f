/*
 * Hosts the video control and screens, measuring both axes through ControlHelper once setControl
 * has given it a control and using the parent's specs otherwise. Its only own drawing is the
 * background picture, which setBackgroundPicture loads and onDraw passes on with no colour or
 * border paint. Each non-zero resize reapplies the customization to it and its children. A touch
 * down registers the view with UIManager.
 */
package com.brinetec.key733dce53.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.brinetec.key733dce53.controls.ct.ControlCT;
import com.brinetec.key733dce53.model.ControlHelper;
import com.brinetec.key733dce53.model.CustomizationHelper;
import com.brinetec.key733dce53.model.UIManager;
import com.brinetec.key733dce53.model.Utils;

/**
 * Relative layout of the video control and of screens: sized from its control, with a background
 * picture.
 */
public class MMDRelativeLayout extends RelativeLayout implements UIManager.UIManagableView {
    protected ControlCT ct = null;
    /**
     * Set only by setBackgroundPicture and read only by onDraw.
     */
    protected Bitmap backgroundPicture = null;

    public MMDRelativeLayout(Context context) {
        super(context);
    }

    public MMDRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setControl(ControlCT ct) {
        this.ct = ct;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Either side zero skips the customization; a later non-zero size applies it again, down
        // through the children.
        if (!(w == 0||h == 0)) {
            CustomizationHelper.applyCustomization(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a control the view measures as a plain RelativeLayout.
        if (ct == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // True marks the width spec and false the height; the view must have an Activity as its
        // context for the cast.
        super.onMeasure(ControlHelper.getControlMeasureSpec((Activity) getContext(), ct.control, true, widthMeasureSpec),
                ControlHelper.getControlMeasureSpec((Activity) getContext(), ct.control, false, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the picture is passed, before super so it stays underneath.
        ControlHelper.drawBackground(this, canvas, backgroundPicture, null, null);

        super.onDraw(canvas);
    }

    /**
     * Shows the picture of the app folder behind the content, covering the view without distortion;
     * an empty or missing path changes nothing.
     */
    public void setBackgroundPicture(String path) {
        // Stored even when null, so a path that loads nothing clears an earlier picture from
        // onDraw.
        backgroundPicture = Utils.getBitmapFromPath((Activity) getContext(), path);

        if (backgroundPicture != null) {
            // RelativeLayout skips onDraw by default; this switches it on so the picture is drawn.
            setWillNotDraw(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only the down action registers the view; RelativeLayout handles every action and its
        // result is returned.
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
