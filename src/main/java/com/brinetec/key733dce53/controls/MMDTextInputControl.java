/*
 * Editable text field that measures both axes through ControlHelper once setControl has given it a
 * control, and uses the parent's specs until then. Each non-zero resize reapplies the
 * customization, and a touch down registers the field with UIManager before EditText handles the
 * event.
 */
package com.brinetec.key733dce53.controls;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.ControlHelper;
import com.brinetec.key733dce53.model.CustomizationHelper;
import com.brinetec.key733dce53.model.UIManager;

/**
 * Text field of a text input control, sized from its control.
 */
public class MMDTextInputControl extends EditText implements UIManager.UIManagableView {
    /**
     * Held directly rather than through a ControlCT, and passed to ControlHelper as it is.
     */
    protected Configuration.FreeLayoutState.Control control = null;

    public MMDTextInputControl(Context context) {
        super(context);
    }

    public MMDTextInputControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setControl(Configuration.FreeLayoutState.Control control) {
        this.control = control;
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
        // Without a control the field measures like a plain EditText.
        if (control == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // True gives the width spec and false the height; the context must be an Activity for the
        // cast.
        super.onMeasure(ControlHelper.getControlMeasureSpec((Activity) getContext(), control, true, widthMeasureSpec),
                ControlHelper.getControlMeasureSpec((Activity) getContext(), control, false, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only the down action registers the view; EditText still handles focus and typing for
        // every action, and its result is returned.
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
