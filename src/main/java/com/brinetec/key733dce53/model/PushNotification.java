/*
 * Splits a push payload of the form TYPE:param0|param1|... into a type and an ordered parameter
 * list, parsing in the constructor only when the payload passes isValidNotification.
 */
package com.brinetec.key733dce53.model;

import java.util.ArrayList;

public class PushNotification {
	private String _type = null;
	private String notificationURL = "";
	private ArrayList<String> _params = new ArrayList<String>();
	
	public PushNotification(String url) {
		this.notificationURL = url;
		if (isValidNotification()) {
			parse();
		}
	}

	private void parse() {
		//we expect the notification string to be in the following format
		//TYPE:param0|param1|param2...
		String notificationBody = notificationURL;
		// Splits at the first colon only, so later colons stay inside parameters; e.g.
		// MSG:Hi|There|home gives type MSG and params Hi, There, home.
		int delimiterPos = notificationBody.indexOf(":");
		_type = notificationBody.substring(0, delimiterPos);
		notificationBody = notificationBody.substring(delimiterPos+1);
		while (notificationBody.indexOf("|") != -1) {
			delimiterPos = notificationBody.indexOf("|");
			_params.add(notificationBody.substring(0, delimiterPos));
			notificationBody = notificationBody.substring(delimiterPos+1);
		}
		_params.add(notificationBody);
	}

	public boolean isValidNotification() {
		if (notificationURL == null || notificationURL.equals("") 
				|| notificationURL.equals("null") || notificationURL.equals("undefined") || notificationURL.indexOf(":") == -1) {
			return false;
		}
		return true;
	}
	
	public String type() {
		return _type;
	}
	
	public String param(int index) {
		//we index from zero
		if (index >= _params.size()) {
			return null;
		} 
		return _params.get(index);
	}

}
