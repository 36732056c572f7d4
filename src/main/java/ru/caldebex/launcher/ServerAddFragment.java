/*
 * Lets the user type a server address, checks its format and adds it to the favorite servers. For
 * a valid address not yet in favorites, the host and port are saved through FavoritesManager, a
 * placeholder ServerEntry is appended to the list shared with MainActivity, and the visible server
 * list is redrawn. A background ServerPingTask then polls that server every two seconds until it
 * answers, copies its name and player counts into the entry and redraws the list again.
 * refreshServers uses fragmentManager, which onCreateView sets, so onCreateView must run before
 * either path calls it.
 */
package ru.caldebex.launcher;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import ru.caldebex.game.R;

/**
 * A simple {@link Fragment} subclass.
 * Use {@link ServerAddFragment.ServerAddFragmentFactory#create} to
 * create an instance of this fragment.
 */
public class ServerAddFragment extends Fragment {
  /**
   * Shared factory instance whose create() builds new fragments.
   */
  public static final ServerAddFragmentFactory factory = new ServerAddFragmentFactory();

  /**
   * Replaced in onCreateView by MainActivity's favorites list; the click handler appends to it and
   * ServerPingTask updates its entries in place.
   */
  private ArrayList<ServerEntry> servers = new ArrayList<>();
  private androidx.fragment.app.FragmentManager fragmentManager;

  public ServerAddFragment() {
    // Required empty public constructor
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Both fields are read anew each time the view is created, replacing the empty list set at
    // construction.
    servers = ((MainActivity)requireActivity()).getFavoriteServers();
    fragmentManager = ((MainActivity)requireActivity()).getSupportFragmentManager();

    final View root = inflater.inflate(R.layout.fragment_server_add, container, false);
    final MaterialButton addServerFav = root.findViewById(R.id.add_server_to_favorites);

    addServerFav.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        final String ipPort = String.valueOf(((EditText)root.findViewById(R.id.ip_port_tw)).getText());
        // A host is either dot-separated labels of letters, digits and hyphens (no hyphen at
        // either end of a label) ending in a 2 to 6 letter suffix, or localhost, or four
        // dot-separated groups of 1 to 3 digits; this pattern requires a colon and a 1 to 5 digit
        // port after the host, and the next one allows no port.
        final String regexIpv4Port = "^(((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}|localhost|(([0-9]{1,3}\\.){3})[0-9]{1,3}):[0-9]{1,5}$";
        final String regexIpv4 = "^(((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}|localhost|(([0-9]{1,3}\\.){3})[0-9]{1,3})$";

        final Pattern patIpv4Port = Pattern.compile(regexIpv4Port);
        final Pattern patIpv4 = Pattern.compile(regexIpv4);

        if (patIpv4Port.matcher(ipPort).matches() || patIpv4.matcher(ipPort).matches()) {
          String serverHost = ipPort;
          // Port used when the text has no colon, so "localhost" becomes localhost:7777.
          int serverPort = 7777;

          if (ipPort.contains(":")) {
            // Both patterns allow at most one colon, so the split gives exactly host and port, and
            // a port of at most 5 digits always fits in an int.
            final String[] split = ipPort.split(":");
            serverHost = split[0];
            serverPort = Integer.parseInt(split[1]);
          }

          // Duplicates are judged by host and port as stored in FavoritesManager, not by the local
          // list.
          if (!FavoritesManager.contains(serverHost, serverPort)) {
            FavoritesManager.addFavorite(serverHost, serverPort);
            FavoritesManager.save();

            // Placeholder entry that is shown until the ping task fills in the real name and
            // player counts.
            final ServerEntry newServer = new ServerEntry();

            newServer.setId(0);
            newServer.setPing(0);
            newServer.setName("Loading...");
            newServer.setHost(serverHost);
            newServer.setPort(serverPort);
            newServer.setPlayers(0);
            newServer.setMaxPlayers(0);
            newServer.setStatus(ServerEntry.ServerStatus.ONLINE);
            newServer.setVersion(12);
            newServer.setFavorite(true);
            newServer.setSource(ServerEntry.ServerSource.OFFICIAL);

            servers.add(newServer);
            refreshServers();
            // The task reads only host and port; the trailing null is ignored.
            new ServerPingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serverHost, String.valueOf(serverPort), null);

            // Closes this screen at once; the ping task keeps running and redraws the list when
            // the server answers.
            getActivity().onBackPressed();
          } else {
            Toast.makeText(getContext(), "Этот сервер уже добавлен!", Toast.LENGTH_SHORT).show();
          }
        } else {
          Toast.makeText(getContext(), "Неверный формат! Пример: 127.0.0.1:7777", Toast.LENGTH_SHORT).show();
        }
      }
    });

    final ImageView closeBt = root.findViewById(R.id.close);

    closeBt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        getActivity().onBackPressed();
      }
    });

    return root;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Finds the ServersFragment in the activity's fragment manager, then its ServerListFragment
   * child at position 0, and tells that list's adapter to redraw. It is called both from the click
   * handler and from the ping task's background thread.
   */
  void refreshServers() {
    final List<Fragment> fragments = fragmentManager.getFragments();

    for (Fragment fragment : fragments) {
      if (fragment instanceof ServersFragment) {
        // skipped while the servers fragment is not attached; a click runs this on the UI thread
        if (!fragment.isAdded()) continue;

        for (Fragment childFragment : fragment.getChildFragmentManager().getFragments()) {
          if (childFragment instanceof ServerListFragment) {
            // Only the list at position 0 is redrawn; lists at other positions are left alone.
            if (((ServerListFragment) childFragment).getPosition() == 0) {
              final RecyclerView recycler = childFragment.requireView().findViewById(R.id.list);

              final RecyclerView.Adapter adapter = recycler.getAdapter();

              // notifyDataSetChanged is posted to the RecyclerView's queue instead of being called
              // here, so it runs on the UI thread even when the ping task calls refreshServers.
              recycler.post(new Runnable() {
                @Override
                public void run() {
                  adapter.notifyDataSetChanged();
                }
              });
            }
          }
        }
      }
    }
  }

  /**
   * Polls one server until it reports usable info, then copies that info into the matching entries
   * of servers; host and port arrive as strings in data[0] and data[1].
   */
  class ServerPingTask extends AsyncTask<String, String, String> {
    @Override
    protected String doInBackground(String... data) {
      String serverHost = data[0];
      int serverPort = Integer.parseInt(data[1]);

      // keeps querying until the server answers with valid info
      while (true) {
        new DebugLog().info("Query Server: " + serverHost + ":" + serverPort);

        ServerQuery serverQuery = new ServerQuery(serverHost, serverPort);
        try {
          if (serverQuery.isOnline()) {

            final String[] info = serverQuery.fetchInfo();

            // Reply fields by index: 0 is a password flag (any non-zero value counts as
            // passworded), 1 is players, 2 is max players and 3 is the server name.
            boolean hasPassword = Integer.parseInt(info[0]) != 0;
            int players = Integer.parseInt(info[1]);
            int maxPlayers = Integer.parseInt(info[2]);
            String serverName = info[3];

            // A reply with a null name or zero max players counts as not ready, and the loop tries
            // again after the pause.
            if (serverName != null && maxPlayers != 0) {
              // Stops without updating anything if the server was removed from favorites while
              // polling.
              if (!FavoritesManager.contains(serverHost, serverPort)) {
                return null;
              }

              // Every entry with the same host and port is updated, so duplicate entries all
              // receive the new data.
              for (ServerEntry server : servers) {
                if (server.getHost().equals(serverHost) && server.getPort() == serverPort) {
                  server.setName(serverName);
                  server.setPlayers(players);
                  server.setMaxPlayers(maxPlayers);
                  server.setPassworded(hasPassword);
                }
              }

              refreshServers();
              return null;
            }
          }
        } catch (Exception ignored) {
        } finally {
          // Runs on every pass, including the returns above, so each ServerQuery is closed before
          // the next one is created.
          serverQuery.close();
        }

        try {
          // Two-second pause between attempts; there is no attempt limit, and the loop ends only
          // through one of the returns above.
          Thread.sleep(2000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Builds the fragment with an empty arguments Bundle.
   */
  public static final class ServerAddFragmentFactory {
    public final ServerAddFragment create() {
      ServerAddFragment fragment = new ServerAddFragment();
      Bundle bundle = new Bundle();
      fragment.setArguments(bundle);
      return fragment;
    }
  }
}
