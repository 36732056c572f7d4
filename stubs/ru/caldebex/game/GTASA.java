/*
 * Stand-in for the game engine's activity, which is not rebuilt here: a plain activity that the
 * launcher starts to run the game.
 */
package ru.caldebex.game;

import android.app.Activity;

public class GTASA extends Activity {
}
