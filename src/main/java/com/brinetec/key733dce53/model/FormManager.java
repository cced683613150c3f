package com.brinetec.key733dce53.model;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Shows the values of form fields the way the device writes dates and times.
 */
public class FormManager {

	/**
	 * Uses the device's locale and date settings; the time of day is left out.
	 */
	public static String convertCalendarToDateString(Context context, Calendar calendar) {
		return DateFormat.getDateFormat(context).format(calendar.getTime());
	}

	/**
	 * Follows the device's 12- or 24-hour setting.
	 */
	public static String convertCalendarToTimeString(Context context, Calendar calendar) {
		return DateFormat.getTimeFormat(context).format(calendar.getTime());
	}
}
