/*
 * Keeps launcher and client options in static fields, persisted as JSON in
 * files/SAMP/settings.json under LauncherUtils.cacheDir. load reads the nested client and launcher
 * objects into the fields, reset restores built-in defaults, and save writes every field back,
 * replacing the file. The getters call load on first use through the loaded flag, while setters
 * change memory only, so callers must call save to persist a change. A value set before any getter
 * has run can be undone, because that first getter calls load and overwrites the field from the
 * file or from the defaults.
 */
package ru.caldebex.launcher;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.Writer;

import org.json.JSONObject;

public class Settings {
    static boolean autoAim;
    static boolean timestamp;
    static boolean displayFps;
    static boolean voice = true;
    static boolean fastConnect;
    static boolean modifyMode;
    /**
     * Set at the end of a load that read the file or recovered from an error; the getters call
     * load while it is false.
     */
    static boolean loaded;

    static String host = "127.0.0.1";
    static int port = 7777;
    static String password = "";
    static String nickname = "";
    static int fpsLimit = 60;
    static int numStrings = 10;

    /**
     * Keys missing from the JSON leave the current field values untouched, so a file holding only
     * {"launcher":{"nickname":"a"}} changes nickname alone.
     */
    public static void load() {
        File file = new File(LauncherUtils.cacheDir, "files/SAMP/settings.json");

        // A missing or empty file resets to defaults and returns before loaded is set, so each
        // later getter call runs load again and resets again.
        if (!file.exists()) {
            reset();
            return;
        }

        try {
            String data = LauncherUtils.readStream(new FileInputStream(file));
            if (data.isEmpty()) {
                reset();
                return;
            }

            // The expected shape is
            // {"client":{"server":{"ip":...,"port":...},"password":...},"launcher":{"nickname":...,"autoaim":...,...}},
            // matching what save writes.
            JSONObject dataObject = new JSONObject(data);

            if (dataObject.has("client")) {
                if (dataObject.getJSONObject("client").has("server")) {
                    if (dataObject.getJSONObject("client").getJSONObject("server").has("ip"))
                        host = dataObject.getJSONObject("client").getJSONObject("server").getString("ip");
                    // getInt accepts a number or a numeric string; any other value throws and
                    // drops into the catch below.
                    if (dataObject.getJSONObject("client").getJSONObject("server").has("port"))
                        port = dataObject.getJSONObject("client").getJSONObject("server").getInt("port");
                }

                if (dataObject.getJSONObject("client").has("password"))
                    password = dataObject.getJSONObject("client").getString("password");
            }

            if (dataObject.has("launcher")) {
                if (dataObject.getJSONObject("launcher").has("nickname"))
                    nickname = dataObject.getJSONObject("launcher").getString("nickname");
                if (dataObject.getJSONObject("launcher").has("autoaim"))
                    autoAim = dataObject.getJSONObject("launcher").getBoolean("autoaim");
                if (dataObject.getJSONObject("launcher").has("timestamp"))
                    timestamp = dataObject.getJSONObject("launcher").getBoolean("timestamp");
                if (dataObject.getJSONObject("launcher").has("displayfps"))
                    displayFps = dataObject.getJSONObject("launcher").getBoolean("displayfps");
                if (dataObject.getJSONObject("launcher").has("fpslimit"))
                    fpsLimit = dataObject.getJSONObject("launcher").getInt("fpslimit");
                if (dataObject.getJSONObject("launcher").has("numstrings"))
                    numStrings = dataObject.getJSONObject("launcher").getInt("numstrings");
                if (dataObject.getJSONObject("launcher").has("voice"))
                    voice = dataObject.getJSONObject("launcher").getBoolean("voice");
                if (dataObject.getJSONObject("launcher").has("fastconnect"))
                    fastConnect = dataObject.getJSONObject("launcher").getBoolean("fastconnect");
                if (dataObject.getJSONObject("launcher").has("modifymode"))
                    modifyMode = dataObject.getJSONObject("launcher").getBoolean("modifymode");
            }
        } catch (Exception e) {
            // Any read or parse failure throws away values already read by resetting every field,
            // and then save rewrites the file with those defaults.
            e.printStackTrace();

            reset();
            save();
        }

        // Reached after a successful read or after the error path; the early returns above skip
        // it.
        loaded = true;
    }

    /**
     * Writes all twelve fields on each call, so the file holds the full set of keys. Errors are
     * only printed, and the caller gets no signal that saving failed.
     */
    public static void save() {
        try {
            File file = new File(LauncherUtils.cacheDir, "files/SAMP/settings.json");
            if (file.exists()) {
                file.delete();
            }

            JSONObject dataObject = new JSONObject();

            dataObject.put("client", new JSONObject());
            dataObject.getJSONObject("client").put("server", new JSONObject());
            dataObject.getJSONObject("client").getJSONObject("server").put("ip", host);
            dataObject.getJSONObject("client").getJSONObject("server").put("port", port);
            dataObject.getJSONObject("client").put("password", password);
            dataObject.put("launcher", new JSONObject());
            dataObject.getJSONObject("launcher").put("nickname", nickname);
            dataObject.getJSONObject("launcher").put("autoaim", autoAim);
            dataObject.getJSONObject("launcher").put("timestamp", timestamp);
            dataObject.getJSONObject("launcher").put("displayfps", displayFps);
            dataObject.getJSONObject("launcher").put("fpslimit", fpsLimit);
            dataObject.getJSONObject("launcher").put("numstrings", numStrings);
            dataObject.getJSONObject("launcher").put("voice", voice);
            dataObject.getJSONObject("launcher").put("fastconnect", fastConnect);
            dataObject.getJSONObject("launcher").put("modifymode", modifyMode);

            // mkdirs creates files/SAMP and any missing parents, and does nothing when they
            // already exist, so createNewFile has a directory to write into.
            new File(LauncherUtils.cacheDir, "files/SAMP").mkdirs();
            file.createNewFile();

            Writer writer = new BufferedWriter(new FileWriter(file));
            writer.write(dataObject.toString());
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the same defaults as the field initializers; loaded is left as it is.
     */
    static void reset() {
        host = "127.0.0.1";
        port = 7777;
        password = "";
        nickname = "";
        autoAim = false;
        timestamp = false;
        displayFps = false;
        fpsLimit = 60;
        numStrings = 10;
        voice = true;
        fastConnect = false;
        modifyMode = false;
    }

    /**
     * Each getter follows the same pattern: the first call triggers load, and later calls return
     * the cached field.
     */
    public static boolean isAutoAim() {
        if (!loaded)
            Settings.load();

        return autoAim;
    }

    public static boolean isDisplayFps() {
        if (!loaded)
            Settings.load();

        return displayFps;
    }

    public static boolean isFastConnect() {
        if (!loaded)
            Settings.load();

        return fastConnect;
    }

    public static int getFpsLimit() {
        if (!loaded)
            Settings.load();

        return fpsLimit;
    }

    public static boolean isModifyMode() {
        if (!loaded)
            Settings.load();

        return modifyMode;
    }

    public static String getNickname() {
        if (!loaded)
            Settings.load();

        return nickname;
    }

    public static int getNumStrings() {
        if (!loaded)
            Settings.load();

        return numStrings;
    }

    public static String getPassword() {
        if (!loaded)
            Settings.load();

        return password;
    }

    public static boolean isTimestamp() {
        if (!loaded)
            Settings.load();

        return timestamp;
    }

    public static boolean isVoice() {
        if (!loaded)
            Settings.load();

        return voice;
    }

    /**
     * Setters only change the in-memory value and do not touch loaded; call save afterwards to
     * keep the change.
     */
    public static void setAutoAim(boolean autoAim) {
        Settings.autoAim = autoAim;
    }

    public static void setDisplayFps(boolean displayFps) {
        Settings.displayFps = displayFps;
    }

    public static void setFastConnect(boolean fastConnect) {
        Settings.fastConnect = fastConnect;
    }

    public static void setFpsLimit(int fpsLimit) {
        Settings.fpsLimit = fpsLimit;
    }

    public static void setHost(String host) {
        Settings.host = host;
    }

    public static void setModifyMode(boolean modifyMode) {
        Settings.modifyMode = modifyMode;
    }

    public static void setNickname(String nickname) {
        Settings.nickname = nickname;
    }

    public static void setNumStrings(int numStrings) {
        Settings.numStrings = numStrings;
    }

    public static void setPassword(String password) {
        Settings.password = password;
    }

    public static void setPort(int port) {
        Settings.port = port;
    }

    public static void setTimestamp(boolean timestamp) {
        Settings.timestamp = timestamp;
    }

    public static void setVoice(boolean voice) {
        Settings.voice = voice;
    }
}
