/*
 * Checks the launcher's rule classes without any screen: ServerQuery against a local QueryServer,
 * FavoritesManager's JSON-backed list, Settings' defaults, merging and recovery from a bad file,
 * and how ServerAdapter picks rows for each page. setUp points LauncherUtils.cacheDir at the test
 * launcher directory and clears the static state of FavoritesManager and Settings, including their
 * loaded flags. Clearing those flags matters because both classes keep their data in static
 * fields, so without it a test would see what an earlier test left in memory instead of reading
 * the files it wrote.
 */
package ru.caldebex.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.QueryServer;

@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {
    private File favorites;
    private File settings;

    @Before
    public void setUp() {
        // Both favorites.json and settings.json resolve under this directory's files/SAMP.
        LauncherUtils.cacheDir = Host.launcherDir();
        favorites = new File(Host.launcherDir(), "files/SAMP/favorites.json");
        settings = new File(Host.launcherDir(), "files/SAMP/settings.json");
        FavoritesManager.clearFavorites();
        // loaded is a private static flag, so it is reset through reflection; while false, the
        // next access reads the file again.
        ReflectionHelpers.setStaticField(FavoritesManager.class, "loaded", false);
        Settings.reset();
        Settings.loaded = false;
    }

    @Test
    public void serverQueryReadsInfoPingsAndSeesNoAnswer() throws Exception {
        try (QueryServer server = new QueryServer(17790, "Сервер", 12, 100, true, "Roleplay", "Russian")) {
            ServerQuery query = new ServerQuery("127.0.0.1", 17790);
            assertTrue(query.isOnline());
            // fetchInfo returns the fields in this order: the password flag as "1", players,
            // limit, name, mode, language.
            assertArrayEquals(new String[] {"1", "12", "100", "Сервер", "Roleplay", "Russian"}, query.fetchInfo());
            query.close();
        }
        // Nothing listens on 17791, so the query reports offline.
        ServerQuery silent = new ServerQuery("127.0.0.1", 17791);
        assertFalse(silent.isOnline());
        silent.close();
        // The server above has already been closed, so this query gets no answer either; fetchInfo
        // still returns a full array, with "0" in the limit slot.
        ServerQuery ipv6 = new ServerQuery("::1", 17790);
        assertFalse(ipv6.isOnline());
        assertEquals("0", ipv6.fetchInfo()[2]);
        ipv6.close();
    }

    @Test
    public void favoritesLoadSaveContainsAndRemove() throws Exception {
        // An empty file loads as an empty list.
        Host.write(favorites, "");
        assertTrue(FavoritesManager.getFavorites().isEmpty());
        FavoritesManager.addFavorite("a.example.com", 7777);
        assertTrue(FavoritesManager.contains("a.example.com", 7777));
        // Truncated JSON is discarded on load: the list, including the entry just added, becomes
        // empty and the file is rewritten with an empty servers array.
        Host.write(favorites, "{\"servers\":[{\"ip\":\"h\"");
        FavoritesManager.load();
        assertTrue(FavoritesManager.getFavorites().isEmpty());
        assertEquals(0, new JSONObject(Host.read(favorites)).getJSONArray("servers").length());

        // addFavorite returns true only for a new host and port pair; the same pair again returns
        // false.
        assertTrue(FavoritesManager.addFavorite("a.example.com", 7777));
        assertFalse(FavoritesManager.addFavorite("a.example.com", 7777));
        FavoritesManager.addFavorite("b.example.com", 7778);
        FavoritesManager.save();
        FavoritesManager.clearFavorites();
        FavoritesManager.load();
        assertTrue(FavoritesManager.contains("a.example.com", 7777));
        // contains matches host and port together, so a known host on another port is not a
        // favourite.
        assertFalse(FavoritesManager.contains("a.example.com", 7778));
        FavoritesManager.remove("a.example.com", 7777);
        assertFalse(FavoritesManager.contains("a.example.com", 7777));
        assertTrue(FavoritesManager.contains("b.example.com", 7778));
    }

    @Test
    public void settingsDefaultMergeAndResetABrokenFile() throws Exception {
        // Defaults are 60 FPS and voice on, and reading them does not create the settings file.
        assertEquals(60, Settings.getFpsLimit());
        assertTrue(Settings.isVoice());
        assertFalse(settings.exists());

        // 15 is set only in memory; load merges the file over the current values, so the missing
        // numstrings key keeps 15.
        Settings.setNumStrings(15);
        Host.write(settings, "{\"launcher\":{\"nickname\":\"Merged\",\"fpslimit\":90}}");
        Settings.load();
        assertEquals("Merged", Settings.getNickname());
        assertEquals(90, Settings.getFpsLimit());
        assertEquals(15, Settings.getNumStrings());

        // A value of the wrong type makes load drop the whole file: FPS returns to 60, the
        // nickname to empty, and the file is rewritten with the defaults.
        Host.write(settings, "{\"launcher\":{\"fpslimit\":\"fast\"}}");
        Settings.load();
        assertEquals(60, Settings.getFpsLimit());
        assertEquals("", Settings.getNickname());
        JSONObject rewritten = new JSONObject(Host.read(settings));
        assertEquals(60, rewritten.getJSONObject("launcher").getInt("fpslimit"));
    }

    @Test
    public void adapterShowsEachPagesServers() {
        ArrayList<ServerEntry> servers = new ArrayList<>();
        // Entries 0 to 2 are official and entry 3 hosted; favourites are entries 0 and 3.
        for (int i = 0; i < 4; i++) {
            ServerEntry entry = new ServerEntry();
            entry.setSource(i < 3 ? ServerEntry.ServerSource.OFFICIAL : ServerEntry.ServerSource.HOSTED);
            entry.setFavorite(i == 0 || i == 3);
            servers.add(entry);
        }
        // Page 0 counts favourites of any source (2), page 1 official servers (3), page 2 hosted
        // ones (1), and any other page shows none.
        assertEquals(2, new ServerAdapter(servers, 0).getItemCount());
        assertEquals(3, new ServerAdapter(servers, 1).getItemCount());
        assertEquals(1, new ServerAdapter(servers, 2).getItemCount());
        assertEquals(0, new ServerAdapter(servers, 3).getItemCount());
    }
}
