/*
 * Holds at most one child, the adapter's view at the current index, which setAdapter, movePrevious
 * and moveNext swap through the private show method. Once setControl has given it a control,
 * measuring takes both specs from ControlHelper; until then the parent's specs are used as passed.
 * The colour and border setters build paints that onDraw hands to ControlHelper.drawBackground.
 * Each resize to a non-zero size reapplies the customization to this view and its children. A
 * touch down registers the view with UIManager.
 */
package com.brinetec.key733dce53.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.FrameLayout;

import com.brinetec.key733dce53.controls.ct.ControlCT;
import com.brinetec.key733dce53.model.ControlHelper;
import com.brinetec.key733dce53.model.CustomizationHelper;
import com.brinetec.key733dce53.model.UIManager;
import com.brinetec.key733dce53.model.Utils;

/**
 * Gallery that shows one view of its adapter at a time, the first one at start, and steps to the
 * previous or next one (stopping at the ends); sized from its control, with a background image,
 * a background colour and a border.
 */
public class MMDCustomGallery extends FrameLayout implements UIManager.UIManagableView {
    protected ControlCT ct = null;
    /**
     * moveNext reads its count without a check, so give it through setAdapter before stepping.
     */
    protected Adapter adapter = null;
    /**
     * Index of the child on show; only show changes it, and only to an index below the adapter's
     * count.
     */
    protected int position = 0;
    protected Paint bgColorPaint = null;
    protected Paint borderColorPaint = null;

    public MMDCustomGallery(Context context) {
        super(context);
    }

    public MMDCustomGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        // Always restarts at the first item; with an empty adapter the gallery is left with no
        // child and position keeps its old value.
        show(0);
    }

    public void setControl(ControlCT ct) {
        this.ct = ct;
    }

    public void movePrevious() {
        // At the first item nothing happens, so stepping back never wraps around to the last one.
        if (position > 0) {
            show(position - 1);
        }
    }

    public void moveNext() {
        // Example: with 3 items, position 2 fails 2 < 2 and stays put, while position 1 moves to
        // 2.
        if (position < adapter.getCount() - 1) {
            show(position + 1);
        }
    }

    /**
     * Puts the adapter's view at that position in place of the one shown.
     */
    private void show(int position) {
        // The old view is removed even when the index is out of range, which is how an empty
        // adapter leaves the frame blank.
        removeAllViews();

        if (position < adapter.getCount()) {
            this.position = position;
            // No view is handed over for reuse, so the adapter builds the view afresh on every
            // step.
            addView(adapter.getView(position, null, this));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Skipped while either side is zero; it runs again on each later non-zero resize, and
        // applyCustomization recurses, so the children are repainted by role too.
        if (!(w == 0||h == 0)) {
            CustomizationHelper.applyCustomization(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a control the view measures like a plain FrameLayout.
        if (ct == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // The flag is true for the width spec and false for the height spec; the cast requires the
        // view to have been created with an Activity context.
        super.onMeasure(ControlHelper.getControlMeasureSpec((Activity) getContext(), ct.control, true, widthMeasureSpec),
                ControlHelper.getControlMeasureSpec((Activity) getContext(), ct.control, false, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Called before super, so the background and border lie under the view's own drawing; no
        // picture is passed because the image setter uses the standard background instead.
        ControlHelper.drawBackground(this, canvas, null, bgColorPaint, borderColorPaint);

        super.onDraw(canvas);
    }

    /**
     * Stretches the image of the app folder over the view; an empty or missing path changes nothing.
     */
    public void setBackgroundImage(String path) {
        Bitmap bitmap = Utils.getBitmapFromPath((Activity) getContext(), path);

        if (bitmap != null) {
            setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        }
    }

    public void setBackgroundColor(String htmlCode, int transparency) {
        // A transparency of 0 keeps whatever paint was set before, none at first.
        if (transparency != 0) {
            this.bgColorPaint = ControlHelper.getBackgroundColorPaint(htmlCode, transparency);
            // A FrameLayout skips onDraw by default, so drawing is switched on here for the new
            // paint to be used.
            setWillNotDraw(false);
        }
    }

    public void setBorder(String htmlCode, int thickness) {
        // A thickness of 0 keeps the earlier border paint.
        if (thickness != 0) {
            this.borderColorPaint = ControlHelper.getBorderColorPaint(getContext(), htmlCode, thickness);
            setWillNotDraw(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only the down action registers the view; every action is then handled by FrameLayout and
        // its result returned.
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
