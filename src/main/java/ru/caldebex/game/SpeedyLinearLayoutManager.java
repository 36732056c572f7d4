package ru.caldebex.game;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/** The layout manager of the dialog's list. */
public class SpeedyLinearLayoutManager extends LinearLayoutManager
{
	public SpeedyLinearLayoutManager(Context context, int orientation, boolean reverseLayout)
	{
		super(context, orientation, reverseLayout);
	}
}
