/*
 * Holds the update-server base URL in one static field, set in the static initializer. A single
 * shared ServerSelector exposes it: callers read it, replace it, or toggle it between the primary
 * and secondary addresses when a check fails.
 */
package ru.caldebex.launcher;

import android.util.Log;

public final class ServerSettings {

    private static String serverUrl;

    public static final ServerSelector serverSelector;

    public static final class ServerSelector {

        public final String getServerUrl() {
            return ServerSettings.serverUrl;
        }

        public final String getPrimaryServer() {
            return "http://updates.example/";
        }

        public final String getSecondaryServer() {
            return "http://updates.example/";
        }

        public final void setServerUrl(String url) {
            ServerSettings.serverUrl = url;
        }

        public final void switchServer() {
            Log.e("LauncherDev", "switchCurrentServer -> old server: " + getServerUrl());
            // If the current URL equals the secondary one, it becomes the primary; any other URL
            // becomes the secondary.
            setServerUrl(getServerUrl().equals(getSecondaryServer()) ? getPrimaryServer() : getSecondaryServer());
            Log.e("LauncherDev", "switchCurrentServer -> new server: " + getServerUrl());
        }
    }

    static
    {
        serverUrl = "http://updates.example/";
        serverSelector = new ServerSelector();
    }
}
