/*
 * Stand-in for the printer SDK's XLog, written for this app: the maker's SDK is not served by any
 * registry. It hands the messages to android.util.Log.
 */
package com.printer.sdk.utils;

import android.util.Log;

public class XLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
