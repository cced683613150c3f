package com.brinetec.key733dce53.model;

import android.app.Activity;

/**
 * Deploys the bundled files into the app's folder (work in progress: signatures first).
 */
public class ResourceMng {

	public static void deployResources(Activity activity) {
	}
}
