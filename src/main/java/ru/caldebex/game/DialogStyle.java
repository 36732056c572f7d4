package ru.caldebex.game;

/** How the game's dialogs look. */
public final class DialogStyle
{
	/** The dialogs' height over the game's other views. */
	public static float elevation = 100f;
}
