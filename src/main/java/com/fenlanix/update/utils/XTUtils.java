/*
 * Normalizes a Bluetooth address string before the caller validates it; for example, 001122aabbcc
 * becomes 00:11:22:AA:BB:CC.
 */
package com.fenlanix.update.utils;

import java.util.Locale;

public class XTUtils {
	/**
	 * Turns a scanned Bluetooth address into the form that BluetoothAdapter.checkBluetoothAddress
	 * accepts: trimmed, upper case, and twelve hex digits given bare or split by '-' joined by ':'.
	 * Anything else comes back unchanged, so that the caller's check refuses it.
	 */
	public static String formatTheString(String address) {
		// Locale.US keeps the upper-casing independent of the device language; an address already
		// split by ':' fails the pattern but comes back upper-cased, which is the accepted form.
		String str = address.trim().toUpperCase(Locale.US);
		if (!str.matches("[0-9A-F]{12}|([0-9A-F]{2}-){5}[0-9A-F]{2}")) {
			return str;
		}
		String hex = str.replace("-", "");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hex.length(); i += 2) {
			if (i > 0) {
				sb.append(':');
			}
			sb.append(hex, i, i + 2);
		}
		return sb.toString();
	}
}
