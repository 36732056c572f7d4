/*
 * Mutable box around one ArrayList reference, null until assigned.
 */
package ru.caldebex.launcher;

import java.util.ArrayList;

public class ListHolder<T> {
	public ArrayList<T> items;
}
