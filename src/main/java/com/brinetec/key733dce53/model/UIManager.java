package com.brinetec.key733dce53.model;

import android.view.MotionEvent;

/**
 * Tracks the views touched during a gesture (work in progress: signatures first).
 */
public class UIManager {

	public interface UIManagableView {
		void finalizeAfterGrabLost();
	}

	public static boolean handlePrimaryTouchEvent(boolean ret, MotionEvent ev) {
		return ret;
	}

	public static void addTouchEventView(UIManagableView view) {
	}
}
