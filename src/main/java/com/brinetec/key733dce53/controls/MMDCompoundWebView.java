/*
 * A FrameLayout holding one full-size WebView whose default WebViewClient keeps clicked links
 * loading inside it. Once setControl is called, its measurement follows the control through
 * ControlHelper, and each layout at a non-zero size applies the customization. Background and
 * border paints exist only after setBackgroundColor or setBorder, which also switch drawing on so
 * that onDraw paints them behind the page. A press registers the view with UIManager, and
 * finalizeAfterGrabLost clears its pressed state.
 */
package com.brinetec.key733dce53.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.brinetec.key733dce53.controls.ct.ControlCT;
import com.brinetec.key733dce53.model.ControlHelper;
import com.brinetec.key733dce53.model.CustomizationHelper;
import com.brinetec.key733dce53.model.UIManager;

/**
 * Web view of an HTML control, framed so that it is sized from its control and shows the control's
 * background colour and border around the page; links open inside it.
 */
public class MMDCompoundWebView extends FrameLayout implements UIManager.UIManagableView {
    protected ControlCT ct = null;
    protected WebView webView;
    /**
     * Stays null until setBackgroundColor gets a non-zero transparency; drawBackground then
     * receives null for it.
     */
    protected Paint bgColorPaint = null;
    protected Paint borderColorPaint = null;

    public MMDCompoundWebView(Context context) {
        super(context);
        webView = new WebView(context);
        // Without a WebViewClient, a clicked link would be handed to another app instead of
        // loading here.
        webView.setWebViewClient(new WebViewClient());
        addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public WebView webView() {
        return webView;
    }

    public void setControl(ControlCT ct) {
        this.ct = ct;
    }

    public void setUseZoom(boolean useZoom) {
        webView.getSettings().setSupportZoom(useZoom);
        webView.getSettings().setBuiltInZoomControls(useZoom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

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

        super.onMeasure(ControlHelper.getControlMeasureSpec((Activity) getContext(), ct.control, true, widthMeasureSpec),
                ControlHelper.getControlMeasureSpec((Activity) getContext(), ct.control, false, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Background and border are painted first; the WebView child is drawn afterwards by
        // dispatchDraw, so it sits on top of them.
        ControlHelper.drawBackground(this, canvas, null, bgColorPaint, borderColorPaint);

        super.onDraw(canvas);
    }

    public void setBackgroundColor(String htmlCode, int transparency) {
        // A zero transparency keeps any earlier paint and leaves the drawing flag unchanged.
        if (transparency != 0) {
            this.bgColorPaint = ControlHelper.getBackgroundColorPaint(htmlCode, transparency);
            // A FrameLayout normally skips onDraw; clearing willNotDraw makes onDraw run so the
            // paint is used.
            setWillNotDraw(false);
        }
    }

    public void setBorder(String htmlCode, int thickness) {
        // A zero thickness likewise keeps any earlier border paint and leaves the drawing flag
        // unchanged.
        if (thickness != 0) {
            this.borderColorPaint = ControlHelper.getBorderColorPaint(getContext(), htmlCode, thickness);
            setWillNotDraw(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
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
