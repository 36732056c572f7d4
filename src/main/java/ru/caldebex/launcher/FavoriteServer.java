/*
 * Host and port pair; the constructor overwrites both field defaults.
 */
package ru.caldebex.launcher;

public class FavoriteServer {
	public String host = "127.0.0.1";
	public int port = 7777;

	public FavoriteServer(String host, int port) {
		this.host = host;
		this.port = port;
	}
}
