/*
 * Writes messages to the Android log under one fixed tag at verbose, debug, info or error level.
 */
package ru.caldebex.launcher;

import android.util.Log;

public class DebugLog {
	private static final String TAG = "LauncherDev";

	public void log(String message) {
		Log.v(TAG, message);
	}

	public void debug(String message) {
		Log.d(TAG, message);
	}

	public void info(String message) {
		Log.i(TAG, message);
	}

	public void error(String message) {
		Log.e(TAG, message);
	}
}
