/*
 * Runs the launcher's main screen: a three-page pager (information, servers, settings) with custom
 * tab views. It also starts a notification service, asks for an FCM token, and briefly adds a
 * GLSurfaceView only to read the GPU renderer string into LauncherUtils. Three server lists live
 * here, and the pages read them through getServerList. loadServerLists fills the official and
 * hosted lists from JSON over Volley, with retries against switched base URLs, and fills the
 * favorites from FavoritesManager before pinging them on a background task. After each change, the
 * adapter of the ServerListFragment at position 0 is told to redraw. saveFavorites writes the
 * favorites' keys into shared preferences.
 */
package ru.caldebex.launcher;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.caldebex.game.R;

public class MainActivity extends AppCompatActivity {
    /**
     * Filled from hosted.json with entries of type 0; getServerList returns it for typeID 1.
     */
    private final ArrayList<ServerEntry> officialServers = new ArrayList<>();
    /**
     * Filled from internet.json with entries of type 1; getServerList returns it for typeID 2.
     */
    private final ArrayList<ServerEntry> hostedServers = new ArrayList<>();
    /**
     * Filled by populateFavorites, updated in place by ServerPingTask, and returned for typeID 0.
     */
    private final ArrayList<ServerEntry> favoriteServers = new ArrayList<>();
    private RelativeLayout rootLayout;
    private GLSurfaceView glView;
    private RequestQueue requestQueue;
    /**
     * Stays None until setGameType is called.
     */
    private UpdateActivity.GameType gameType = UpdateActivity.GameType.None;

    private GLSurfaceView.Renderer renderer = new GLSurfaceView.Renderer() {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // onSurfaceCreated runs on the GL thread once the surface exists, so the renderer
            // string can be read only after glView has been attached.
            String renderer = gl.glGetString(GL10.GL_RENDERER);
            LauncherUtils.renderer = renderer;
            LauncherUtils.GpuType gpuType;
            // Matching is done on the lower-cased string, so any letter case of the vendor names
            // is recognised; anything else counts as OTHER.
            if(renderer.toLowerCase().contains("adreno")) gpuType = LauncherUtils.GpuType.ADRENO;
            else if(renderer.toLowerCase().contains("powervr")) gpuType = LauncherUtils.GpuType.POWERVR;
            else gpuType = LauncherUtils.GpuType.OTHER;
            LauncherUtils.gpuType = gpuType;
            // Views may only be changed on the UI thread, so the removal is posted there; removing
            // glView also ends its surface once the string has been read.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rootLayout.removeView(glView);
                }
            });
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
        }

        @Override
        public void onDrawFrame(GL10 gl) {

        }
    };

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // cacheDir is the parent of this app's external files directory.
        LauncherUtils.cacheDir = getExternalFilesDir(null).getParentFile();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) actionBar.hide();
        setContentView(R.layout.activity_main);
        // Started on every onCreate.
        startService(new Intent(this, NotificationService.class));

        // The token is only logged as received or failed; it is not stored here.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("devuser", "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        Log.d("devuser", "Token received");
                    }
                });

        // Behavior 1 is BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the visible page is
        // resumed.
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), 1);
        ViewPagerWithoutSwipe viewPager = findViewById(R.id.main_pager_for_fragment);
        viewPager.setOnTouchListener(null);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = findViewById(R.id.main_tabs);
        tabLayout.setupWithViewPager(viewPager);

        int tabCount = tabLayout.getTabCount();
        for (int i = 0; i < tabCount; i++) {
            View tabView = LayoutInflater.from(this).inflate(R.layout.tab_item_layout, tabLayout, false);

            ImageView tabIcon = tabView.findViewById(R.id.tabIcon);
            // Tab index selects the icon and label: 0 is information, 1 is servers, and any other
            // index is settings, matching the adapter's three pages.
            int res = (i == 0) ? R.drawable.ic_info : ((i == 1) ? R.drawable.ic_list : R.drawable.ic_settings);
            tabIcon.setImageResource(res);
            int tintColor = ContextCompat.getColor(this, R.color.colorTextDisabled);
            tabIcon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);

            TextView tabText = tabView.findViewById(R.id.tabText);
            int stringId = (i == 0) ? R.string.information : ((i == 1) ? R.string.servers : R.string.settings);
            tabText.setText(stringId);
            int textColor = ContextCompat.getColor(this, R.color.colorTextDisabled);
            tabText.setTextColor(textColor);

            // The first tab is drawn in the accent color from the start, since no selection
            // callback has run yet to color it.
            if (i == 0) {
                tintColor = ContextCompat.getColor(this, R.color.colorAccent);
                tabIcon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                tabText.setTextColor(tintColor);
            }

            Objects.requireNonNull(tabLayout.getTabAt(i)).setCustomView(tabView);
        }

        // Removes the listener that setupWithViewPager added; the replacement extends
        // ViewPagerOnTabSelectedListener, so its super calls still switch the pager page while it
        // recolors the tabs.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                int tintColor = ContextCompat.getColor(MainActivity.this, R.color.colorTextDisabled);
                ((ImageView) Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.tabIcon)).setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                ((TextView) Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.tabText)).setTextColor(tintColor);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                int tintColor = ContextCompat.getColor(MainActivity.this, R.color.colorAccent);
                ((ImageView) Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.tabIcon)).setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                ((TextView) Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.tabText)).setTextColor(tintColor);
            }
        });

        // Posted so the selection runs after onCreate returns and the custom tab views are in
        // place.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                Objects.requireNonNull(((TabLayout) findViewById(R.id.main_tabs)).getTabAt(0)).select();
            }
        });

        rootLayout = findViewById(R.id.rlRoot);
        // Exists only so that the renderer's onSurfaceCreated runs; the view removes itself from
        // rootLayout once the GPU type is known.
        glView = new GLSurfaceView(this);
        glView.setRenderer(renderer);
        rootLayout.addView(glView);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Passes the result to each top-level fragment of the support manager; child fragments are
        // not visited here.
        for(Fragment fragment: fragments){
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public final class PagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public PagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) return getResources().getString(R.string.information);
            if (position == 1) return getResources().getString(R.string.servers);
            if (position == 2) return getResources().getString(R.string.settings);
            return getResources().getString(R.string.unknown);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            if(position == 0) return InformationFragment.UpdateStatusHolder.newInstance();
            if(position == 1) return ServersFragment.factory.create();
            // Position 2 is settings; any position outside 0 to 2 falls back to a new information
            // page.
            if(position == 2) return SettingsFragment.creator.create();
            return InformationFragment.UpdateStatusHolder.newInstance();
        }
    }

    void populateFavorites(){
        // Returns early if favorites already exist, so calling it again does not add duplicate
        // entries.
        if(!getFavoriteServers().isEmpty()) return;
        for(FavoriteServer server : FavoritesManager.getFavorites()) {
            // Hosts shorter than 3 characters are skipped, the same test ServerPingTask uses.
            if (server.host.length() < 3) continue;
            new DebugLog().log("Add Favorite Server: " + server.host + ":" + server.port);
            ServerEntry entry = new ServerEntry();

            entry.setType(0);
            entry.setId(0);
            // A placeholder with zero players; ServerPingTask later fills in the name, counts and
            // password flag by matching host and port.
            entry.setName("Loading...");
            entry.setHost(server.host);
            entry.setPort(server.port);
            entry.setPlayers(0);
            entry.setMaxPlayers(0);
            entry.setStatus(ServerEntry.ServerStatus.ONLINE);
            entry.setVersion(12);
            entry.setFavorite(true);
            entry.setSource(ServerEntry.ServerSource.OFFICIAL);

            getFavoriteServers().add(entry);
        }
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for(Fragment fragment: fragments) {
            if(fragment instanceof ServersFragment){
                // Polls once a second until the servers fragment is added, so that its child
                // fragments can be reached.
                while(!fragment.isAdded()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                List<Fragment> childFragments = fragment.getChildFragmentManager().getFragments();

                for (Fragment childFragment : childFragments) {
                    if(childFragment instanceof ServerListFragment){
                        ServerListFragment serverListFragment = (ServerListFragment)childFragment;
                        // Only the page at position 0 is refreshed, since that page shows the
                        // favorites. requireView throws if that page has no view yet.
                        if(serverListFragment.getPosition() == 0){
                            RecyclerView list = childFragment.requireView().findViewById(R.id.list);
                            RecyclerView.Adapter adapter = list.getAdapter();
                            // The redraw is posted to the list, so it runs on the UI thread
                            // whatever thread called this method.
                            list.post(new Runnable() {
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
        // The thread-pool executor lets the ping run alongside other AsyncTasks rather than queued
        // behind them; the null arguments are never read.
        new ServerPingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    public final UpdateActivity.GameType getGameType(){
        return gameType;
    }

    class ServerPingTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... values) {
            // Another pass is made as long as any server failed to answer.
            boolean looping = true;
            // Each pass queries every favorite again, including those that already answered. It
            // repeats until one whole pass has no failure, so a server that never answers keeps
            // the loop running.
            while(looping) {
                looping = false;
                for (FavoriteServer server : FavoritesManager.getFavorites()) {
                    if(server.host.length()<3)continue;
                    new DebugLog().log("Query Server: " + server.host + ":" + server.port);
                    boolean passwordProtected;
                    int online;
                    int maxPlayers;
                    String name;
                    ServerQuery query = new ServerQuery(server.host, server.port);
                    try {
                        // The finally block still closes the query when a continue leaves the try
                        // early.
                        if (!query.isOnline()) {
                            looping = true;
                            continue;
                        }

                        // The fields are read by position: [0] is a password flag (nonzero means
                        // protected), [1] is players online, [2] is max players and [3] is the
                        // name. A short array or a non-numeric field throws and counts as a
                        // failure.
                        String[] info = query.fetchInfo();
                        passwordProtected = Integer.parseInt(info[0]) != 0;
                        online = Integer.parseInt(info[1]);
                        maxPlayers = Integer.parseInt(info[2]);
                        name = info[3];

                        // A missing name or a max of 0 is treated as no answer, so the entry stays
                        // a placeholder and another pass is made.
                        if (name == null || maxPlayers == 0) {
                            looping = true;
                            continue;
                        }
                    } catch (Exception e) {
                        looping = true;
                        continue;
                    } finally {
                        query.close();
                    }
                    for(ServerEntry entry : MainActivity.this.getFavoriteServers()) {
                        // Every favorite entry with the same host and port is updated, not just
                        // the first.
                        if (entry.getHost().equals(server.host) && entry.getPort() == server.port) {
                            entry.setName(name);
                            entry.setPlayers(online);
                            entry.setMaxPlayers(maxPlayers);
                            entry.setPassworded(passwordProtected);
                        }
                    }
                    List<Fragment> fragments = getSupportFragmentManager().getFragments();
                    for(Fragment fragment: fragments) {
                        if(fragment instanceof ServersFragment){
                            while(!fragment.isAdded()) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            List<Fragment> childFragments = fragment.getChildFragmentManager().getFragments();

                            for (Fragment childFragment : childFragments) {
                                if(childFragment instanceof ServerListFragment){
                                    ServerListFragment serverListFragment = (ServerListFragment)childFragment;
                                    // A page whose view is not made yet is skipped: its adapter is made
                                    // over the same list when its view is made.
                                    View view = childFragment.getView();
                                    // Skipped when this page is not at position 0 or its view has
                                    // not been made yet.
                                    if(serverListFragment.getPosition() == 0 && view != null){
                                        RecyclerView list = view.findViewById(R.id.list);
                                        RecyclerView.Adapter adapter = list.getAdapter();
                                        list.post(new Runnable() {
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
                    try {
                        // A half-second pause follows each server that answered; failures continue
                        // straight to the next server.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    final void loadServerLists() {
        // Each list is requested only while it is empty; hosted.json goes to the official list and
        // internet.json to the hosted list, both from attempt 0.
        if(getOfficialServers().isEmpty()) requestServerList(ServerSettings.serverSelector.getServerUrl() + "hosted.json", 0, true);
        if(getHostedServers().isEmpty()) requestServerList(ServerSettings.serverSelector.getServerUrl() + "internet.json", 0, false);
        // Runs populateFavorites on the calling thread, including its wait for the servers
        // fragment.
        if(getFavoriteServers().isEmpty()) populateFavorites();
    }

    /**
     * On any failure, the selector is reset and the same list is requested again from the new base
     * URL, after one second for each attempt so far, at most 30 seconds.
     */
    public final void requestServerList(final String url, final int attempt, final boolean official) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // A response for a list that is already filled is dropped, so overlapping
                    // requests cannot add the same servers twice.
                    if(official && !getOfficialServers().isEmpty()) return;
                    if(!official && !getHostedServers().isEmpty()) return;
                    // StringRequest decodes the body as ISO-8859-1 when the response names no
                    // charset. Encoding back with ISO-8859-1 gives one byte per char, and those
                    // bytes are then read as UTF-8.
                    byte[] bytes = response.getBytes(StandardCharsets.ISO_8859_1);

                    response = new String(bytes, StandardCharsets.UTF_8);
                    JSONObject jsonObject = new JSONObject(response);
                    // The body must be an object with a "query" array; a missing key or field
                    // throws a JSONException, which is caught below and leads to a retry.
                    JSONArray jsonArray = jsonObject.getJSONArray("query");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonServer = jsonArray.getJSONObject(i);
                        ServerEntry entry = new ServerEntry();

                        entry.setType(official ? 0 : 1);
                        entry.setId(jsonServer.getInt("number"));
                        entry.setName(jsonServer.getString("name"));
                        entry.setHost(jsonServer.getString("ip"));
                        entry.setPort(jsonServer.getInt("port"));
                        entry.setPlayers(jsonServer.getInt("online"));
                        entry.setMaxPlayers(jsonServer.getInt("maxplayers"));
                        entry.setPassworded(jsonServer.getBoolean("password"));
                        entry.setStatus(ServerEntry.ServerStatus.ONLINE);
                        entry.setVersion(12);
                        // The favorite flag comes from FavoritesManager, so a server already saved
                        // as a favorite is marked in these lists too.
                        entry.setFavorite(FavoritesManager.contains(entry.getHost(), entry.getPort()));
                        // Entries whose name contains this substring (case-sensitive) are left out
                        // after being built.
                        if(entry.getName().contains("cock")) continue;
                        if(official) {
                            entry.setSource(ServerEntry.ServerSource.OFFICIAL);
                            getOfficialServers().add(entry);
                        } else {
                            entry.setSource(ServerEntry.ServerSource.HOSTED);
                            getHostedServers().add(entry);
                        }
                    }
                    List<Fragment> fragments = getSupportFragmentManager().getFragments();
                    for(Fragment fragment: fragments) {
                        if(fragment instanceof ServersFragment){
                            // This runs on the UI thread, so it cannot wait for the fragment.
                            if(!fragment.isAdded()) continue;
                            List<Fragment> childFragments = fragment.getChildFragmentManager().getFragments();

                            for (Fragment childFragment : childFragments) {
                                if(childFragment instanceof ServerListFragment){
                                    ServerListFragment serverListFragment = (ServerListFragment)childFragment;
                                    // Only the page at position 0 is redrawn here; the adapter is
                                    // called directly, since this listener already runs on the UI
                                    // thread.
                                    if(serverListFragment.getPosition() == 0){
                                        RecyclerView list = childFragment.requireView().findViewById(R.id.list);
                                        Objects.requireNonNull(list.getAdapter()).notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    new DebugLog().error("cant load info " + official);
                    // The next attempt goes to whatever base URL the selector switches to, not the
                    // original url.
                    ServerSettings.serverSelector.switchServer();
                    final String retryUrl = ServerSettings.serverSelector.getServerUrl() + (official ? "hosted.json" : "internet.json");
                    // Attempt 0 waits 1 second and attempt 4 waits 5 seconds; from attempt 29 on,
                    // every retry waits 30 seconds, with no limit on the number of attempts.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> MainActivity.this.requestServerList(retryUrl, attempt + 1, official),
                            Math.min(attempt + 1, 30) * 1000L);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                new DebugLog().error("cant load info " + official);
                // Network errors take the same path as a bad body: switch the server, then retry
                // the same file with a longer delay.
                ServerSettings.serverSelector.switchServer();
                final String retryUrl = ServerSettings.serverSelector.getServerUrl() + (official ? "hosted.json" : "internet.json");
                new Handler(Looper.getMainLooper()).postDelayed(() -> MainActivity.this.requestServerList(retryUrl, attempt + 1, official),
                        Math.min(attempt + 1, 30) * 1000L);
            }
        });

        // Created on first use and reused for every later request from this activity.
        if(requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    public final ArrayList<ServerEntry> getServerList(int typeID) {
        if(typeID == 0) return favoriteServers;
        if(typeID == 1) return officialServers;
        if(typeID == 2) return hostedServers;
        // Any other typeID gets a new empty list that is tied to no field, so anything added to it
        // is not kept.
        return new ArrayList<>();
    }

    public final ArrayList<ServerEntry> getFavoriteServers() {
        return favoriteServers;
    }

    public final ArrayList<ServerEntry> getHostedServers() {
        return hostedServers;
    }

    public final ArrayList<ServerEntry> getOfficialServers() {
        return officialServers;
    }

    public final void saveFavorites(){
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for(Fragment fragment: fragments) {
            if(fragment instanceof ServersFragment){
                // Polls once a second until the servers fragment is added before its favorites
                // page is redrawn.
                while(!fragment.isAdded()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                ServersFragment serversFragment = (ServersFragment) fragment;
                List<Fragment> childFragments = serversFragment.getChildFragmentManager().getFragments();

                for (Fragment childFragment : childFragments) {
                    if(childFragment instanceof ServerListFragment){
                        ServerListFragment serverListFragment = (ServerListFragment)childFragment;
                        if(serverListFragment.getPosition() == 0){
                            RecyclerView list = childFragment.requireView().findViewById(R.id.list);
                            // Unlike the ping task, this calls the adapter directly instead of
                            // posting it to the list.
                            Objects.requireNonNull(list.getAdapter()).notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        // Entries are reduced to their getKey() strings; entries that share a key are stored once.
        Set<String> favoritesSet = new LinkedHashSet<>();
        for(ServerEntry entry : favoriteServers) {
            favoritesSet.add(entry.getKey());
        }
        SharedPreferences preferences = getSharedPreferences("myAppPreference", MODE_PRIVATE);
        SharedPreferences.Editor editor  = preferences.edit();
        editor.remove("servers");
        editor.putStringSet("servers", favoritesSet);
        // apply() writes the preferences asynchronously, so the stored set may not be on disk yet
        // when this returns.
        editor.apply();
    }

    public final void setGameType(UpdateActivity.GameType gameType) {
        this.gameType = gameType;
    }
}
