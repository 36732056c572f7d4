/*
 * Talks to a game server over UDP: it resolves the host, sends small query packets and parses the
 * replies. The constructor resolves the address and opens a socket with a 2-second receive
 * timeout; if either step fails, the query is marked invalid. Every request comes from
 * buildPacket: a 4-byte prefix, the server's IPv4 address, its port in little-endian order, then
 * an opcode. isOnline checks that a random ping key is echoed back, measurePing times one round
 * trip, and fetchInfo parses the info reply. Callers must call close to release the socket.
 */
package ru.caldebex.launcher;

import android.os.Build;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.StringTokenizer;

public final class ServerQuery {

	private DatagramSocket socket = null;
	private InetAddress address = null;
	private String host = "";
	private String ip = "";
	private int port = 0;
	private Random random = new Random();
	/**
	 * Cleared when name resolution or socket creation fails; only isOnline checks it.
	 */
	private boolean valid = true;

	public ServerQuery(String host, int port) {
		try {
			this.host = host;
			this.address = InetAddress.getByName(host);
			ip = this.address.getHostAddress();
		} catch (UnknownHostException e) {
			this.valid = false;
		}

		try {
			this.socket = new DatagramSocket();
			// Each receive blocks for at most 2000 ms; the IOException raised on timeout is caught
			// in the receive helpers.
			this.socket.setSoTimeout(2000);
		} catch ( SocketException e ) {
			this.valid = false;
		}

		this.port = port;
	}

	/**
	 * Returns null on any failure, for example an address that does not split into four dotted
	 * parts; send ignores a null packet.
	 */
	private DatagramPacket buildPacket(String opcode) {
		DatagramPacket packet = null;

		try {
			String data = "SAMP" + "zalupa" + opcode;
			byte[] byteData = new byte[0];

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				byteData = data.getBytes(StandardCharsets.US_ASCII);
			}

			// Bytes 4-9 are overwritten with the server's IPv4 address and little-endian port
			StringTokenizer st = new StringTokenizer(ip, ".");
			byteData[4] = (byte) Integer.parseInt(st.nextToken());
			byteData[5] = (byte) Integer.parseInt(st.nextToken());
			byteData[6] = (byte) Integer.parseInt(st.nextToken());
			byteData[7] = (byte) Integer.parseInt(st.nextToken());
			// Example: port 7777 is 0x1E61, so byte 8 becomes 0x61 and byte 9 becomes 0x1E; the
			// opcode follows from byte 10.
			byteData[8] = (byte) (this.port & 0xFF);
			byteData[9] = (byte) (this.port >> 8 & 0xFF);

			packet = new DatagramPacket(byteData, byteData.length,
					this.address, this.port);
		} catch (Exception e) {
		}

		return packet;
	}

	/**
	 * Decodes the whole 1024-byte buffer with the default charset, trailing zero bytes included,
	 * and returns null if nothing arrives before the timeout.
	 */
	private String receiveText() {
		if (this.socket == null) {
			return "";
		}

		String result = null;
		byte[] data = new byte[1024];

		try {
			DatagramPacket packet = new DatagramPacket(data, data.length);
			this.socket.receive(packet);

			result = new String(packet.getData());
		} catch (IOException e) {
		}

		return result;
	}

	private byte[] receiveBytes() {
		if (this.socket == null) {
			return new byte[3072];
		}

		byte[] data = new byte[3072];
		DatagramPacket packet = null;

		try {
			packet = new DatagramPacket(data, data.length);
			this.socket.receive(packet);
		} catch (IOException e) {
		}

		// On a timeout the buffer is returned still zero-filled.
		return packet.getData();
	}

	private void send(DatagramPacket packet) {
		try {
			if (this.socket != null && packet != null) {
				this.socket.send(packet);
			}
		} catch (IOException e) {
		}
	}

	public void close() {
		if (this.socket != null) {
			this.socket.close();
		}
	}

	public boolean isOnline () {
		if(valid && this.socket != null) {
			// nextInt(8999) yields 0 to 8998, so the key ranges from 1000 to 9998.
			int pingKey = this.random.nextInt(8999) + 1000;

			send(this.buildPacket("p" + pingKey));

			String packetPing = receiveText();

			try {
				// The echoed text starts after the 10-byte header; trim strips the trailing zero
				// bytes. A null reply after a timeout throws here and is caught, returning false.
				if(!packetPing.substring(10).trim().equals("p" + pingKey))
					return false;
			} catch(Exception ex) {
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Reading starts at offset 11, past the 10-byte header and the one-byte opcode.
	 */
	public String[] fetchInfo() {
		send(buildPacket("i"));

		byte[] packetInfo = receiveBytes();

		ByteBuffer bbInfo = ByteBuffer.wrap(packetInfo);
		bbInfo.order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) bbInfo).position(11);

		byte passworded = bbInfo.get();
		short players = bbInfo.getShort();
		short maxPlayers = bbInfo.getShort();
		// Each string is prefixed with a 4-byte little-endian length.
		int hostLength = readLength(bbInfo);

		byte[] hostBuffer = new byte[hostLength];
		for(int i = 0; i < hostLength; i++)
			hostBuffer[i] = bbInfo.get();

		String host = null;
		try {
			// The host name is decoded as windows-1251, while gamemode and language use the
			// platform default charset.
			host = new String(hostBuffer, "windows-1251");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		int gamemodeLength = readLength(bbInfo);

		byte[] gamemodeBuffer = new byte[gamemodeLength];
		for(int i = 0; i < gamemodeLength; i++)
			gamemodeBuffer[i] = bbInfo.get();

		String gamemode = new String(gamemodeBuffer);

		int languageLength = readLength(bbInfo);

		byte[] languageBuffer = new byte[languageLength];
		for(int i = 0; i < languageLength; i++)
			languageBuffer[i] = bbInfo.get();

		String language = new String(languageBuffer);

		// Order: password flag, players, max players, host name, gamemode, language, each as text.
		String[] info = new String[6];
		info[0] = "" + passworded;
		info[1] = "" + players;
		info[2] = "" + maxPlayers;
		info[3] = host;
		info[4] = gamemode;
		info[5] = language;

		return info;
	}

	private static int readLength(ByteBuffer buffer) {
		int length = buffer.getInt();
		// A length that is negative or runs past the received bytes is rejected before any array
		// is allocated.
		if (length < 0 || length > buffer.remaining()) {
			throw new BufferUnderflowException();
		}
		return length;
	}

	/**
	 * Returns elapsed milliseconds including up to the 2-second timeout when no reply comes; the
	 * reply's content is not checked.
	 */
	public long measurePing() {
		int pingKey = this.random.nextInt(8999) + 1000;

		DatagramPacket packetPingRequest =  this.buildPacket("p" + pingKey);

		long timeBefore = System.currentTimeMillis();

		send(packetPingRequest);

		receiveBytes();

		return System.currentTimeMillis() - timeBefore;
	}
}
