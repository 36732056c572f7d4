/*
 * Binds a list of strings to rows of up to four text cells, splitting each item on tabs when tabs
 * is on and keeping only the first four pieces, with colour codes shown as spans through
 * TextUtil.format. computeWidths measures every cell's text without codes, plus the cell padding,
 * against the header widths and stores the result; from then on each bound cell gets that fixed
 * width instead of wrapping its content. One selected index, starting at 0, drives the markers: a
 * tap on another row moves the marker and reports that row, and a tap on the selected row calls
 * the action listener.
 */
package ru.caldebex.game;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The rows of a list dialog. With tabs on, each row is up to four tab-separated columns. The first
 * row starts selected; a tap selects a row, a tap on the selected row is the dialog's action.
 */
public class DialogListAdapter extends RecyclerView.Adapter<DialogListAdapter.RowHolder>
{
	public interface OnItemClickListener
	{
		void onItemClick(int index, String item);
	}

	public interface OnActionListener
	{
		void onAction();
	}

	/**
	 * Cell view ids in column order; the array's length caps every row at four columns.
	 */
	private static final int[] FIELDS = {R.id.row_field1, R.id.row_field2, R.id.row_field3, R.id.row_field4};

	private final ArrayList<String> items;
	private final Context context;
	/**
	 * One instance of each animation serves all rows: showAnim plays on the newly marked row's
	 * marker, hideAnim on the previous one, and scaleAnim on every tapped row.
	 */
	private final Animation showAnim, hideAnim, scaleAnim;
	private final boolean tabs;
	private OnItemClickListener itemClickListener;
	private OnActionListener actionListener;
	private boolean fullWidth = false;
	/**
	 * Column widths in pixels, set by computeWidths; while null, cells keep WRAP_CONTENT.
	 */
	private int[] widths = null;
	/**
	 * Adapter position of the marked row; because it starts at 0, the first row shows its marker
	 * before any tap.
	 */
	private int selected = 0;
	/**
	 * Set on attach and used by select to find the holder of the previously marked row; null until
	 * the adapter is attached.
	 */
	private RecyclerView recyclerView;

	public DialogListAdapter(ArrayList<String> items, Context context, Animation showAnim, Animation hideAnim, Animation scaleAnim, boolean tabs)
	{
		this.items = items;
		this.context = context;
		this.showAnim = showAnim;
		this.hideAnim = hideAnim;
		this.scaleAnim = scaleAnim;
		this.tabs = tabs;
	}

	public void setOnItemClickListener(OnItemClickListener listener)
	{
		itemClickListener = listener;
	}

	public void setOnActionListener(OnActionListener listener)
	{
		actionListener = listener;
	}

	public void setFullWidth(boolean fullWidth)
	{
		this.fullWidth = fullWidth;
		// Rebinds the rows so the new width rule reaches the rows already on screen.
		notifyDataSetChanged();
	}

	/** Widens each column to its widest cell; the rows then use these widths. */
	public int[] computeWidths(int[] headerWidths)
	{
		// A detached cell inflated from the row layout supplies the same paint and padding the
		// bound cells use, so measured widths fit the real cells.
		TextView field = (TextView) LayoutInflater.from(context).inflate(R.layout.dialog_list_item, null).findViewById(R.id.row_field1);
		int padding = field.getPaddingLeft() + field.getPaddingRight();
		// headerWidths needs an entry for every column a row can produce, and the clone leaves the
		// caller's array unchanged. Example: headers {1, 500, 7, 0} with rows "a\tlonger cell" and
		// "wider first\tb" give column 0 the width of "wider first" plus padding, keep 500 in
		// column 1 unless "longer cell" plus padding is wider, and keep 7 and 0.
		int[] result = headerWidths.clone();
		for (String item : items) {
			String[] cells = cells(item);
			for (int j = 0; j < cells.length; j++) {
				// Codes are stripped before measuring because format removes them from the text
				// that is shown.
				result[j] = Math.max(result[j], TextUtil.measureWidth(TextUtil.clean(cells[j]), field.getPaint()) + padding);
			}
		}
		widths = result;
		notifyDataSetChanged();
		return result;
	}

	private String[] cells(String item)
	{
		// Without tabs the whole item stays one cell, even if it contains tab characters;
		// String.split also drops trailing empty pieces.
		String[] cells = tabs ? item.split("\t") : new String[] {item};
		// Pieces after the fourth are dropped without notice.
		if (cells.length <= FIELDS.length) return cells;
		String[] firstCells = new String[FIELDS.length];
		System.arraycopy(cells, 0, firstCells, 0, FIELDS.length);
		return firstCells;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView)
	{
		this.recyclerView = recyclerView;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(LayoutInflater.from(context).inflate(R.layout.dialog_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(final RowHolder holder, int position)
	{
		String[] cells = cells(items.get(position));
		for (int j = 0; j < FIELDS.length; j++) {
			TextView field = holder.itemView.findViewById(FIELDS[j]);
			// Columns past this row's cell count are hidden, so a recycled holder does not keep
			// showing text from an earlier, longer row.
			field.setVisibility(j < cells.length ? View.VISIBLE : View.GONE);
			if (j >= cells.length) continue;
			field.setText(TextUtil.format(cells[j]));
			ViewGroup.LayoutParams params = field.getLayoutParams();
			// Every visible column j takes widths[j] once computeWidths has run.
			params.width = widths != null ? widths[j] : ViewGroup.LayoutParams.WRAP_CONTENT;
			field.setLayoutParams(params);
		}
		ViewGroup.LayoutParams rowParams = holder.itemView.getLayoutParams();
		// fullWidth chooses between stretching the row across the list and fitting the row to its
		// cells.
		rowParams.width = fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
		holder.itemView.setLayoutParams(rowParams);
		// The marker comes from selected, not from the holder, so a recycled holder shows the
		// right marker.
		holder.marker.setVisibility(position == selected ? View.VISIBLE : View.INVISIBLE);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read when the click happens, not captured at bind time, because
				// the row may have moved since; select ignores NO_POSITION.
				select(holder, holder.getAdapterPosition());
			}
		});
	}

	private void select(RowHolder holder, int position)
	{
		if (position == RecyclerView.NO_POSITION) return;
		holder.itemView.startAnimation(scaleAnim);
		// A tap on the already marked row confirms it: it fires onAction and leaves the selection
		// and markers as they are.
		if (position == selected) {
			if (actionListener != null) actionListener.onAction();
			return;
		}
		// The old holder is found only while its row is laid out; a row off screen has no marker
		// to animate and gets the right one from selected when it is bound again.
		RowHolder old = recyclerView == null ? null : (RowHolder) recyclerView.findViewHolderForAdapterPosition(selected);
		if (old != null) {
			old.marker.startAnimation(hideAnim);
			old.marker.setVisibility(View.INVISIBLE);
		}
		selected = position;
		holder.marker.setVisibility(View.VISIBLE);
		holder.marker.startAnimation(showAnim);
		// The listener gets the whole item with codes removed and tabs kept; for example, a tap on
		// "{FF0000}Второй" at index 1 reports (1, "Второй").
		if (itemClickListener != null) itemClickListener.onItemClick(position, TextUtil.clean(items.get(position)));
	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	static class RowHolder extends RecyclerView.ViewHolder
	{
		/**
		 * The row's selection indicator, shown only on the selected row.
		 */
		final View marker;

		RowHolder(View itemView)
		{
			super(itemView);
			marker = itemView.findViewById(R.id.row_marker);
		}
	}
}
