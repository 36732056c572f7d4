/*
 * Fills a RecyclerView with rows built from a shared list of ServerInfo objects, showing only the
 * servers chosen by a fixed filter value. getItemCount() and bindServer() each rebuild the
 * filtered list from scratch, and a row's position is an index into that filtered list. Binding
 * fills in the row's name, address, mode, player count, lock icon and status colours, and records
 * the row's host and port in addressCache. Tapping a row replaces the MainActivity's main layout
 * with a ServerInfoFragment for that server and adds the change to the back stack.
 */
package ru.caldebex.launcher.serverlist;

import androidx.core.util.Pair;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import ru.caldebex.game.R;
import ru.caldebex.launcher.MainActivity;
import ru.caldebex.launcher.fragments.ServerInfoFragment;
import ru.caldebex.launcher.model.ServerInfo;
import ru.caldebex.launcher.touch.ViewTouchListener;
import ru.caldebex.launcher.util.ItemsHolder;

public final class ServerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ServerListCallback {

    }

    /**
     * The list is kept by reference, not copied, so changes made by its owner appear on the next
     * count or bind.
     */
    private final ArrayList<ServerInfo> servers;
    /**
     * Maps a position in the filtered list to the host and port of the server last bound there;
     * rebinding that position overwrites the entry.
     */
    private final HashMap<Integer, Pair<String, Integer>> addressCache = new HashMap<>();
    // selects the listed servers: 0 by isFavorite(), 1 official, 2 hosted
    private final int filter;

    public final void setListener(ServerListCallback cb) {

    }

    @Override
    public int getItemCount() {

        // Builds the filtered list only to take its size. For example, with servers [official,
        // hosted, official] and filter 1, the count is 2. Any filter value other than 0, 1 or 2
        // gives 0 rows.
        if (this.filter == 0) {

            ArrayList<ServerInfo> l = new ArrayList<>();

            for (ServerInfo i : this.servers)
                if (i.isFavorite())
                    l.add(i);

            return l.size();

        } else if (this.filter == 1) {

            ArrayList<ServerInfo> l = new ArrayList<>();

            for (ServerInfo i : this.servers)
                if (i.getKind() == ServerInfo.ServerKind.OFFICIAL)
                    l.add(i);

            return l.size();

        } else if (this.filter == 2) {

            ArrayList<ServerInfo> l = new ArrayList<>();

            for (ServerInfo i : this.servers)
                if (i.getKind() == ServerInfo.ServerKind.HOSTED)
                    l.add(i);

            return l.size();

        }

        return 0;

    }

    /**
     * The filter rules here must match getItemCount() exactly, or a position would point at a different
     * server than the one counted.
     */
    public void bindServer(final ServerViewHolder holder, final int position) {

        // The filtered list sits in a final holder so that the click lambda below can still read
        // it. The empty starting list remains for any other filter value.
        final ItemsHolder<ServerInfo> items = new ItemsHolder<>();
        items.items = new ArrayList<>();

        if (this.filter == 0) {

            ArrayList<ServerInfo> l = new ArrayList<>();

            for (ServerInfo i : this.servers)
                if (i.isFavorite())
                    l.add(i);

            items.items = l;

        } else if (this.filter == 1) {

            ArrayList<ServerInfo> l = new ArrayList<>();

            for (ServerInfo i : this.servers)
                if (i.getKind() == ServerInfo.ServerKind.OFFICIAL)
                    l.add(i);

            items.items = l;

        } else if (this.filter == 2) {

            ArrayList<ServerInfo> l = new ArrayList<>();

            for (ServerInfo i : this.servers)
                if (i.getKind() == ServerInfo.ServerKind.HOSTED)
                    l.add(i);

            items.items = l;

        }

        // A position past the end of the filtered list returns early, and the row keeps whatever
        // it showed before.
        if (items.items.size() <= position)
            return;

        // Servers that need a password get the closed lock icon; all others get the open one.
        if (items.items.get(position).hasPassword())
            ((AppCompatImageView) holder.getRootView().findViewById(R.id.server_type)).setImageResource(R.drawable.ic_lock_close);
        else
            ((AppCompatImageView) holder.getRootView().findViewById(R.id.server_type)).setImageResource(R.drawable.ic_lock_open);

        ((TextView)holder.getRootView().findViewById(R.id.server)).setText(items.items.get(position).getName());
        ((TextView)holder.getRootView().findViewById(R.id.server_address)).setText(String.format("Address: %s:%d", items.items.get(position).getHost(), items.items.get(position).getPort()));
        ((TextView)holder.getRootView().findViewById(R.id.server_mode)).setText(items.items.get(position).getMode());
        ((TextView)holder.getRootView().findViewById(R.id.server_player_count)).setText(String.format("%d/%d", items.items.get(position).getPlayers(), items.items.get(position).getMaxPlayers()));

        holder.getRootView().setOnTouchListener(new ViewTouchListener(holder.getRootView().getContext(), holder.getRootView()));
        // Removes the click handler that a recycled row may still carry from its previous server,
        // until a new one is set below.
        holder.getRootView().setOnClickListener(null);

        // A status of 0 greys out all four texts and the player icon. Any other status uses
        // high-contrast text and an accent-tinted icon. Both branches set every colour, because a
        // recycled row would otherwise keep the previous server's colours.
        if (items.items.get(position).getStatus() == 0) {
            ((TextView) holder.getRootView().findViewById(R.id.server_address)).setTextColor(holder.getRootView().getResources().getColor(R.color.colorTextDisabled));
            ((TextView) holder.getRootView().findViewById(R.id.server_player_count)).setTextColor(holder.getRootView().getResources().getColor(R.color.colorTextDisabled));
            ((TextView) holder.getRootView().findViewById(R.id.server)).setTextColor(holder.getRootView().getResources().getColor(R.color.colorTextDisabled));
            ((TextView) holder.getRootView().findViewById(R.id.server_mode)).setTextColor(holder.getRootView().getResources().getColor(R.color.colorTextDisabled));
            final ImageView icon = (AppCompatImageView) holder.getRootView().findViewById(R.id.server_player_icon);
            icon.setColorFilter(holder.getRootView().getResources().getColor(R.color.colorTextDisabled));
        } else {
            ((TextView) holder.getRootView().findViewById(R.id.server_address)).setTextColor(holder.getRootView().getResources().getColor(R.color.colorTextHigh));
            ((TextView) holder.getRootView().findViewById(R.id.server_player_count)).setTextColor(holder.getRootView().getResources().getColor(R.color.colorTextHigh));
            ((TextView) holder.getRootView().findViewById(R.id.server)).setTextColor(holder.getRootView().getResources().getColor(R.color.colorTextHigh));
            ((TextView) holder.getRootView().findViewById(R.id.server_mode)).setTextColor(holder.getRootView().getResources().getColor(R.color.colorTextHigh));
            final ImageView icon = (AppCompatImageView) holder.getRootView().findViewById(R.id.server_player_icon);
            icon.setColorFilter(holder.getRootView().getResources().getColor(R.color.colorAccent));
        }

        // The key is the position in the filtered list, not the index in servers.
        this.addressCache.put(position, new Pair<>(items.items.get(position).getHost(), items.items.get(position).getPort()));
        holder.getRootView().setOnTouchListener(new ViewTouchListener(holder.getRootView().getContext(), holder.getRootView()));

        // The lambda looks up the server in the list built during this bind, so it opens the
        // server shown in the row even if servers has changed since.
        holder.getRootView().setOnClickListener((v) -> {

            final Fragment f = ServerInfoFragment.factory.newInstance(items.items.get(position));

            // The fade enter transition is applied only on Lollipop and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                f.setEnterTransition(new androidx.transition.Fade());

            if (holder.getRootView().getContext() != null) {

                // The cast requires the row's context to be a MainActivity; any other context
                // throws a ClassCastException.
                FragmentTransaction fragmentTransaction = ((MainActivity) holder.getRootView().getContext()).getSupportFragmentManager().beginTransaction();

                fragmentTransaction.replace(R.id.main_layout, f);
                // Adding the change to the back stack lets the back key bring the server list
                // back.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }

        });

    }

    @Override
    public ServerListAdapter.ServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent applies the layout's parameters, and attachToRoot is false because
        // the RecyclerView attaches the row itself.
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_serverlistitem, parent, false);
        return new ServerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder(), so this cast always holds.
        this.bindServer((ServerListAdapter.ServerViewHolder) holder, position);
    }

    /**
     * Each row's widgets are looked up through the root view with findViewById on every bind; the
     * holder itself keeps only that root view.
     */
    public final class ServerViewHolder extends RecyclerView.ViewHolder {

        private final View rootView;

        public ServerViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
        }

        public final View getRootView() {
            return this.rootView;
        }
    }

    public ServerListAdapter(ArrayList<ServerInfo> servers, int filter) {
        super();

        this.servers = servers;
        this.filter = filter;
    }

}
