package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.content.Context;

/**
 * The app's name, as the manifest labels the application.
 */
public class AppInfo {
	/**
	 * The string resource of the application label, or 0 when the label is not a resource.
	 */
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The text of resId; for 0, the application label as the package manager reports it.
	 */
	public static String getAppName(Context context, int resId) {
		if (resId != 0)
			return context.getString(resId);
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
