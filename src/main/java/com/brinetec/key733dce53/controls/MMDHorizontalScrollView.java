/*
 * Horizontal scroll view whose size, background fill and border come from a ControlCT
 * configuration. The fill and border are painted under the scrolled content. Touch handling
 * ignores horizontal moves of 30px or less from the down point, and reports a move as consumed
 * only once the scroll offset has actually changed. Each touch down registers the view with
 * UIManager.
 */
package com.brinetec.key733dce53.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.brinetec.key733dce53.controls.ct.ControlCT;
import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.ControlHelper;
import com.brinetec.key733dce53.model.CustomizationHelper;
import com.brinetec.key733dce53.model.UIManager;
import com.brinetec.key733dce53.model.Utils;

public class MMDHorizontalScrollView extends HorizontalScrollView implements UIManager.UIManagableView {
    /**
     * When null, measuring falls back to the plain HorizontalScrollView behaviour.
     */
    protected ControlCT ct = null;
    protected Paint bgColorPaint = null;
    protected Paint borderColorPaint = null;

    public MMDHorizontalScrollView(Context context) {
        super(context);
    }

    public MMDHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setControl(ControlCT ct) {
        this.ct = ct;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Customization is applied only once both dimensions are non-zero.
        if (!(w == 0||h == 0)) {
            CustomizationHelper.applyCustomization(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (ct == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int msw = widthMeasureSpec;    /* Default -> Fill the parent */

        // A width of 0 keeps the parent's spec. Otherwise the width becomes EXACTLY either a
        // percentage of the screen width, clamped by the parent's spec, or a dp value converted to
        // pixels. For example, 25 percent on a 1080px screen gives 270 before clamping.
        if (ct.control.width != 0) {
            int width = ct.control.width;

            // One sizeUnit applies to both width and height.
            if (ct.control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT) {
                width = resolveSize(width * Utils.getScreenWidth((Activity) getContext()) / 100, widthMeasureSpec);
            }
            else {
                width = Utils.convertDpToPx((Activity) getContext(), width);
            }

            msw = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        }

        int msh = heightMeasureSpec;   /* Default -> Fill the parent */

        if (ct.control.height != 0) {
            int height = ct.control.height;

            if (ct.control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT) {
                height = resolveSize(height * Utils.getScreenHeight((Activity) getContext()) / 100, heightMeasureSpec);
            }
            else {
                height = Utils.convertDpToPx((Activity) getContext(), height);
            }

            msh = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }

        super.onMeasure(msw, msh);
    }

    /**
     * The x position of the last ACTION_DOWN, and whether the scroll offset changed on the most
     * recent scroll callback; both are reset on each down event.
     */
    protected float downX;
    protected boolean hasScrolled;

    @Override
    protected void onDraw(Canvas canvas) {
        int oneDpPixel = Utils.convertDpToPx((Activity) getContext(), 1f);

        if (bgColorPaint != null) {
            canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), bgColorPaint);
        }

        if (borderColorPaint != null) {
            // The border rectangle is inset by half a dp, rounded down by integer division, on
            // each side; at 3px per dp the inset is 1px.
            canvas.drawRect(new Rect(oneDpPixel/2, oneDpPixel/2, getWidth() - oneDpPixel/2, getHeight() - oneDpPixel/2), borderColorPaint);
        }

        // The fill and border are drawn before super.onDraw, so the content appears over them.
        super.onDraw(canvas);
    }

    public void setBackgroundColor(String htmlCode, int transparency) {
        // A transparency of 0 sets no paint. setWillNotDraw(false) is needed because a ViewGroup
        // skips onDraw by default, which would leave the fill unpainted.
        if (transparency != 0) {
            this.bgColorPaint = ControlHelper.getBackgroundColorPaint(htmlCode, transparency);
            setWillNotDraw(false);
        }
    }

    public void setBorder(String htmlCode, int thickness) {
        if (thickness != 0) {
            this.borderColorPaint = ControlHelper.getBorderColorPaint(getContext(), htmlCode, thickness);
            setWillNotDraw(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Each gesture starts by registering with UIManager, remembering the down x position and
        // clearing hasScrolled.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            UIManager.addTouchEventView(this);

            downX = ev.getX();
            hasScrolled = false;
        }

        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // A move within 30px of the down point is not passed to super and returns false. For
            // example, after a down at x=100, a move to 120 is ignored, while a move to 140 (40px
            // away) scrolls and returns hasScrolled.
            if (Math.abs(ev.getX() - downX)>30) {
                super.onTouchEvent(ev);

                return hasScrolled;
            }
        } else {
            // Non-move events always reach super but still return false.
            super.onTouchEvent(ev);
        }

        return false;
    }

    @Override
    public void finalizeAfterGrabLost() {

    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // hasScrolled is true after any callback in which the horizontal offset changed, and false
        // otherwise.
        if (l == oldl) {
            hasScrolled = false;
        }
        else {
            hasScrolled = true;
        }

        super.onScrollChanged(l, t, oldl, oldt);
    }
}
