/*
 * Stand-in for a game server's query port (a game's server, not rebuilt): a UDP server on
 * 127.0.0.1 that answers the ping ('p') and info ('i') queries with the values it is given.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Answers UDP queries on a loopback port from a daemon thread, echoing 'p' queries and answering
 * 'i' queries with the info block built once; closing the socket ends the thread.
 */
public final class QueryServer implements AutoCloseable {
    private static final int HEADER = 10;
    private final DatagramSocket socket;

    public QueryServer(int port, String name, int players, int maxPlayers, boolean password, String mode, String language)
            throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        final byte[] info = info(name, players, maxPlayers, password, mode, language);
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[512];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    socket.receive(request);
                    int length = request.getLength();
                    if (length <= HEADER || buffer[0] != 'S' || buffer[1] != 'A' || buffer[2] != 'M' || buffer[3] != 'P') continue;
                    byte[] answer;
                    if (buffer[HEADER] == 'p') {
                        answer = java.util.Arrays.copyOf(buffer, length);
                    } else if (buffer[HEADER] == 'i') {
                        answer = new byte[HEADER + 1 + info.length];
                        System.arraycopy(buffer, 0, answer, 0, HEADER + 1);
                        System.arraycopy(info, 0, answer, HEADER + 1, info.length);
                    } else {
                        // Other query types go unanswered, unlike a real server, which also
                        // answers rules and player-list queries.
                        continue;
                    }
                    socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                } catch (IOException closed) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Password flag, players and max players (little-endian shorts), then name, mode and language, each after its length. */
    private static byte[] info(String name, int players, int maxPlayers, boolean password, String mode, String language) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(password ? 1 : 0);
        ByteBuffer counts = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        counts.putShort((short) players).putShort((short) maxPlayers);
        out.write(counts.array(), 0, 4);
        writeString(out, name.getBytes(Charset.forName("windows-1251")));
        writeString(out, mode.getBytes(StandardCharsets.UTF_8));
        writeString(out, language.getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static void writeString(ByteArrayOutputStream out, byte[] text) {
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(text.length).array(), 0, 4);
        out.write(text, 0, text.length);
    }

    @Override
    public void close() {
        socket.close();
    }
}
