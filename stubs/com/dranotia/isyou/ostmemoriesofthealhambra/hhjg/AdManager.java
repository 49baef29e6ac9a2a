// STAND-IN for the ad service: this build has no ad network. It shows no ad, leaves the layout's
// ad slot empty and does no network access.
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
	/**
	 * Where the ad service would put a content ad into adLayout; the slot stays empty.
	 */
	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	/**
	 * Where the ad service would resume after the screen comes back; there is nothing to resume.
	 */
	public static void resume() {
	}
}
