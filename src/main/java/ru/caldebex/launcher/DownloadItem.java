package ru.caldebex.launcher;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One game data file of a file list: {"files":[{"path","url","size","type"}]}. The path is relative
 * to files/, and type is "all", or "dxt", "pvr" or "etc" for textures of one GPU.
 */
public class DownloadItem {
	private final String path;
	private final String url;
	private final long size;
	private final String type;

	DownloadItem(String path, String url, long size, String type) {
		this.path = path;
		this.url = url;
		this.size = size;
		this.type = type;
	}

	public static ArrayList<DownloadItem> parseList(JSONObject json) throws JSONException {
		ArrayList<DownloadItem> items = new ArrayList<>();
		JSONArray files = json.getJSONArray("files");
		for (int i = 0; i < files.length(); i++) {
			JSONObject file = files.getJSONObject(i);
			items.add(new DownloadItem(file.getString("path"), file.getString("url"), file.getLong("size"), file.getString("type")));
		}
		return items;
	}

	public String getPath() {
		return path;
	}

	public String getUrl() {
		return url;
	}

	/** The file name the download is saved under, the last part of the path. */
	public String getName() {
		return new File(path).getName();
	}

	public long getSize() {
		return size;
	}

	public String getType() {
		return type;
	}
}
