/*
 * Mutable int box, volatile so writes are visible across threads.
 */
package ru.caldebex.launcher;

public class IntHolder {
	public volatile int value;
}
