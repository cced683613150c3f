/*
 * Shows control texts and loading texts, measuring both axes through ControlHelper once setControl
 * has given it a control and using the parent's specs before that. The colour and border setters
 * store paints that onDraw hands to ControlHelper.drawBackground ahead of the text. The
 * customizable flag gates the customization twice: onSizeChanged skips applyCustomization, and
 * CustomizationHelper.paintTexts skips the view when a parent's customization reaches it. A touch
 * down registers the view with UIManager.
 */
package com.brinetec.key733dce53.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.brinetec.key733dce53.controls.ct.ControlCT;
import com.brinetec.key733dce53.model.ControlHelper;
import com.brinetec.key733dce53.model.CustomizationHelper;
import com.brinetec.key733dce53.model.UIManager;

/**
 * Text view of text controls and of loading texts: sized from its control, with a background colour
 * and a border; the customization is applied to it unless it is made not customizable.
 */
public class MMDTextView extends TextView implements UIManager.UIManagableView {
    protected ControlCT ct = null;
    /**
     * True by default, so the customization's main area text colour applies unless a caller turns
     * it off.
     */
    protected boolean customizable = true;
    protected Paint bgColorPaint = null;
    protected Paint borderColorPaint = null;

    public MMDTextView(Context context) {
        super(context);
    }

    public MMDTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setControl(ControlCT ct) {
        this.ct = ct;
    }

    /**
     * A text whose look the configuration sets itself (colour, size, font) is not customizable.
     */
    public void setCustomizable(boolean customizable) {
        this.customizable = customizable;
    }

    public boolean isCustomizable() {
        return customizable;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Both a false flag and a zero width or height skip the customization; with the flag on,
        // each later non-zero resize applies it again.
        if (customizable && !(w == 0||h == 0)) {
            CustomizationHelper.applyCustomization(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a control the text measures from its content and the parent's specs.
        if (ct == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // The flag is true for width and false for height; the view must have an Activity context
        // for the cast.
        super.onMeasure(ControlHelper.getControlMeasureSpec((Activity) getContext(), ct.control, true, widthMeasureSpec),
                ControlHelper.getControlMeasureSpec((Activity) getContext(), ct.control, false, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn before super, so the text lands on top of the background and border.
        ControlHelper.drawBackground(this, canvas, null, bgColorPaint, borderColorPaint);

        super.onDraw(canvas);
    }

    public void setBackgroundColor(String htmlCode, int transparency) {
        // A transparency of 0 keeps the earlier paint; no setWillNotDraw is needed because a
        // TextView already draws, so onDraw runs anyway.
        if (transparency != 0) {
            this.bgColorPaint = ControlHelper.getBackgroundColorPaint(htmlCode, transparency);
        }
    }

    public void setBorder(String htmlCode, int thickness) {
        // A thickness of 0 leaves the earlier border paint in place.
        if (thickness != 0) {
            this.borderColorPaint = ControlHelper.getBorderColorPaint(getContext(), htmlCode, thickness);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only the down action registers the view; TextView handles every action and its result is
        // returned.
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
