package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

/**
 * Holds the track info of its helper classes (Audio470082_StatsCallback, _TagsListener,
 * _DescriptionRunnable and _ErrorToastRunnable, the callbacks of a track info lookup) and shows
 * it, as Audio470103 does for its own helpers.
 */
public class Audio470082 extends Audio470103 {
}
