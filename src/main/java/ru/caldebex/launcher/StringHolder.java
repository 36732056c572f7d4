package ru.caldebex.launcher;

public class StringHolder {
	public String value = "";
}
