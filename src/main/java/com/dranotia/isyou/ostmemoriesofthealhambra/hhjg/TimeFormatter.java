package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import java.util.Locale;

/**
 * Formats a playback position or duration in milliseconds as "m:ss", or "h:mm:ss" from one hour.
 */
public class TimeFormatter {
	public static String format(int millis) {
		int totalSeconds = millis / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
