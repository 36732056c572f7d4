package ru.caldebex.launcher;

public class IntHolder {
	public int value;
}
