package ru.caldebex.launcher;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoritesManager {
	private static ArrayList<FavoriteServer> favorites = new ArrayList<>();
	private static boolean loaded = false;

	/**
	 * Adds new favorite server
	 *
	 * @param host IP address or hostname of server
	 * @param port Port of server
	 * @return If server already in favorites - return false, else - true.
	 */
	public static boolean addFavorite(String host, int port) {
		if (!loaded) {
			load();
		}

		if (contains(host, port)) {
			return false;
		}

		favorites.add(new FavoriteServer(host, port));
		return true;
	}

	static void clearFavorites() {
		favorites.clear();
	}

	/**
	 * Checks if server in favorites
	 *
	 * @param host IP address or hostname of server
	 * @param port Port of server
	 */
	public static boolean contains(String host, int port) {
		if (!loaded) {
			load();
		}

		for (FavoriteServer server : favorites) {
			if (server.host.equals(host) && server.port == port) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Loads favorite servers from file
	 */
	public static void load() {
		File file = new File(LauncherUtils.cacheDir, "files/SAMP/favorites.json");

		if (!file.exists()) {
			clearFavorites();
			loaded = true;
			return;
		}

		try {
			String data = LauncherUtils.readStream(new FileInputStream(file));

			if (data.isEmpty()) {
				clearFavorites();
				loaded = true;
				return;
			}

			JSONObject json = new JSONObject(data);
			clearFavorites();
			JSONArray list = json.getJSONArray("servers");

			for (int i = 0; i < list.length(); i++) {
				JSONObject server = list.getJSONObject(i);
				String host = "";
				int port = 7777;

				if (!server.isNull("ip")) {
					host = server.getString("ip");
				}

				if (!server.isNull("port")) {
					port = server.getInt("port");
				}

				favorites.add(new FavoriteServer(host, port));

				new DebugLog().debug("List: " + favorites.size());
			}
		} catch (Exception ex) {
			ex.printStackTrace();

			clearFavorites();
			save();
		}

		loaded = true;
	}

	/**
	 * Removes selected server from favorites
	 *
	 * @param host IP address or hostname of server
	 * @param port Port of server
	 * @return Always false.
	 */
	public static boolean remove(String host, int port) {
		if (!loaded) {
			load();
		}

		for (FavoriteServer server : new ArrayList<>(favorites)) {
			if (server.host.equals(host) && server.port == port) {
				favorites.remove(server);
			}
		}

		return false;
	}

	/**
	 * Saves favorites to file.
	 * This task also creating folders and files if not exists.
	 */
	public static void save() {
		try {
			File file = new File(LauncherUtils.cacheDir, "files/SAMP/favorites.json");

			if (file.exists()) {
				file.delete();
			}

			JSONObject json = new JSONObject();
			json.put("servers", new JSONArray());

			JSONArray list = json.getJSONArray("servers");

			for (int i = 0; i < favorites.size(); i++) {
				FavoriteServer server = favorites.get(i);
				list.put(i, new JSONObject());

				JSONObject serverObj = list.getJSONObject(i);
				serverObj.put("ip", server.host);
				serverObj.put("port", server.port);
			}

			new File(LauncherUtils.cacheDir, "files/SAMP").mkdirs();
			file.createNewFile();

			Writer writer = new BufferedWriter(new FileWriter(file));
			writer.write(json.toString());
			writer.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns a list <b>COPY</b> with favorite servers.
	 *
	 * @return Favorites servers list (copy of original list).
	 */
	public static ArrayList<FavoriteServer> getFavorites() {
		if (!loaded) {
			load();
		}

		return new ArrayList<>(favorites);
	}

}
