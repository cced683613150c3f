package com.brinetec.key733dce53.controls.ct;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.DataSourceMng;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Base class for the runtime counterpart of a configured control. Subclasses inflate their view in
 * initLayout and may supply a form value and release resources.
 */
public class ControlCT implements Serializable {
	public Configuration.FreeLayoutState.Control control;
	protected Context context;
	protected View view;
	public ContainerCT parentCT = null;
	public DataSourceMng.DataSourceItem dsi = null;
	
	public ControlCT(Context context, Configuration.FreeLayoutState.Control control) {
		super();
		this.context = context;
		this.control = control;
	}
	
	/**
	 * Prepare layout or controls
	 * 
	 * @param root
	 */
	public void initLayout(ViewGroup root, Bundle savedInstanceState){		
	}
	
	public View getView(){
		return view;
	}
	
	public void release(){
	}
	
	public DataSourceMng.DataSourceItem getDataSourceItem(){
		return this.dsi;
	}

	public void setDataSourceItem(DataSourceMng.DataSourceItem dsi){
		this.dsi = dsi;
	}
	
	/**
	 * Returns the value this control submits with a form. The base class returns null, meaning the
	 * control has no field.
	 */
	public Object getFormField(){
		return null;
	}
	/**
	 * Save instance state. Child classes may override this.
	 * 
	 * @param savedInstanceState
	 */
	public void onSaveInstanceState(Bundle savedInstanceState){
		
	}
	
	/**
	 * Restore instance state. Child classes may override this.
	 * 
	 * @param savedInstanceState
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState){
		
	}
	
	/**
	 * Called when the control should set its preview image/thumbnail.
	 * 
	 * @param controlObject preview object - can be another control of undefined class
	 */
	public void setPreview(Object controlObject){}

	public Uri getOpenFileUri() {
		return null;
	}
	
	/**
	 * Custom serialization hooks that write and read none of the fields. After deserialization
	 * every field is null.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException{
		System.out.println("writeObject");
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException{
		System.out.println("readObject");
	}
}
