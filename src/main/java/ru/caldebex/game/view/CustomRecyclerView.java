/*
 * A RecyclerView that adds nothing; its two-argument constructor lets layouts inflate it.
 */
package ru.caldebex.game.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/** The dialog's list view. */
public class CustomRecyclerView extends RecyclerView
{
	public CustomRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
