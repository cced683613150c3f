/*
 * Inflates a text view for a text control and styles it from configuration: colors, border, size,
 * font, bold or italic, alignment and optional underline. Keywords in the text are replaced
 * through the control's data source item when one exists. A non-empty onselect adds a click that
 * hands navigation to the state machine.
 */
package com.brinetec.key733dce53.controls.ct;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.controls.MMDTextView;
import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.DataSourceMng;
import com.brinetec.key733dce53.model.GlobalState;
import com.brinetec.key733dce53.model.StateMachine;
import com.brinetec.key733dce53.model.Utils;

/**
 * Text control.
 */
public class TextCT extends ControlCT {
	
	/**
	 * Constructor.
	 * @param context 		application context.
	 * @param control		configuration of control.
	 */
	public TextCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}

	/** {@inheritDoc} */
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.view = inflater.inflate(R.layout.cttext,
        		parent, false);
		
		Configuration.FreeLayoutState.TextControl tc = (Configuration.FreeLayoutState.TextControl)this.control;

		MMDTextView tView = (MMDTextView)this.view;
		
		tView.setControl(this);
		tView.setCustomizable(false);

		tView.setBackgroundColor(this.control.bgColor, this.control.bgColorTransparency);
		tView.setBorder(this.control.borderColor, this.control.borderSize);
		
		// This is null when the control has no data source item, and then the configured text is
		// shown unchanged.
		DataSourceMng.DataSourceItem dsi = DataSourceMng.getDataSourceItemForControl(this);
		String modifiedText;
		
		if (dsi!=null)
			modifiedText = dsi.replaceTextKeywords(this.context, tc.text);
		else
			modifiedText = tc.text;
		
		// The text is HTML-encoded before it is wrapped, so characters such as < or & in it show
		// literally instead of being parsed as markup.
		if (tc.underline)
			tView.setText(Html.fromHtml("<u>"+TextUtils.htmlEncode(modifiedText)+"</u>"));
		else
			tView.setText(modifiedText);
		
		tView.setTextSize(tc.size);
		// Color.parseColor throws IllegalArgumentException if the configured color string cannot
		// be parsed.
		tView.setTextColor(Color.parseColor(tc.color));
		
		Typeface tf = Typeface.DEFAULT;
		
		// A non-empty font names a file inside the app's configuration folder, and the typeface is
		// loaded from that joined path.
		if (!tc.font.equals("")) {
			String appkey = context.getString(R.string.app_key);

			String filePath = Utils.getAppConfigurationFolder(appkey) + tc.font;
			tf = Typeface.createFromFile(filePath);
		}
		
		// Bold and italic are applied as a style on top of the chosen typeface, whether it is the
		// default or one loaded from a file.
		if (tc.bold && tc.italic)
			tView.setTypeface(tf, Typeface.BOLD_ITALIC);
		else if (tc.bold)
			tView.setTypeface(tf, Typeface.BOLD);
		else if (tc.italic)
			tView.setTypeface(tf, Typeface.ITALIC);
		else 
			tView.setTypeface(tf);
			 

		// Any alignment other than LEFT or CENTER falls through to RIGHT.
		if (tc.alignment==Configuration.FreeLayoutState.TextControl.Alignment.LEFT)
			tView.setGravity(Gravity.LEFT);
		else if (tc.alignment==Configuration.FreeLayoutState.TextControl.Alignment.CENTER)
			tView.setGravity(Gravity.CENTER);
		else
			tView.setGravity(Gravity.RIGHT);
		
		if (!this.control.onselect.equals("")) {
			this.view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					GlobalState gs = Utils.getApplication(context);
					// The data source item is looked up again at click time and stored in the
					// global state before browse is called, so the target state receives the item
					// as it is now.
					DataSourceMng.DataSourceItem localDSI = DataSourceMng.getDataSourceItemForControl(TextCT.this);
					gs.setDataSourceItem(localDSI);
					gs.getStateMachine().browse(context, control.onselect, (StateMachine.ControlCapableState)context, localDSI, control.state);
				}
		    });
		}
		

	}

}
