/*
 * Mutable box for one String reference, volatile for cross-thread visibility.
 */
package ru.caldebex.launcher;

public class StringHolder {
	public volatile String value = "";
}
