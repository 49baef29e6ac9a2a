package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public class PodcastPreferences {
	static final String PLAYER_TYPE = "player_type";

	/**
	 * The stored player type; STREAM when none is stored or the stored name is not a known type.
	 */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
		for (PlayerType type : PlayerType.values()) {
			if (type.name().equals(name))
				return type;
		}
		return PlayerType.STREAM;
	}
}
