/*
 * Holds one game server's address, query results and flags in mutable fields, and carries them
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must handle
 * the fields in the same order. Booleans travel as 0 or 1 and the two enums as their ordinals, so
 * both sides must change together and the enum constants must keep their order. getKey joins host
 * and port into one string, and getState exposes the status ordinal.
 */
package ru.caldebex.launcher;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One game server of a list: where it is, what its query answered, and whether it is a favorite.
 */
public class ServerEntry implements Parcelable {
	/**
	 * OFFLINE must stay first: getState returns the ordinal, and parcels carry it.
	 */
	public enum ServerStatus { OFFLINE, ONLINE }

	public enum ServerSource { OFFICIAL, HOSTED }

	private int type;
	private int id;
	private int ping;
	/**
	 * A new entry starts with an empty name, host and mode, OFFLINE status and the OFFICIAL
	 * source.
	 */
	private String name = "";
	private String host = "";
	private int port;
	private int players;
	private int maxPlayers;
	private boolean passworded;
	private String mode = "";
	private ServerStatus status = ServerStatus.OFFLINE;
	private int version;
	private boolean favorite;
	private ServerSource source = ServerSource.OFFICIAL;

	public ServerEntry() {
	}

	protected ServerEntry(Parcel in) {
		type = in.readInt();
		id = in.readInt();
		ping = in.readInt();
		name = in.readString();
		host = in.readString();
		port = in.readInt();
		players = in.readInt();
		maxPlayers = in.readInt();
		passworded = in.readInt() != 0;
		mode = in.readString();
		// values()[n] throws ArrayIndexOutOfBoundsException when n is not an ordinal of the enum.
		status = ServerStatus.values()[in.readInt()];
		version = in.readInt();
		favorite = in.readInt() != 0;
		source = ServerSource.values()[in.readInt()];
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(type);
		out.writeInt(id);
		out.writeInt(ping);
		out.writeString(name);
		out.writeString(host);
		out.writeInt(port);
		out.writeInt(players);
		out.writeInt(maxPlayers);
		out.writeInt(passworded ? 1 : 0);
		out.writeString(mode);
		out.writeInt(status.ordinal());
		out.writeInt(version);
		out.writeInt(favorite ? 1 : 0);
		out.writeInt(source.ordinal());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android looks up this CREATOR field to rebuild entries from a Parcel.
	 */
	public static final Creator<ServerEntry> CREATOR = new Creator<ServerEntry>() {
		@Override
		public ServerEntry createFromParcel(Parcel in) {
			return new ServerEntry(in);
		}

		@Override
		public ServerEntry[] newArray(int size) {
			return new ServerEntry[size];
		}
	};

	/** The key a favorite is saved under: host and port. */
	public String getKey() {
		// Host "srv" with port 7777 gives "srv:7777"; two entries with the same host and port
		// share a key whatever their names.
		return host + ":" + port;
	}

	/** The status as a number: 0 for a server that is not online. */
	public int getState() {
		// With OFFLINE at 0 and ONLINE at 1, only ONLINE gives a non-zero value.
		return status.ordinal();
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setPing(int ping) {
		this.ping = ping;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPlayers() {
		return players;
	}

	public void setPlayers(int players) {
		this.players = players;
	}

	public int getMaxPlayers() {
		return maxPlayers;
	}

	public void setMaxPlayers(int maxPlayers) {
		this.maxPlayers = maxPlayers;
	}

	public boolean isPassworded() {
		return passworded;
	}

	public void setPassworded(boolean passworded) {
		this.passworded = passworded;
	}

	public String getMode() {
		return mode;
	}

	public void setStatus(ServerStatus status) {
		this.status = status;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public ServerSource getSource() {
		return source;
	}

	public void setSource(ServerSource source) {
		this.source = source;
	}
}
