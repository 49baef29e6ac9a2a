package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
	STREAM
}
