/*
 * Shows one server's details, lets the player enter a nickname and password, toggle the server as
 * a favorite, and start the game. onCreate and onCreateView read the ServerInfo from the arguments
 * bundle built by the factory. onCreateView then starts a background ping task, fills the labels
 * and wires the connect, favorite and close buttons. Connect stores the entered values through
 * ModifyMode and starts GTASA only when InformationFragment reports the game as Updated. Favorite
 * toggling edits the lists held by MainActivity and FavoritesStore, then calls
 * MainActivity.refreshServerLists, and onDestroy cancels the ping task.
 */
package ru.caldebex.launcher.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ru.caldebex.game.GTASA;
import ru.caldebex.game.R;
import ru.caldebex.launcher.MainActivity;
import ru.caldebex.launcher.activity.UpdateActivity;
import ru.caldebex.launcher.ui.TouchFeedbackListener;
import ru.caldebex.launcher.data.FavoritesStore;
import ru.caldebex.launcher.data.ModifyMode;
import ru.caldebex.launcher.data.ServerInfo;
import ru.caldebex.launcher.data.ServerQuery;
import ru.caldebex.launcher.util.DebugLog;

public final class ServerInfoFragment extends Fragment
{
    /**
     * One shared instance; its newInstance puts the server under the "server" key that onCreate
     * and onCreateView read.
     */
    public static final ServerInfoFragmentFactory factory = new ServerInfoFragmentFactory();


    /**
     * Every view setup in onCreateView dereferences this field, so the fragment must be created through the
     * factory with a non-null server.
     */
    public ServerInfo server;

    /**
     * Created in onCreateView and cancelled in onDestroy.
     */
    private ServerPingTask serverPingTask;



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The same argument is read again in onCreateView, so either path fills the field.
        Bundle args = getArguments();
        if (args != null)
        {
            server = (ServerInfo) args.getParcelable("server");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View root = inflater.inflate(R.layout.fragment_server_info, container, false);

        Bundle args = getArguments();
        if (args != null)
        {
            server = (ServerInfo)args.getParcelable("server");
        }

        EditText playerNickname = root.findViewById(R.id.player_nickname);
        EditText serverPassword = root.findViewById(R.id.server_password);

        // Both text fields hide the soft keyboard through the root view's window token when they
        // lose focus; requireActivity throws IllegalStateException if the fragment is no longer
        // attached by then.
        playerNickname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                {
                    InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
                }
            }
        });
        serverPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                {
                    InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
                }
            }
        });


        // A new task is made for each view creation, since an AsyncTask instance can be executed
        // only once.
        serverPingTask = new ServerPingTask();
        // doInBackground reads only the first two elements, and the port travels as a decimal
        // string: port 7777 becomes "7777" and is parsed back with Integer.parseInt.
        String [] params = {server.getIp(), String.valueOf(server.getPort()), null};

        // THREAD_POOL_EXECUTOR lets this retry loop run alongside other tasks instead of queueing
        // behind them on the default serial executor.
        serverPingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

        ((TextView) root.findViewById(R.id.server)).setText(server.getName());
        ((TextView) root.findViewById(R.id.ip)).setText(server.getIp());
        ((TextView) root.findViewById(R.id.port)).setText(String.valueOf(server.getPort()));
        ((TextView) root.findViewById(R.id.players)).setText(String.valueOf(server.getPlayers()));
        ((TextView) root.findViewById(R.id.players_max)).setText(String.valueOf(server.getMaxPlayers()));

        ((EditText) root.findViewById(R.id.player_nickname)).setText(ModifyMode.getNickname());
        // The password field is shown and prefilled with the stored password only for servers that
        // need one; otherwise it is GONE and takes no layout space.
        if (server.hasPassword()) {
            ((EditText) root.findViewById(R.id.server_password)).setVisibility(View.VISIBLE);
            ((EditText) root.findViewById(R.id.server_password)).setText(ModifyMode.getPassword());
        }
        else
        {
            ((EditText) root.findViewById(R.id.server_password)).setVisibility(View.GONE);
        }
        // Icon and label follow the current favorite state; the favorite click handler updates the
        // same two views after each toggle.
        if (server.isFavorite()) {
            ((ImageView) root.findViewById(R.id.favorite_icon)).setImageResource(R.drawable.ic_star_on);
            ((TextView) root.findViewById(R.id.favorite_text)).setText(getResources().getText(R.string.server_delete));
        }
        else
        {
            ((ImageView) root.findViewById(R.id.favorite_icon)).setImageResource(R.drawable.ic_star_off);
            ((TextView) root.findViewById(R.id.favorite_text)).setText(getResources().getText(R.string.server_favorites));
        }

        // TouchFeedbackListener takes the touch events for feedback, while the click listener does
        // the work.
        ConstraintLayout connect = root.findViewById(R.id.connect);
        connect.setOnTouchListener(new TouchFeedbackListener(getContext(), connect));
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ip and port are stored before any check, so they are set even when a later check
                // ends the click.
                ModifyMode.setIp(server.getIp());
                ModifyMode.setPort(server.getPort());

                String userName = String.valueOf(((EditText) root.findViewById(R.id.player_nickname)).getText());
                // Names of 0 to 2 characters are rejected with a toast: "ab" stops here, "abc"
                // passes.
                if (userName.length() < 3)
                {
                    Toast.makeText(getContext(), "Вы должны ввести ник!", Toast.LENGTH_SHORT).show();
                    return;
                }

                ModifyMode.setNickname(userName);


                // Stays empty for servers without a password, so the stored password is cleared
                // when joining them.
                String password = "";
                if (server.hasPassword()) {
                    password = String.valueOf(((EditText) root.findViewById(R.id.server_password)).getText());
                    // Only an empty password is rejected; any single character passes.
                    if (password.length() < 1) {
                        Toast.makeText(getContext(), "Вы должны ввести пароль от сервера!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                ModifyMode.setPassword(password);
                // Saves nickname, password, ip and port before the game-status checks, so they are
                // kept even when the game cannot start yet.
                ModifyMode.save();

                // Unknown means the install check has not finished, so the player is told it is
                // still checking rather than that the client is missing.
                if (InformationFragment.GameStatusHolder.getGameStatus() == UpdateActivity.InstallState.Unknown)
                {
                    Toast.makeText(getContext(), R.string.checking_game_update, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Every state other than Updated blocks the launch.
                if (InformationFragment.GameStatusHolder.getGameStatus() != UpdateActivity.InstallState.Updated)
                {
                    Toast.makeText(getContext(), R.string.client_not_installed, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Starts GTASA and finishes the activity returned by getActivity(), so that activity is no
                // longer on the back stack.
                Intent intent = new Intent(getActivity(), GTASA.class);
                intent.putExtra("begi_otsyda", "fdfef8itfh94t6ywefgiewfwrdi");
                getActivity().startActivity(intent);
                getActivity().finish();


            }
        });

        ConstraintLayout favorite = root.findViewById(R.id.favorite);
        favorite.setOnTouchListener(new TouchFeedbackListener(getContext(), favorite));
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When the server is a favorite now, each entry in the hosted and mobile lists
                // with the same ip and port is unmarked, and each such entry is removed from the
                // favorites list.
                if (!!server.isFavorite()) {
                    for (ServerInfo tempServer : ((MainActivity) requireActivity()).getHostedServers()) {
                        if (tempServer.getIp().equals(server.getIp()) && tempServer.getPort() == server.getPort()) {
                            tempServer.setFavorite(false);
                        }
                    }
                    for (ServerInfo tempServer : ((MainActivity) requireActivity()).getMobileServers()) {
                        if (tempServer.getIp().equals(server.getIp()) &&  tempServer.getPort() == server.getPort()) {
                            tempServer.setFavorite(false);
                        }
                    }

                    // Loops over a copy so that removing from the real favorites list does not
                    // change the list being iterated, which would throw
                    // ConcurrentModificationException.
                    List<ServerInfo> s = new ArrayList<>(((MainActivity) requireActivity()).getFavoriteServers());
                    for (ServerInfo tempServer : s) {
                        if (tempServer.getIp().equals(server.getIp()) && tempServer.getPort() == server.getPort()) {
                            ((MainActivity) requireActivity()).getFavoriteServers().remove(tempServer);
                        }

                    }
                    server.setFavorite(false);
                } else {
                    server.setFavorite(true);
                }

                String ip = server.getIp();
                int port = server.getPort();

                // Tests the state just set, so this branch runs when the server was not a favorite
                // before the click.
                if (server.isFavorite()) {

                    // Adds a new entry rather than this object; id and ping start at 0, and
                    // status, version, favorite and kind are set to the same values for every
                    // server.
                    ServerInfo serverInfo = new ServerInfo();
                    serverInfo.setId(0);
                    serverInfo.setPing(0);

                    serverInfo.setName(server.getName());
                    serverInfo.setIp(server.getIp());
                    serverInfo.setPort(server.getPort());
                    serverInfo.setPlayers(server.getPlayers());
                    serverInfo.setMaxPlayers(server.getMaxPlayers());
                    serverInfo.setHasPassword(server.hasPassword());
                    serverInfo.setStatus(ServerInfo.ServerStatus.ONLINE);
                    serverInfo.setVersion(12);
                    serverInfo.setFavorite(true);
                    serverInfo.setKind(ServerInfo.ServerKind.OFFICIAL);


                    ((MainActivity) requireActivity()).getFavoriteServers().add(serverInfo);
                    // FavoritesStore is given only ip and port.
                    FavoritesStore.add(ip, port);
                    ((ImageView) root.findViewById(R.id.favorite_icon)).setImageResource(R.drawable.ic_star_on);
                    ((TextView) root.findViewById(R.id.favorite_text)).setText(getResources().getText(R.string.server_delete));
                } else {
                    FavoritesStore.remove(ip, port);
                    ((ImageView) root.findViewById(R.id.favorite_icon)).setImageResource(R.drawable.ic_star_off);
                    ((TextView) root.findViewById(R.id.favorite_text)).setText(getResources().getText(R.string.server_favorites));
                }

                // One save covers both the add and the remove path.
                FavoritesStore.save();

                ((MainActivity) getContext()).refreshServerLists();
            }
        });

        ImageView close = root.findViewById(R.id.close);
        close.setOnTouchListener(new TouchFeedbackListener(getContext(), close));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComponentActivity activity = getActivity();
                // The click does nothing if getActivity() returns null.
                if (null != activity)
                    activity.onBackPressed();
            }
        });

        return root;
    }


    @Override
    public void onDestroy()
    {
        // cancel(true) sets the cancelled flag and interrupts the worker, so the loop's
        // isCancelled check ends it after the current attempt or sleep.
        serverPingTask.cancel(true);
        super.onDestroy();
    }

    public static final class ServerInfoFragmentFactory
    {
        /**
         * Arguments are kept by the fragment manager and restored when the fragment is recreated,
         * which is why the server travels in the bundle rather than through a constructor.
         */
        public final ServerInfoFragment newInstance(ServerInfo server)
        {
            ServerInfoFragment fragment = new ServerInfoFragment();
            Bundle args = new Bundle();
            args.putParcelable("server", server);
            fragment.setArguments(args);
            return fragment;
        }
    }




    /**
     * Connects to ip:port, retrying once per second until connect succeeds or the screen is
     * destroyed. It then requests info and rules and always returns null. Any exception from the
     * query is swallowed and counts as a failed attempt.
     */
    class ServerPingTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... args) {
            // фетчим указанные данные сервера
            String ipAddress = args[0];
            // A non-numeric port throws NumberFormatException before the loop starts; onCreateView
            // passes String.valueOf of an int.
            int port = Integer.parseInt(args[1]);

            while(!isCancelled()) {
                // A new DebugLog is created for every attempt.
                DebugLog dlog = new DebugLog();
                dlog.log("Query Server before connect: " + ipAddress + ":" + port);
                // Declared outside the try so the finally block can close it even when the
                // constructor, connect or a request throws.
                ServerQuery serverQuery = null;
                try {
                    serverQuery = new ServerQuery(ipAddress, port);

                    // A failed connect closes the query, sleeps and retries: three failed connects
                    // and then a success mean about three seconds of waiting before the return.
                    if (serverQuery.connect()) {
                        serverQuery.requestInfo();
                        serverQuery.requestRules();

                        // The finally block still closes the query before this return completes.
                        return null;
                    }
                } catch (Exception ignored) {
                } finally {
                    if (serverQuery != null) serverQuery.close();
                }

                try {
                    // An interrupt only prints the stack trace; a cancelled task then stops.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Reached only when the task is cancelled between attempts.
            return null;
        }
    }
}
