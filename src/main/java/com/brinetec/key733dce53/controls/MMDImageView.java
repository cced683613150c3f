/*
 * Image view for free layout controls, sized from its ControlCT configuration with the same dp and
 * percent rules as the other controls. Once the view has a real size, a picture control with the
 * FADING border effect has its image reloaded at that size, passed through BitmapHelper's fading
 * edges step and shown. An optional background fill and border are painted under the image.
 * Detaching from the window drops both drawables, and each touch down registers the view with
 * UIManager.
 */
package com.brinetec.key733dce53.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.brinetec.key733dce53.controls.ct.ControlCT;
import com.brinetec.key733dce53.controls.ct.PictureCT;
import com.brinetec.key733dce53.model.BitmapHelper;
import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.ControlHelper;
import com.brinetec.key733dce53.model.UIManager;
import com.brinetec.key733dce53.model.Utils;

import java.io.InputStream;

public class MMDImageView extends ImageView implements UIManager.UIManagableView {
    protected ControlCT ct = null;
    protected Bitmap fadingEdgesBitmap = null;
    protected Paint bgColorPaint = null;
    protected Paint borderColorPaint = null;

    public MMDImageView(Context context) {
        super(context);
    }

    public MMDImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setControl(ControlCT ct) {
        this.ct = ct;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w == 0 || h == 0) {
            return;
        }

        // Only picture controls can get the fading effect, and no other control type changes here.
        if (ct == null || !(ct instanceof PictureCT)) {
            return;
        }

        PictureCT pictureCT = (PictureCT) ct;

        Configuration.FreeLayoutState.PictureControl pic = (Configuration.FreeLayoutState.PictureControl) pictureCT.control;

        if (pic.borderEffect==Configuration.FreeLayoutState.PictureControl.BorderEffect.FADING) {

            int minSize = Math.min(w,h);

            // The picture is requested at exactly the new view size. If either the stream or the
            // decoded bitmap is null, the current image is left unchanged.
            InputStream resizedBitmapIS = BitmapHelper.getResizedBitmapISFromUri(getContext(), pictureCT.pictureUriToCompute,w,h);

            Bitmap sourceBitmap = null;

            if (resizedBitmapIS != null) {
                sourceBitmap = BitmapFactory.decodeStream(resizedBitmapIS);
            }

            if (sourceBitmap != null) {
                fadingEdgesBitmap = BitmapHelper.fadingEdgesBitmap((Activity) getContext(), sourceBitmap, 0, 20);

                setImageBitmap(fadingEdgesBitmap);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (ct == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int msw = widthMeasureSpec;    /* Default -> Fill the parent */

        // A width of 0 keeps the parent's spec; otherwise the width is EXACTLY the screen
        // percentage clamped by the parent's spec, or the dp value converted to pixels. Height
        // follows the same rule below.
        if (ct.control.width != 0) {
            int width = ct.control.width;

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

        // If measuring runs out of memory, the error is printed and the view measures as 0x0
        // instead of propagating the error.
        try {
            super.onMeasure(msw, msh);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();

            setMeasuredDimension(0,0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the image and background drops this view's references to their bitmaps before
        // detach, and System.gc then requests a collection.
        setImageDrawable(null);
        setBackgroundDrawable(null);
        System.gc();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The border is inset by half a dp on each side, rounded down, and both the fill and
        // border are drawn before the image.
        int oneDpPixel = Utils.convertDpToPx((Activity) getContext(), 1f);

        if (bgColorPaint != null) {
            canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), bgColorPaint);
        }

        if (borderColorPaint != null) {
            canvas.drawRect(new Rect(oneDpPixel/2, oneDpPixel/2, getWidth() - oneDpPixel/2, getHeight() - oneDpPixel/2), borderColorPaint);
        }

        super.onDraw(canvas);
    }

    public void setBackgroundColor(String htmlCode, int transparency) {
        // A transparency of 0 sets no paint. setWillNotDraw(false) makes sure onDraw runs so the
        // fill is painted.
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
        // Registers with UIManager on each touch down; whether the event is consumed is left to
        // ImageView's own handling.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            UIManager.addTouchEventView(this);
        }

        // Only a clickable picture (one with an onselect) consumes its touches.
        return super.onTouchEvent(ev);
    }

    @Override
    public void finalizeAfterGrabLost() {

    }
}
