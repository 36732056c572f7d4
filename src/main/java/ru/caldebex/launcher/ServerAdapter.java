/*
 * Shows one filtered view of a shared list of server entries in a RecyclerView and opens a detail
 * screen when a row is tapped. The mode passed to the constructor picks the subset: 0 keeps
 * favorites, 1 keeps entries whose source is OFFICIAL, 2 keeps HOSTED ones, and any other value
 * shows nothing. getItemCount and bindServer each rebuild that subset from the live list on every
 * call, so a row always indexes the list as it is at that moment. Binding fills the row, records
 * the row's host and port, and installs a click listener that swaps a ServerInfoFragment into
 * MainActivity's main layout.
 */
package ru.caldebex.launcher;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import ru.caldebex.game.R;

public final class ServerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Filter selector fixed at construction; only 0, 1 and 2 match a branch below, so any other
	 * value gives a count of 0 and binds nothing.
	 */
	private final int mode;
	/**
	 * Held by reference rather than copied, so entries the caller adds, removes or re-flags show
	 * up at the next count or bind after the adapter is notified.
	 */
	private final ArrayList<ServerEntry> servers;

	/**
	 * Maps an adapter position to the host and port of the entry last bound there; rebinding a
	 * position replaces its pair.
	 */
	private final HashMap<Integer, Pair<String, Integer>> positionKeys = new HashMap<>();

	public ServerAdapter(
			ArrayList<ServerEntry> servers,
			int mode
	) {
		this.servers = servers;
		this.mode = mode;
	}

	/**
	 * Filters the whole list again on each call, so the cost grows with its length. Example: five
	 * entries with two marked favorite give 2 in mode 0, whatever their source.
	 */
	public int getItemCount() {
		if(mode == 0) {
			ArrayList<ServerEntry> favorites = new ArrayList<ServerEntry>();
			Iterator<ServerEntry> it = servers.iterator();
			while(it.hasNext()) {
				ServerEntry server = it.next();
				if(server.isFavorite()) {
					favorites.add(server);
				}
			}

			return favorites.size();
		} else if(mode == 1) {
			ArrayList<ServerEntry> favorites = new ArrayList<ServerEntry>();
			Iterator<ServerEntry> it = servers.iterator();
			while(it.hasNext()) {
				ServerEntry server = it.next();
				if(server.getSource() == ServerEntry.ServerSource.OFFICIAL) {
					favorites.add(server);
				}
			}

			return favorites.size();
		} else if(mode == 2) {
			ArrayList<ServerEntry> favorites = new ArrayList<ServerEntry>();
			Iterator<ServerEntry> it = servers.iterator();
			while(it.hasNext()) {
				ServerEntry server = it.next();
				if(server.getSource() == ServerEntry.ServerSource.HOSTED) {
					favorites.add(server);
				}
			}

			return favorites.size();
		}

		// Unknown modes report no rows, so onBindViewHolder is never reached for them.
		return 0;
	}

	public void onBindViewHolder( final RecyclerView.ViewHolder holder, int position) {
		// The cast holds because onCreateViewHolder only creates ServerViewHolder instances.
		this.bindServer((ServerAdapter.ServerViewHolder)holder, position);

	}


	/**
	 * Repeats the same filter as getItemCount so that a position means the same entry in both, as
	 * long as the list does not change between the two calls.
	 */
	public void bindServer(final ServerAdapter.ServerViewHolder holder,  final int position) {
		// Kept in a final holder so the click listener below can read the subset captured at bind
		// time.
		final ListHolder<ServerEntry> filtered = new ListHolder<ServerEntry>();
		filtered.items = new ArrayList<ServerEntry>();
		if(mode == 0) {
			ArrayList<ServerEntry> favorites = new ArrayList<ServerEntry>();
			Iterator<ServerEntry> it = servers.iterator();
			while(it.hasNext()) {
				ServerEntry server = it.next();
				if(server.isFavorite()) {
					favorites.add(server);
				}
			}

			filtered.items = favorites;
		} else if(mode == 1) {
			ArrayList<ServerEntry> favorites = new ArrayList<ServerEntry>();
			Iterator<ServerEntry> it = servers.iterator();
			while(it.hasNext()) {
				ServerEntry server = it.next();
				if(server.getSource() == ServerEntry.ServerSource.OFFICIAL) {
					favorites.add(server);
				}
			}

			filtered.items = favorites;
		} else if(mode == 2) {
			ArrayList<ServerEntry> favorites = new ArrayList<ServerEntry>();
			Iterator<ServerEntry> it = servers.iterator();
			while(it.hasNext()) {
				ServerEntry server = it.next();
				if(server.getSource() == ServerEntry.ServerSource.HOSTED) {
					favorites.add(server);
				}
			}

			filtered.items = favorites;
		}

		// Covers an unknown mode and a list that shrank after the count was taken. Example: mode 1
		// with three official entries and position 3 returns here, leaving the row as it was.
		if(filtered.items.size() <= position) return;

		if(filtered.items.get(position).isPassworded()) {
			((AppCompatImageView)holder.getView().findViewById(R.id.server_type)).setImageResource(R.drawable.ic_lock_close);
		} else {
			((AppCompatImageView)holder.getView().findViewById(R.id.server_type)).setImageResource(R.drawable.ic_lock_open);
		}

		((TextView)holder.getView().findViewById(R.id.server)).setText(filtered.items.get(position).getName());
		((TextView)holder.getView().findViewById(R.id.server_address)).setText(String.format("Address: %s:%d", filtered.items.get(position).getHost(), filtered.items.get(position).getPort()));
		((TextView)holder.getView().findViewById(R.id.server_mode)).setText(filtered.items.get(position).getMode());
		((TextView)holder.getView().findViewById(R.id.server_player_count)).setText(String.format("%d/%d", filtered.items.get(position).getPlayers(), filtered.items.get(position).getMaxPlayers()));

		// Rows are recycled, so the listener from the row's previous entry is cleared before the
		// new one is attached below.
		holder.getView().setOnClickListener(null);

		// State 0 greys all four texts and tints the player icon with colorPrimaryDark; any other
		// state restores colorTextHigh. Both branches set every view because a recycled row keeps
		// the colors of its last entry.
		if(filtered.items.get(position).getState() == 0) {
			((TextView)holder.getView().findViewById(R.id.server_address)).setTextColor(holder.getView().getResources().getColor(R.color.colorTextDisabled));
			((TextView)holder.getView().findViewById(R.id.server_player_count)).setTextColor(holder.getView().getResources().getColor(R.color.colorTextDisabled));
			((TextView)holder.getView().findViewById(R.id.server)).setTextColor(holder.getView().getResources().getColor(R.color.colorTextDisabled));
			((TextView)holder.getView().findViewById(R.id.server_mode)).setTextColor(holder.getView().getResources().getColor(R.color.colorTextDisabled));
			((AppCompatImageView)holder.getView().findViewById(R.id.server_player_icon)).setColorFilter(holder.getView().getResources().getColor(R.color.colorPrimaryDark));
		} else {
			((TextView)holder.getView().findViewById(R.id.server_address)).setTextColor(holder.getView().getResources().getColor(R.color.colorTextHigh));
			((TextView)holder.getView().findViewById(R.id.server_player_count)).setTextColor(holder.getView().getResources().getColor(R.color.colorTextHigh));
			((TextView)holder.getView().findViewById(R.id.server)).setTextColor(holder.getView().getResources().getColor(R.color.colorTextHigh));
			((TextView)holder.getView().findViewById(R.id.server_mode)).setTextColor(holder.getView().getResources().getColor(R.color.colorTextHigh));
			((AppCompatImageView)holder.getView().findViewById(R.id.server_player_icon)).setColorFilter(holder.getView().getResources().getColor(R.color.colorTextHigh));
		}

		positionKeys.put(position, new Pair<>(filtered.items.get(position).getHost(), filtered.items.get(position).getPort()));

		// The position captured here is final, so the click always uses the index this row was
		// bound with.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{

				// filtered was filled at bind time, so a click opens the entry that was bound then,
				// even if the list has changed since.
				final Fragment fragment = ServerInfoFragment.FACTORY.newInstance(filtered.items.get(position));
				// The Fade enter transition is only set on API 21 and above.
				if (Build.VERSION.SDK_INT >= 21) {
					fragment.setEnterTransition(new androidx.transition.Fade());
				}

				if(holder.itemView.getContext() == null) return;

				// The row's context must be MainActivity for this cast to succeed. Adding the
				// transaction to the back stack lets Back return to the list.
				FragmentTransaction fragmentTransaction = ((MainActivity)holder.itemView.getContext()).getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.main_layout, fragment);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		});

	}

	public void applyFilter(final PageListener listener) {

	}

	/**
	 * attachToRoot is false because the RecyclerView attaches the row itself.
	 */
	public ServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);

		View view = inflater.inflate(R.layout.fragment_serverlistitem, parent, false);

		return new ServerAdapter.ServerViewHolder(view);
	}

	public static interface PageListener {
	}

	/**
	 * Keeps its own reference to the row view; it is the same object the base class stores as
	 * itemView.
	 */
	public final class ServerViewHolder extends RecyclerView.ViewHolder {
		private final View itemView;

		public ServerViewHolder(View itemView) {
			super(itemView);
			this.itemView = itemView;
		}

		public final View getView() {
			return this.itemView;
		}
	}
}
