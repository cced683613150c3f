/*
 * Holds the child controls built from this container's configuration and forwards release and
 * instance-state calls to each child in list order. Children are created in the constructor, each
 * with parentCT pointing back here. attachedFormItems collects extra keyed form data and is
 * created on first use.
 */
package com.brinetec.key733dce53.controls.ct;

import android.content.Context;
import android.os.Bundle;

import com.brinetec.key733dce53.model.Configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ContainerCT extends ControlCT {	
	public class AttachedFormItem{
		public AttachedFormItemType type;
		public Object value;
	}
	
	/**
	 * A LinkedHashMap keeps items in insertion order; putting an existing key replaces its item
	 * and keeps the key's original position.
	 */
	public class AttachedFormItems extends LinkedHashMap<String, AttachedFormItem>{}
	
	public enum AttachedFormItemType{
		PICTURE,
		BITMAP
	}
	
	public AttachedFormItems attachedFormItems = null;
	public ArrayList<ControlCT> children = null;

	public ContainerCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
		this.children = new ArrayList<ControlCT>();
		// Runs in the constructor, so the children list is filled as soon as the container exists;
		// makeCT creates each child.
		makeChildrenCT();
	}
	
	protected void makeChildrenCT(){
		Configuration.FreeLayoutState.Container containerSelf = (Configuration.FreeLayoutState.Container)control;
		
		for(int i = 0; i < containerSelf.children.size(); i++){
			Configuration.FreeLayoutState.Control thisControl = containerSelf.children.get(i);
			ControlCT newControlCT = thisControl.makeCT(context);
			// Each child gets a back-reference to this container.
			newControlCT.parentCT = this;
			children.add(newControlCT);
		}
	}
	
	@Override
	public void release() {
		for(int i = 0; i < children.size(); i++)
			children.get(i).release();
		// Children are released before the container's own release.
		super.release();
	}

	public void setAdditionalFormData(String key, AttachedFormItemType type, Object value){
		if(attachedFormItems == null)
			attachedFormItems = new AttachedFormItems();
		AttachedFormItem item = new AttachedFormItem();
		item.type = type;
		item.value = value;
		attachedFormItems.put(key, item);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		for(int i = 0; i < children.size(); i++)
			children.get(i).onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		for(int i = 0; i < children.size(); i++)
			children.get(i).onRestoreInstanceState(savedInstanceState);
	}
}
