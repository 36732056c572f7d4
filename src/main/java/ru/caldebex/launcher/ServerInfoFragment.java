/*
 * Shows the details of one server entry, lets the user connect to it or toggle it as a favorite,
 * and pings it in the background while the screen is open. The entry arrives as a parcelable
 * "server" argument set by Factory.newInstance. Each new view starts a PingTask that polls the
 * server once a second until it answers, and onDestroyView cancels it. Connect stores host, port,
 * nickname and password in Settings and launches the game only when the update status is Updated.
 * The favorite button keeps MainActivity's official, hosted and favorite lists in step with
 * FavoritesManager and saves both.
 */
package ru.caldebex.launcher;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Iterator;

import ru.caldebex.game.GTASA;

public final class ServerInfoFragment extends Fragment {
	/**
	 * Read from the arguments in onCreate and again in onCreateView; the favorite handler flips
	 * its flag in place.
	 */
	public ServerEntry server;
	public static final ServerInfoFragment.Factory FACTORY = new ServerInfoFragment.Factory();
	/**
	 * Created for each view and cancelled when that view is destroyed.
	 */
	private PingTask pingTask;

	/**
	 * The arguments must carry the entry under "server", so the fragment has to be created through
	 * FACTORY for onCreateView to find it.
	 */
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = this.getArguments();
		if (args != null) {
			this.server = args.getParcelable("server");
		}

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(ru.caldebex.game.R.layout.fragment_server_info, container, false);
		Bundle args = this.getArguments();
		if (args != null) {
			this.server = args.getParcelable("server");
		}

		pingTask = new PingTask();
		// AsyncTask parameters are typed String, so the port travels as text and is parsed back in
		// doInBackground; the trailing null is never read, since only the first two parameters are
		// used.
		pingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.server.getHost(), String.valueOf(this.server.getPort()), null);

		((TextView)view.findViewById(ru.caldebex.game.R.id.server)).setText(this.server.getName());
		((TextView)view.findViewById(ru.caldebex.game.R.id.ip)).setText(this.server.getHost());
		((TextView)view.findViewById(ru.caldebex.game.R.id.port)).setText(String.valueOf(this.server.getPort()));
		((TextView)view.findViewById(ru.caldebex.game.R.id.players)).setText(String.valueOf(this.server.getPlayers()));
		((TextView)view.findViewById(ru.caldebex.game.R.id.players_max)).setText(String.valueOf(this.server.getMaxPlayers()));

		((EditText)view.findViewById(ru.caldebex.game.R.id.player_nickname)).setText(Settings.getNickname());

		// The password row appears only for passworded servers and is prefilled with the stored
		// password.
		if(this.server.isPassworded()) {
			view.findViewById(ru.caldebex.game.R.id.server_passwords_layout).setVisibility(View.VISIBLE);
			((EditText)view.findViewById(ru.caldebex.game.R.id.server_password)).setText(Settings.getPassword());
		} else {
			view.findViewById(ru.caldebex.game.R.id.server_passwords_layout).setVisibility(View.GONE);
		}

		if(this.server.isFavorite()) {
			((ImageButton)view.findViewById(ru.caldebex.game.R.id.favorite)).setImageResource(ru.caldebex.game.R.drawable.ic_star_on);
		} else {
			((ImageButton)view.findViewById(ru.caldebex.game.R.id.favorite)).setImageResource(ru.caldebex.game.R.drawable.ic_star_off);
		}

		view.findViewById(ru.caldebex.game.R.id.connect).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Host and port are set even when the checks below reject the input; Settings.save
				// runs only once both checks pass.
				Settings.setHost(ServerInfoFragment.this.server.getHost());
				Settings.setPort(ServerInfoFragment.this.server.getPort());

				String nickname = String.valueOf(((EditText)view.findViewById(ru.caldebex.game.R.id.player_nickname)).getText());

				// A nickname needs at least 3 characters; "ab" shows the toast and stops here.
				if(nickname.length() < 3) {
					Toast.makeText(ServerInfoFragment.this.getContext(), "Вы должны ввести ник!",  Toast.LENGTH_SHORT).show();
					return;
				} else {
					Settings.setNickname(nickname);
				}

				// Servers without a password store an empty string, replacing any password saved
				// before.
				String password = "";

				if(ServerInfoFragment.this.server.isPassworded()) {
					password = String.valueOf(((EditText)view.findViewById(ru.caldebex.game.R.id.server_password)).getText());
					if(password.length() < 1) {
						Toast.makeText(ServerInfoFragment.this.getContext(), "Вы должны ввести пароль от сервера!",  Toast.LENGTH_SHORT).show();
						return;
					}
				}

				Settings.setPassword(password);

				Settings.save();

				// Three outcomes: Unknown shows the "checking update" toast; Updated starts the
				// game activity with an extra and finishes the current activity; any other status
				// shows the "client not installed" toast.
				if(InformationFragment.UpdateStatusHolder.getStatus() == UpdateActivity.UpdateResult.Unknown) {
					Toast.makeText(ServerInfoFragment.this.getContext(), ru.caldebex.game.R.string.checking_game_update,  Toast.LENGTH_SHORT).show();
				} else if(InformationFragment.UpdateStatusHolder.getStatus() == UpdateActivity.UpdateResult.Updated) {
					Intent intent = new Intent(ServerInfoFragment.this.getActivity(), GTASA.class);
					intent.putExtra("begi_otsyda", "fdfef8itfh94t6ywefgiewfwrdi");
					ServerInfoFragment.this.getActivity().startActivity(intent);
					ServerInfoFragment.this.getActivity().finish();
				} else {
					Toast.makeText(ServerInfoFragment.this.getContext(), ru.caldebex.game.R.string.client_not_installed,  Toast.LENGTH_SHORT).show();
				}
			}
		});

		view.findViewById(ru.caldebex.game.R.id.favorite).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// Unfavoriting clears the flag on every entry with the same host and port in the
				// official and hosted lists.
				if(ServerInfoFragment.this.server.isFavorite()) {
					Iterator<ServerEntry> it = ((MainActivity)ServerInfoFragment.this.requireActivity()).getOfficialServers().iterator();
					while (it.hasNext()) {
						ServerEntry server = it.next();
						if(server.getHost().equals(ServerInfoFragment.this.server.getHost()) && server.getPort() == ServerInfoFragment.this.server.getPort()) {
							server.setFavorite(false);
						}
					}

					it = ((MainActivity)ServerInfoFragment.this.requireActivity()).getHostedServers().iterator();
					while (it.hasNext()) {
						ServerEntry server = it.next();
						if(server.getHost().equals(ServerInfoFragment.this.server.getHost()) && server.getPort() == ServerInfoFragment.this.server.getPort()) {
							server.setFavorite(false);
						}
					}

					// Iterates over a copy so that removing from the live favorites list inside
					// the loop does not break iteration; every entry matching the host and port is
					// removed.
					Iterator<ServerEntry> it2 = new ArrayList<ServerEntry>(((MainActivity)ServerInfoFragment.this.requireActivity()).getFavoriteServers()).iterator();
					while (it2.hasNext()) {
						ServerEntry server = it2.next();
						if(server.getHost().equals(ServerInfoFragment.this.server.getHost()) && server.getPort() == ServerInfoFragment.this.server.getPort()) {
							((MainActivity)ServerInfoFragment.this.requireActivity()).getFavoriteServers().remove(server);
						}
					}

					ServerInfoFragment.this.server.setFavorite(false);
				} else {
					// Favoriting sets the flag only on this fragment's entry; matching entries in
					// the official and hosted lists keep their flags.
					ServerInfoFragment.this.server.setFavorite(true);
				}

				String key = ServerInfoFragment.this.server.getHost();
				int port = ServerInfoFragment.this.server.getPort();
				if(ServerInfoFragment.this.server.isFavorite()) {
					// The favorite is a fresh entry that copies name, address, port, player counts
					// and password flag, with fixed values for id, ping, status, version and
					// source; its source is OFFICIAL whatever the original's was.
					ServerEntry favorite = new ServerEntry();
					favorite.setId(0);
					favorite.setPing(0);
					favorite.setName(ServerInfoFragment.this.server.getName());
					favorite.setHost(ServerInfoFragment.this.server.getHost());
					favorite.setPort(ServerInfoFragment.this.server.getPort());
					favorite.setPlayers(ServerInfoFragment.this.server.getPlayers());
					favorite.setMaxPlayers(ServerInfoFragment.this.server.getMaxPlayers());
					favorite.setPassworded(ServerInfoFragment.this.server.isPassworded());
					favorite.setStatus(ServerEntry.ServerStatus.ONLINE);
					favorite.setVersion(12);
					favorite.setFavorite(true);
					favorite.setSource(ServerEntry.ServerSource.OFFICIAL);
					((MainActivity)ServerInfoFragment.this.requireActivity()).getFavoriteServers().add(favorite);
					// FavoritesManager tracks favorites by host and port, the same key used to
					// match entries above.
					FavoritesManager.addFavorite(key, port);
					((ImageButton)view.findViewById(ru.caldebex.game.R.id.favorite)).setImageResource(ru.caldebex.game.R.drawable.ic_star_on);
				} else {
					FavoritesManager.remove(key, port);
					((ImageButton)view.findViewById(ru.caldebex.game.R.id.favorite)).setImageResource(ru.caldebex.game.R.drawable.ic_star_off);
				}

				// Both stores are written after every toggle; the context cast requires the host
				// activity to be MainActivity.
				FavoritesManager.save();
				((MainActivity)ServerInfoFragment.this.getContext()).saveFavorites();
			}
		});

		view.findViewById(ru.caldebex.game.R.id.close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				ComponentActivity activity = ServerInfoFragment.this.getActivity();
				if (activity != null) {
					// Back pops the transaction added when the row was tapped, so the list
					// returns.
					activity.onBackPressed();
				}
			}
		});

		return view;
	}

	public void onDestroyView() {
		// cancel(true) interrupts the task's one-second sleep; the loop then sees isCancelled and
		// stops.
		pingTask.cancel(true);
		super.onDestroyView();
	}

	public static final class Factory {
		/**
		 * The entry is stored under the same "server" key that onCreate and onCreateView read.
		 */
		public final ServerInfoFragment newInstance( ServerEntry server) {
			ServerInfoFragment fragment = new ServerInfoFragment();
			Bundle args = new Bundle();
			args.putParcelable("server", server);
			fragment.setArguments(args);
			return fragment;
		}
	}

	/**
	 * Inner class, so a running task holds a reference to its fragment until it returns.
	 */
	class PingTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String host = params[0];
			int port = Integer.parseInt(params[1]);

			// Keeps querying the server every second until it answers or the screen is closed
			while (!isCancelled()) {
				new DebugLog().log("Query Server before connect: " + host + ":" + port);
				// A new query with its own socket is made on each attempt and closed in the
				// finally block.
				ServerQuery query = new ServerQuery(host, port);
				try {

					// A ping that gets answered ends the loop; exceptions are swallowed and
					// retried after one second. The ping time and info are fetched but not used.
					if(query.isOnline()) {
						query.measurePing();

						query.fetchInfo();

						return null;
					}
				} catch (Exception ex) {
				} finally {
					query.close();
				}


				try {
					// An interrupt from cancel lands here; the trace is printed and the loop
					// condition then ends the task.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}

			return null;
		}
	}
}
