/*
 * Inflates a text input field for a text input control, fills it with stored information when the
 * control has an id, and styles it from configuration. A text watcher copies every edit into the
 * text field. getFormField returns that field, so the form value stays in step with what is on
 * screen.
 */
package com.brinetec.key733dce53.controls.ct;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.controls.MMDTextInputControl;
import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.LoginMng;
import com.brinetec.key733dce53.model.Utils;

/**
 * Text input control.
 */
public class TextInputCT extends ControlCT {
	
	/** Entered text.*/
	protected String text = "";
	
	/**
	 * Constructor.
	 * @param context 		application context.
	 * @param control	configuration of control.
	 */
	public TextInputCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}
	

	/** {@inheritDoc} */
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.view = inflater.inflate(R.layout.cttextinput,
        		parent, false);
        
        MMDTextInputControl tiView = (MMDTextInputControl)this.view;
        
        Configuration.FreeLayoutState.TextInputControl tc = (Configuration.FreeLayoutState.TextInputControl)this.control;
        
        tiView.setControl(tc);
        
        // With an empty id nothing is loaded and the field starts blank.
        if (!tc.id.equals("")) {
        	text = LoginMng.getStoredInformation(context, tc.id);
        }
        
        tiView.setText(this.text);
        tiView.setTextSize(tc.size);
		tiView.setTextColor(Color.parseColor(tc.color));
		
		Typeface tf = Typeface.DEFAULT;
		
		// A non-empty font is loaded from a file of that name inside the app's configuration
		// folder.
		if (!tc.font.equals("")) {
			String appkey = context.getString(R.string.app_key);

			String filePath = Utils.getAppConfigurationFolder(appkey) + tc.font;
			tf = Typeface.createFromFile(filePath);
		}
		
		if (tc.bold && tc.italic)
			tiView.setTypeface(tf, Typeface.BOLD_ITALIC);
		else if (tc.bold)
			tiView.setTypeface(tf, Typeface.BOLD);
		else if (tc.italic)
			tiView.setTypeface(tf, Typeface.ITALIC);
		else 
			tiView.setTypeface(tf);
		
		// Only the multi-line flag bit is set or cleared, so the other input type bits from the
		// inflated layout are kept.
		if (tc.multiline)
			tiView.setInputType(tiView.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		else {
			tiView.setInputType(tiView.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			// Single-line mode also fixes the view at one line high.
			tiView.setLines(1);
		}
		
		// This masks only the displayed characters. The text field and getFormField still hold the
		// real input.
		if (tc.textHidden)
			tiView.setTransformationMethod(new PasswordTransformationMethod());
		
		tiView.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			// Runs on every edit, so text always holds the full current content rather than just
			// the changed range.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				text = s.toString();
			}
		});

	}
	
	/** {@inheritDoc} */
	public Object getFormField() {
		// Returns the last value copied by the text watcher. If nothing was typed, it returns the
		// loaded or empty starting value.
		return this.text;
	}
	
}
