/*
 * Parses an action string of the form "type:param|param|..." into a type and an ordered list of
 * params. The constructor does all the parsing, and type() and param() only read its results.
 */
package com.brinetec.key733dce53.model;

import java.util.ArrayList;

public class Action {
	private String _type = null;
	private String actionURL = ""; 
	private ArrayList<String> _params = new ArrayList<String>();
	 	
	public Action(String newActionURL){
		actionURL = newActionURL;
		
		// Parse the type and the params.
		if (isValidAction()){
			System.out.println("actionURL="+actionURL);
			String tempActionURL = actionURL;
			int delimiterPos = tempActionURL.indexOf(":");
			_type =  tempActionURL.substring(0, delimiterPos);
			
			// Loop through |
			tempActionURL = tempActionURL.substring(delimiterPos + 1);
			// Each pass peels off the text before the next "|". For example,
			// "state:x|fade|slideleft" yields type "state" and params "x", "fade", "slideleft".
			while(tempActionURL.indexOf("|") != -1){
				delimiterPos = tempActionURL.indexOf("|");
				_params.add(tempActionURL.substring(0, delimiterPos));
				tempActionURL = tempActionURL.substring(delimiterPos + 1);
			}	
			// The text after the last "|" is the final param, so "state:" still yields one empty
			// param.
			_params.add(tempActionURL);
		}
	}
	
	
	public boolean isValidAction(){
		return (actionURL != null && !actionURL.equals("") && !actionURL.equals("null") && !actionURL.equals("undefined"));
	}
	
	public String type(){
		return _type;
	}
	
	public String param(int num){
		// An index past the end gives null rather than throwing.
		if (num >= _params.size())
			return null;
		else
			return _params.get(num);
	}
}
