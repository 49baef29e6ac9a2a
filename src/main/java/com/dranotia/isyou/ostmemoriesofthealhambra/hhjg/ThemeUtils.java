package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Colours and styles read from the activity's theme.
 */
public class ThemeUtils {
	/**
	 * The colour the theme gives attr, or 0 when the theme has none.
	 */
	public static int getAttrColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/**
	 * The resource (such as a style) the theme gives attr, or 0 when the theme has none.
	 */
	public static int getAttrResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	/**
	 * The primary text colour of a style (for the toolbar style, the colour of its title);
	 * black when the style sets none.
	 */
	public static int getStyleTextColor(Context context, int style) {
		TypedArray a = context.obtainStyledAttributes(style, new int[] {android.R.attr.textColorPrimary});
		int color = a.getColor(0, Color.BLACK);
		a.recycle();
		return color;
	}

	/**
	 * The colour at the opacity of primary text (0xDF).
	 */
	public static int toAccentColor(int color) {
		return (color & 0x00FFFFFF) | 0xDF000000;
	}

	/**
	 * The colour at half the opacity of accentColor, for controls shown in their "off" state
	 * beside controls drawn in accentColor.
	 */
	public static int toSecondaryColor(int color, int accentColor) {
		return (color & 0x00FFFFFF) | ((Color.alpha(accentColor) / 2) << 24);
	}
}
