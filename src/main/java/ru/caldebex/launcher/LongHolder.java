/*
 * Mutable box for one long value that callers can reassign.
 */
package ru.caldebex.launcher;

public class LongHolder {
	public long value;
}
