/*
 * Drives MainActivity's Servers tab end to end under Robolectric. A plain HTTP StaticWebServer on
 * port 80 serves hosted.json and internet.json, and QueryServer instances answer per-server
 * queries on local ports; every started server is kept in servers so tearDown closes them all.
 * launch() opens the tab and waits for both lists, page() moves the ViewPager and finds that
 * page's RecyclerView, and openDetails, openAddForm and add drive the details and add-server
 * forms. The tests cover what the lists show, requests repeated after bad or missing lists, how
 * favourites are queried, the address rules, the connect checks and the favourite toggle.
 */
package ru.caldebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.caldebex.game.GTASA;
import ru.caldebex.game.R;
import standin.QueryServer;
import standin.StaticWebServer;

@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    /**
     * Holds the web server and every QueryServer a test starts, so each one is closed whichever
     * way the test ends.
     */
    private final ArrayList<AutoCloseable> servers = new ArrayList<>();
    private File site;
    private File favorites;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        // favorites.json and settings.json are read from files/SAMP under this directory.
        LauncherUtils.cacheDir = Host.launcherDir();
        favorites = new File(Host.launcherDir(), "files/SAMP/favorites.json");
        FavoritesManager.clearFavorites();
        // loaded is private and static; clearing it makes FavoritesManager read favorites.json
        // again for this test.
        ReflectionHelpers.setStaticField(FavoritesManager.class, "loaded", false);
        Settings.loaded = false;
        // Each test starts from the Unknown update status, which the connect test relies on for
        // its first toast.
        InformationFragment.UpdateStatusHolder.setStatus(UpdateActivity.UpdateResult.Unknown);
        site = Files.createTempDirectory("site").toFile();
        // hosted.json fills the Mobile page (the activity's official list) and internet.json the
        // Hosted page, as listsFillTheMobileAndHostedPages checks. Ports 17771 to 17773 answer
        // queries only when a test starts a QueryServer on them.
        Host.write(new File(site, "hosted.json"), "{\"query\":["
                + "{\"number\":1,\"name\":\"Mobile One\",\"ip\":\"127.0.0.1\",\"port\":17771,\"online\":12,\"maxplayers\":100,\"password\":false},"
                + "{\"number\":2,\"name\":\"Locked\",\"ip\":\"127.0.0.1\",\"port\":17772,\"online\":1,\"maxplayers\":10,\"password\":true},"
                + "{\"number\":3,\"name\":\"the cock server\",\"ip\":\"127.0.0.1\",\"port\":17773,\"online\":0,\"maxplayers\":10,\"password\":false}]}");
        Host.write(new File(site, "internet.json"), "{\"query\":["
                + "{\"number\":1,\"name\":\"Hosted One\",\"ip\":\"127.0.0.1\",\"port\":17774,\"online\":5,\"maxplayers\":50,\"password\":false}]}");
        // The web server is always element 0, which
        // listsAreAskedForAgainWhileTheServerIsDownWithBoundedThreads removes.
        servers.add(new StaticWebServer(site, 80));
    }

    @After
    public void tearDown() throws Exception {
        for (AutoCloseable server : servers) server.close();
        FirebaseApp.clearInstancesForTest();
    }

    private void query(int port, String name, int players, int max, boolean password) throws Exception {
        servers.add(new QueryServer(port, name, players, max, password, "Roleplay", "Russian"));
    }

    private MainActivity launch() throws Exception {
        Host.grantAndBind(Host.prepare());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.main_tabs)).getTabAt(1).select();
        // Tab 1 is Servers; waiting for both lists means every page has data before a test reads
        // it.
        Host.await(() -> !activity.getOfficialServers().isEmpty() && !activity.getHostedServers().isEmpty());
        return activity;
    }

    /** The list of a page of the Servers tab: 0 Favorites, 1 Mobile, 2 Hosted. */
    private static RecyclerView page(MainActivity activity, int position) throws Exception {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(position, false);
        RecyclerView list = null;
        // ServersFragment holds the pages as child fragments, each told its place by the
        // page_position argument.
        for (androidx.fragment.app.Fragment servers : activity.getSupportFragmentManager().getFragments()) {
            if (!(servers instanceof ServersFragment)) continue;
            for (androidx.fragment.app.Fragment page : servers.getChildFragmentManager().getFragments()) {
                if (page.requireArguments().getInt("page_position") == position) list = page.requireView().findViewById(R.id.list);
            }
        }
        RecyclerView found = list;
        // Waits until the RecyclerView has a child view for every adapter item, so getChildAt(i)
        // is item i.
        Host.await(() -> found.getChildCount() == found.getAdapter().getItemCount());
        return found;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsFillTheMobileAndHostedPages() throws Exception {
        MainActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // The pager opens on page 1, Mobile, once the Servers tab is selected.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Избранное", pager.getAdapter().getPageTitle(0));
        assertEquals("Мобильные", pager.getAdapter().getPageTitle(1));
        assertEquals("Хостинг", pager.getAdapter().getPageTitle(2));

        RecyclerView mobile = page(activity, 1);
        // Only two of the three entries in hosted.json reach the Mobile page; the third is left
        // out.
        assertEquals(2, mobile.getAdapter().getItemCount());
        View row = mobile.getChildAt(0);
        assertEquals("Mobile One", text(row, R.id.server));
        assertEquals("Address: 127.0.0.1:17771", text(row, R.id.server_address));
        assertEquals("12/100", text(row, R.id.server_player_count));
        // Row 0 has no password and shows the open lock; row 1, Locked, shows the closed one.
        assertEquals(R.drawable.ic_lock_open, shadowOf(((ImageView) row.findViewById(R.id.server_type)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_lock_close, shadowOf(((ImageView) mobile.getChildAt(1).findViewById(R.id.server_type)).getDrawable()).getCreatedFromResId());
        assertEquals(ContextCompat.getColor(activity, R.color.colorTextHigh), ((TextView) row.findViewById(R.id.server)).getCurrentTextColor());

        RecyclerView hosted = page(activity, 2);
        assertEquals("Hosted One", text(hosted.getChildAt(0), R.id.server));
    }

    @Test
    public void aMalformedListIsAskedForAgain() throws Exception {
        // The list uses the key servers instead of query, so the Hosted list stays empty while the
        // Mobile list loads.
        Host.write(new File(site, "internet.json"), "{\"servers\":[]}");
        Host.grantAndBind(Host.prepare());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await(() -> !activity.getOfficialServers().isEmpty());
        assertTrue(activity.getHostedServers().isEmpty());
        // A later request picks up the corrected file, showing the activity keeps asking for a
        // list it could not read.
        Host.write(new File(site, "internet.json"), "{\"query\":[{\"number\":1,\"name\":\"Late\",\"ip\":\"127.0.0.1\","
                + "\"port\":17775,\"online\":0,\"maxplayers\":5,\"password\":false}]}");
        Host.await(() -> !activity.getHostedServers().isEmpty());
        assertEquals("Late", activity.getHostedServers().get(0).getName());
    }

    @Test
    public void listsAreAskedForAgainWhileTheServerIsDownWithBoundedThreads() throws Exception {
        // Removing and closing element 0 makes every list request fail.
        servers.remove(0).close();
        Host.grantAndBind(Host.prepare());
        // Baseline thread count; each round below checks the repeated requests have not added 40
        // or more threads.
        int threads = Thread.activeCount();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 40 rounds of 50 ms looper time and a 50 ms sleep span about two seconds, in which fewer
        // than 10 cant load info lines may be logged.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            assertTrue(Thread.activeCount() - threads < 40);
        }
        assertTrue(activity.getOfficialServers().isEmpty());
        assertTrue(logged("cant load info") < 10);
        // A new server on port 80 with the same site must let both lists fill without restarting
        // the activity.
        servers.add(new StaticWebServer(site, 80));
        Host.await(() -> !activity.getOfficialServers().isEmpty() && !activity.getHostedServers().isEmpty());
    }

    private static int logged(String message) {
        int count = 0;
        // Counts LauncherDev log lines that start with the given text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LauncherDev")) {
            if (item.msg.startsWith(message)) count++;
        }
        return count;
    }

    @Test
    public void offlineServersHoldUpNoOtherQuery() throws Exception {
        // Favourite 17780 never answers; 17771 does and is second in file order, hence index 1
        // below.
        Host.write(favorites, "{\"servers\":[{\"ip\":\"127.0.0.1\",\"port\":17780},{\"ip\":\"127.0.0.1\",\"port\":17771}]}");
        query(17771, "Favourite Live", 7, 70, false);
        query(17776, "Added", 3, 30, false);
        MainActivity first = launch();
        Host.await(() -> "Favourite Live".equals(first.getFavoriteServers().get(1).getName()));
        // The launcher opened again while the first screen's queries still wait for 17780.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.main_tabs)).getTabAt(1).select();
        // A second activity must fill its favourites while the first screen's query to 17780 is
        // still waiting.
        Host.await(() -> "Favourite Live".equals(activity.getFavoriteServers().get(1).getName()));

        // The details of the offline Locked server stop asking once closed.
        Host.click(openDetails(activity, 1).findViewById(R.id.close));
        // Locked on 17772 has no QueryServer here; the count of its logged queries must not grow
        // during the five seconds after the details close.
        int asked = logged("Query Server before connect: 127.0.0.1:17772");
        Thread.sleep(5000);
        assertEquals(asked, logged("Query Server before connect: 127.0.0.1:17772"));

        // The offline 17781 is added before 17776, which must still be filled; the favourites are
        // then 17780, 17771, 17781 and 17776, so Added is at index 3.
        openAddForm(activity);
        add(activity, "127.0.0.1:17781");
        openAddForm(activity);
        add(activity, "127.0.0.1:17776");
        Host.await(() -> "Added".equals(activity.getFavoriteServers().get(3).getName()));
    }

    @Test
    public void favoritesAreLoadedThenFilledFromTheirQueryAnswers() throws Exception {
        // 17771 is also Mobile One in hosted.json, so official entry 0 is marked favourite and
        // entry 1 is not.
        Host.write(favorites, "{\"servers\":[{\"ip\":\"127.0.0.1\",\"port\":17771}]}");
        query(17771, "Favourite Live", 7, 70, true);
        MainActivity activity = launch();
        assertTrue(activity.getOfficialServers().get(0).isFavorite());
        assertFalse(activity.getOfficialServers().get(1).isFavorite());

        RecyclerView list = page(activity, 0);
        // The Favorites row is filled from the query answer, 7 of 70 with a password, not from the
        // list's 12 of 100.
        Host.await(() -> "Favourite Live".equals(text(list.getChildAt(0), R.id.server)));
        assertEquals("7/70", text(list.getChildAt(0), R.id.server_player_count));
        assertTrue(activity.getFavoriteServers().get(0).isPassworded());
    }

    @Test
    public void favoritesAreStillQueriedAfterAPageWasMadeDuringAnAnswer() throws Exception {
        // The favourite that is offline at first keeps the queries going, pass after pass.
        Host.write(favorites, "{\"servers\":[{\"ip\":\"127.0.0.1\",\"port\":17771},{\"ip\":\"127.0.0.1\",\"port\":17780}]}");
        // 17780 gets no QueryServer until after the held page is released below.
        query(17771, "First", 1, 10, false);
        Host.grantAndBind(Host.prepare());
        // The controller is built without setup so the callback below is registered before any
        // fragment is created; the true flag passed with it also reports child fragments such as
        // the pages.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.get();
        // A page made after the queries started is held, created but without its view, until the
        // next answer has been taken in.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager manager, Fragment fragment, Bundle state) {
                // Only page fragments made after the favourites exist are held.
                if (!(fragment instanceof ServerListFragment) || activity.getFavoriteServers().isEmpty()) return;
                ServerEntry first = activity.getFavoriteServers().get(0);
                first.setName("Loading...");
                try {
                    // Blocks the main thread until the query writes First back over Loading...,
                    // for at most 100 × 50 ms = 5 seconds, then 300 ms more.
                    for (int i = 0; i < 100 && !"First".equals(first.getName()); i++) Thread.sleep(50);
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // Turns an interruption into a test failure, since the callback cannot throw
                    // checked exceptions.
                    throw new AssertionError(e);
                }
            }
        }, true);
        // setup creates, starts and resumes the activity, and the pages created during it run the
        // callback above.
        controller.setup();
        ((TabLayout) activity.findViewById(R.id.main_tabs)).getTabAt(1).select();
        Host.await(() -> "First".equals(activity.getFavoriteServers().get(0).getName()));
        // Starting 17780 only now shows the favourite queries keep running after the held page.
        query(17780, "Late", 2, 20, false);
        Host.await(() -> "Late".equals(activity.getFavoriteServers().get(1).getName()));
    }

    /** Opens the add form from the Favorites page and submits an address. */
    private static void add(MainActivity activity, String address) {
        ((EditText) activity.findViewById(R.id.ip_port_tw)).setText(address);
        // Taps the submit button of the add form.
        Host.click(activity.findViewById(R.id.add_server_to_favorites));
    }

    private static void openAddForm(MainActivity activity) throws Exception {
        // Bringing page 0 up makes its add_server button present.
        page(activity, 0);
        Host.click(activity.findViewById(R.id.add_server));
        // The form's address field exists only while the form is open.
        assertNotNull(activity.findViewById(R.id.ip_port_tw));
    }

    @Test
    public void addServerSavesQueriesAndClosesTheForm() throws Exception {
        query(17776, "Added", 3, 30, false);
        query(17779, "Named", 1, 2, false);
        assertFalse(favorites.exists());
        MainActivity activity = launch();
        openAddForm(activity);
        add(activity, "127.0.0.1:17776");
        // A successful add closes the form.
        assertNull(activity.findViewById(R.id.ip_port_tw));
        openAddForm(activity);
        add(activity, "play.example.com:17779");
        // Favourites are saved in the order added, with host names kept as typed.
        JSONArray saved = new JSONObject(Host.read(favorites)).getJSONArray("servers");
        assertEquals(2, saved.length());
        assertEquals(17776, saved.getJSONObject(0).getInt("port"));
        assertEquals("play.example.com", saved.getJSONObject(1).getString("ip"));
        RecyclerView list = page(activity, 0);
        Host.await(() -> list.getChildCount() == 2 && "Added".equals(text(list.getChildAt(0), R.id.server)));

        openAddForm(activity);
        // A duplicate shows the already-added toast and leaves the form open until close is
        // tapped.
        add(activity, "127.0.0.1:17776");
        assertEquals("Этот сервер уже добавлен!", ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.findViewById(R.id.ip_port_tw));
        Host.click(activity.findViewById(R.id.close));
        assertNull(activity.findViewById(R.id.ip_port_tw));
    }

    @Test
    public void addressPatternsAcceptHostsWithOrWithoutPort() throws Exception {
        query(7777, "Default Port", 1, 2, false);
        query(17777, "Local", 1, 2, false);
        query(17778, "Named", 1, 2, false);
        MainActivity activity = launch();
        openAddForm(activity);
        // Each refused address shows the format toast and keeps the form open, so the form is
        // opened only once for them.
        for (String refused : new String[] {"bad host", "1.2.3.4:", "1.2.3.4:port", "-a.com", "a.b", "1.2.3:7777"}) {
            add(activity, refused);
            assertEquals(refused, "Неверный формат! Пример: 127.0.0.1:7777", ShadowToast.getTextOfLatestToast());
        }
        Host.click(activity.findViewById(R.id.close));
        // A bare IP takes port 7777, as the contains check below confirms; a successful add closes
        // the form, so it is reopened for each address.
        for (String accepted : new String[] {"127.0.0.1", "localhost:17777", "play.example.com:17778"}) {
            openAddForm(activity);
            add(activity, accepted);
            assertNull(accepted, activity.findViewById(R.id.ip_port_tw));
        }
        assertTrue(FavoritesManager.contains("127.0.0.1", 7777));
        assertTrue(FavoritesManager.contains("localhost", 17777));
        assertTrue(FavoritesManager.contains("play.example.com", 17778));
        RecyclerView list = page(activity, 0);
        // Rows follow add order, so Named on 17778 is the third row.
        Host.await(() -> list.getChildCount() == 3 && "Named".equals(text(list.getChildAt(2), R.id.server)));
    }

    /** Taps the row of the Mobile page and returns once the details are shown. */
    private static View openDetails(MainActivity activity, int row) throws Exception {
        // Returns main_layout as the root from which the details views are found.
        page(activity, 1).getChildAt(row).performClick();
        Host.await(() -> activity.findViewById(R.id.connect) != null);
        return activity.findViewById(R.id.main_layout);
    }

    @Test
    public void detailsShowTheServerAndCloseBackToTheList() throws Exception {
        // Row 1 of the Mobile page is Locked on 17772, now answered by a passworded QueryServer.
        query(17772, "Locked", 1, 10, true);
        Settings.setNickname("Player_One");
        // Marking settings loaded keeps the nickname set here from being replaced by a read of the
        // file.
        Settings.loaded = true;
        MainActivity activity = launch();
        View details = openDetails(activity, 1);
        assertEquals("Locked", ((TextView) details.findViewById(R.id.server)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) activity.findViewById(R.id.ip)).getText().toString());
        assertEquals("17772", ((TextView) activity.findViewById(R.id.port)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.players)).getText().toString());
        assertEquals("10", ((TextView) activity.findViewById(R.id.players_max)).getText().toString());
        assertEquals("Player_One", ((TextView) activity.findViewById(R.id.player_nickname)).getText().toString());
        // The password field is shown because Locked is passworded.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.server_passwords_layout).getVisibility());

        Host.click(details.findViewById(R.id.close));
        assertNull(activity.findViewById(R.id.connect));
        openDetails(activity, 1);
        // Back also closes the details, but not at once, hence the wait.
        activity.onBackPressed();
        Host.await(() -> activity.findViewById(R.id.connect) == null);
    }

    @Test
    public void connectChecksTheFormSavesItAndStartsAnUpdatedGame() throws Exception {
        query(17772, "Locked", 1, 10, true);
        MainActivity activity = launch();
        openDetails(activity, 1);
        ((EditText) activity.findViewById(R.id.player_nickname)).setText("ab");
        // A two-letter nickname is refused with the nickname toast.
        Host.click(activity.findViewById(R.id.connect));
        assertEquals("Вы должны ввести ник!", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.player_nickname)).setText("Player_Two");
        ((EditText) activity.findViewById(R.id.server_password)).setText("");
        // An empty password is refused for a passworded server.
        Host.click(activity.findViewById(R.id.connect));
        assertEquals("Вы должны ввести пароль от сервера!", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.server_password)).setText("secret");
        // With a valid form, the Unknown update status gives the checking toast, and the form has
        // already been saved.
        Host.click(activity.findViewById(R.id.connect));
        assertEquals(Host.appString(R.string.checking_game_update), ShadowToast.getTextOfLatestToast());
        // settings.json keeps the server under client.server, the password under client, and the
        // nickname under launcher.
        JSONObject saved = new JSONObject(Host.read(new File(Host.launcherDir(), "files/SAMP/settings.json")));
        assertEquals(17772, saved.getJSONObject("client").getJSONObject("server").getInt("port"));
        assertEquals("secret", saved.getJSONObject("client").getString("password"));
        assertEquals("Player_Two", saved.getJSONObject("launcher").getString("nickname"));

        // UpdateRequired gives the not-installed toast; only Updated starts GTASA and finishes the
        // activity.
        InformationFragment.UpdateStatusHolder.setStatus(UpdateActivity.UpdateResult.UpdateRequired);
        Host.click(activity.findViewById(R.id.connect));
        assertEquals(Host.appString(R.string.client_not_installed), ShadowToast.getTextOfLatestToast());
        InformationFragment.UpdateStatusHolder.setStatus(UpdateActivity.UpdateResult.Updated);
        Host.click(activity.findViewById(R.id.connect));
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(GTASA.class.getName(), game.getComponent().getClassName());
        // The extra must carry this exact value.
        assertEquals("fdfef8itfh94t6ywefgiewfwrdi", game.getStringExtra("begi_otsyda"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void favouriteToggleAddsAndRemovesTheServer() throws Exception {
        query(17771, "Mobile One", 12, 100, false);
        MainActivity activity = launch();
        openDetails(activity, 0);
        ImageView star = activity.findViewById(R.id.favorite);
        // The star starts off because favorites.json is empty.
        assertEquals(R.drawable.ic_star_off, shadowOf(star.getDrawable()).getCreatedFromResId());

        // Turning the star on updates three places: favorites.json, the activity's favourites list
        // and the servers set in the myAppPreference preferences, stored as ip:port.
        Host.click(star);
        assertEquals(R.drawable.ic_star_on, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertTrue(Host.read(favorites).contains("17771"));
        assertEquals(1, activity.getFavoriteServers().size());
        assertTrue(activity.getSharedPreferences("myAppPreference", 0).getStringSet("servers", null).contains("127.0.0.1:17771"));

        // Turning it off removes the server from all three; the preferences set stays present but
        // empty.
        Host.click(star);
        assertEquals(R.drawable.ic_star_off, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertFalse(Host.read(favorites).contains("17771"));
        assertTrue(activity.getFavoriteServers().isEmpty());
        assertTrue(activity.getSharedPreferences("myAppPreference", 0).getStringSet("servers", null).isEmpty());
    }
}
