package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the Android host's part under Robolectric, which only records what the app asks of it: creates
 * the services the app binds, and hands every intent the app starts a service with to that service.
 */
final class AppHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
	private int startId;

	/** Creates the service (once) and lets the app's bindService calls for it connect to its binder. */
	<T extends Service> T bindable(Class<T> serviceClass) {
		T service = service(serviceClass);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
				service.onBind(new Intent(app, serviceClass)));
		return service;
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		return ((ServiceController<T>) services.computeIfAbsent(serviceClass,
				c -> Robolectric.buildService(serviceClass).create())).get();
	}

	/**
	 * Delivers started intents and runs the main looper until done answers true or the time is up;
	 * answers done's last word.
	 */
	boolean runUntil(BooleanSupplier done, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null)
				start(intent);
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		try {
			Class<? extends Service> serviceClass =
					(Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			service(serviceClass);
			services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Hears the app's local broadcasts of the actions prefix + event, for each event given; the list
	 * returned fills with them as they come.
	 */
	static List<Intent> listen(String prefix, String... events) {
		IntentFilter filter = new IntentFilter();
		for (String event : events)
			filter.addAction(prefix + event);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		List<Intent> heard = new ArrayList<>();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		return heard;
	}

	/** The last part of each intent's action: "SAVED" for ...broadcast.SAVED. */
	static List<String> events(List<Intent> intents) {
		List<String> events = new ArrayList<>();
		for (Intent intent : intents)
			events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		return events;
	}
}
