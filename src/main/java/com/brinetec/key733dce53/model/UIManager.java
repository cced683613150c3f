package com.brinetec.key733dce53.model;

import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * Follows the primary touch gesture: the views touched since ACTION_DOWN register themselves, and
 * when the gesture ends (ACTION_UP or ACTION_CANCEL) each of them, having lost the grab, is told
 * to finish what it started.
 */
public class UIManager {

	/**
	 * A view that reacts to a touch and must clean up once the gesture is over.
	 */
	public interface UIManagableView {
		void finalizeAfterGrabLost();
	}

	/**
	 * Static, so it holds views across activities for the whole process; it is emptied only when a
	 * primary gesture ends.
	 */
	private static ArrayList<UIManagableView> touchedViews = new ArrayList<UIManagableView>();

	/**
	 * Called from an activity's dispatchTouchEvent with what the dispatch returned, which is
	 * returned unchanged.
	 */
	public static boolean handlePrimaryTouchEvent(boolean ret, MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Views are finalized in the order they registered, then forgotten so the next gesture
			// starts with none.
			for (UIManagableView view : touchedViews) {
				view.finalizeAfterGrabLost();
			}
			touchedViews.clear();
		}
		return ret;
	}

	/**
	 * Called by a view on ACTION_DOWN.
	 */
	public static void addTouchEventView(UIManagableView view) {
		// A view registered twice in one gesture is still finalized only once.
		if (!touchedViews.contains(view))
			touchedViews.add(view);
	}
}
