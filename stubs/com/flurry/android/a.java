package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics library (not served by any registry): it sends nothing, and records
 * the events it is given, in memory and in the log.
 */
public final class a {
	/** Every event and parameter given since the session started, as "name {params}" or "key=value". */
	public static final List<String> events = new ArrayList<String>();

	private static boolean started;

	/** Starts the analytics session and tells the listener that the app was launched. */
	public static void a(Context context, b listener) {
		started = true;
		listener.a();
	}

	/** Whether analytics is enabled: true once the session has started. */
	public static boolean a() {
		return started;
	}

	/** Logs an event with its parameters. */
	public static void a(String event, Map<String, String> parameters) {
		record(event + " " + parameters);
	}

	/** Sets a session parameter. */
	public static void a(String key, String value) {
		record(key + "=" + value);
	}

	/** Ends the session. */
	public static void b() {
		started = false;
	}

	private static void record(String entry) {
		events.add(entry);
		Log.i("Analytics", entry);
	}
}
