/*
 * Holds one contact message: date, title, text, sender and pseudo, plus an avatar number.
 */
package com.brinetec.key733dce53.model;

import java.util.Date;

public class ContactMessageItem {
	public Date date;
	public String title;
	public String message;
	public String from;
	public String pseudo = "";
	public int avatar = 1;
	
	public ContactMessageItem() {
		
	}
	
	/**
	 * Leaves avatar at its default of 1.
	 */
	public ContactMessageItem(Date date, String title, String message, String from, String pseudo)
	{
		this.date = date;
		this.title = title;
		this.message = message;
		this.from = from;
		this.pseudo = pseudo;
	}
}
