package com.brinetec.key733dce53.controls.ct;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.FormManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTimeCT extends ControlCT{
	protected Button button;
	protected Configuration.FreeLayoutState.DateTimeControl dtc;
	/**
	 * Null until the user first confirms a picker.
	 */
	protected Calendar setDate = null;

	public DateTimeCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}

	@Override
	public void initLayout(ViewGroup root, Bundle savedInstanceState){
		view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ctdatetime, root, false);
		dtc = (Configuration.FreeLayoutState.DateTimeControl)control;
		button = (Button)view;
		updateControlDisplay();	
		button.setPadding(5, 5, 5, 5);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picker opens on the stored value, or on the current moment when nothing has
				// been chosen.
				Calendar useThisDate = setDate;
				if(useThisDate == null)
					useThisDate = new GregorianCalendar();
				
				if(dtc.mode == Configuration.FreeLayoutState.DateTimeControl.DateTimeMode.DATE_TIME_MODE_DATE){
					DatePickerDialog dp = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
						
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear,
								int dayOfMonth) {
							
							// A first pick starts from epoch millisecond 0 instead of the current
							// clock, so set below changes only year, month and day, and the rest
							// comes from that fixed instant.
							if(setDate == null){
								setDate = new GregorianCalendar();
								setDate.setTimeInMillis(0);
							}
							// monthOfYear is zero-based, as Calendar.set expects, so it is passed
							// through unchanged.
							setDate.set(year, monthOfYear, dayOfMonth);
							updateControlDisplay();
						}
					}, useThisDate.get(Calendar.YEAR),  useThisDate.get(Calendar.MONTH),  useThisDate.get(Calendar.DAY_OF_MONTH));
					dp.show();
				}
				else{
					TimePickerDialog tpd = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
						
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							if(setDate == null){
								setDate = new GregorianCalendar();
								setDate.setTimeInMillis(0);
							}
							// Year, month and day are set to 0, and a lenient calendar rolls them
							// over; only hour and minute are read later by getFormField.
							setDate.set(0, 0, 0, hourOfDay, minute, 0);
							updateControlDisplay();
						}
					}, useThisDate.get(Calendar.HOUR_OF_DAY), useThisDate.get(Calendar.MINUTE), true);
					tpd.show();
				}				
			}
		});
	}
	
	private void updateControlDisplay(){
		Calendar useThisDate = setDate;
		String date = null;
		if(useThisDate == null)
			useThisDate = new GregorianCalendar();
		if(dtc.mode == Configuration.FreeLayoutState.DateTimeControl.DateTimeMode.DATE_TIME_MODE_DATE){
			date = FormManager.convertCalendarToDateString(context, useThisDate);
			// Spaces out the separators, so each "/" becomes " / ", each "-" becomes " - " and
			// each "." becomes " . ".
			date = date.replaceAll("/", " / ").replaceAll("-", " - ").replaceAll("\\.", " \\. ");
			System.out.println("set text button to " + date);
			button.setText(" " + date + " ");
		}
		else{
			date = FormManager.convertCalendarToTimeString(context, useThisDate);
			date = date.replaceAll(":", " : ");
			button.setText(" " + date + " ");
		}		
	}

	@Override
	public Object getFormField() {
		Calendar useThisDate = setDate;
		
		if(useThisDate == null)
			useThisDate = new GregorianCalendar();
		
		String dateString = "";
		if(dtc.mode == Configuration.FreeLayoutState.DateTimeControl.DateTimeMode.DATE_TIME_MODE_DATE){
			// Integer division drops the milliseconds, for example 90500 ms becomes 90 s.
			long seconds =  useThisDate.getTimeInMillis() / 1000;		
			dateString = "date://" + seconds; 
		}
		else {
			// Seconds since midnight from hour and minute only, for example 14:30 gives 14*3600 +
			// 30*60 = 52200.
			int timeSec = useThisDate.get(Calendar.HOUR_OF_DAY) * 3600 + useThisDate.get(Calendar.MINUTE) * 60;
			dateString = "time://" + timeSec;
		}
		
		return dateString;
	}
}
