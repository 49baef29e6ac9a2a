package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique while the process lives, so no two PendingIntents of
 * the app are matched as the same one.
 */
public class NotificationIds {
	private static final AtomicInteger lastId = new AtomicInteger(0);

	public static int next() {
		return lastId.incrementAndGet();
	}
}
