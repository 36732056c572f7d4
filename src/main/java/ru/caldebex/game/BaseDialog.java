package ru.caldebex.game;

import android.view.View;
import android.view.ViewGroup;

import com.nvidia.devtech.NvEventQueueActivity;

/**
 * A dialog over the game: holds the engine's activity and the dialog's root view, which the
 * subclass builds in createView.
 */
public abstract class BaseDialog
{
	protected final NvEventQueueActivity activity;
	protected ViewGroup root = null;

	public BaseDialog(NvEventQueueActivity activity)
	{
		this.activity = activity;
	}

	public boolean isCreated()
	{
		return root != null;
	}

	/** Creates the view if there is none yet, and shows it. */
	public void ensureCreated()
	{
		createView();
		if (root != null) root.setVisibility(View.VISIBLE);
	}

	/** Takes the dialog off the screen; the next ensureCreated builds it anew. */
	public void detach()
	{
		if (root == null) return;
		ViewGroup parent = (ViewGroup) root.getParent();
		if (parent != null) parent.removeView(root);
		root = null;
	}

	protected abstract void createView();
}
