/*
 * Sizes a LinearLayout to a percentage of the screen, using the width and height of its configured
 * control.
 */
package com.brinetec.key733dce53.controls;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.Utils;

public class MMDGalleryControl extends LinearLayout {
    protected Configuration.FreeLayoutState.Control control = null;

    public MMDGalleryControl(Context context) {
        super(context);
    }

    public MMDGalleryControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called before the first measure pass, because onMeasure reads control without a null
     * check.
     */
    public void setControl(Configuration.FreeLayoutState.Control control) {
        this.control = control;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = control.width;

        // The percentage of the screen width is clamped by the parent's spec. For example, 50 on a
        // 1080px screen gives 540; an AT_MOST spec of 400 reduces it to 400, while an EXACTLY spec
        // replaces it with the spec size.
        width = resolveSize(width * Utils.getScreenWidth((Activity) getContext()) / 100, widthMeasureSpec);

        int wmode = MeasureSpec.getMode(widthMeasureSpec);
        // Keeps the parent's measure mode but substitutes the resolved size; height is handled the
        // same way below.
        int msw = MeasureSpec.makeMeasureSpec(width, wmode);

        int height = control.height;

        height = resolveSize(height * Utils.getScreenHeight((Activity) getContext()) / 100, heightMeasureSpec);

        int hmode = MeasureSpec.getMode(heightMeasureSpec);
        int msh = MeasureSpec.makeMeasureSpec(height, hmode);

        super.onMeasure(msw, msh);
    }
}
