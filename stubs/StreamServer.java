package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the station's stream server, which can't be reached here: an HTTP server on
 * 127.0.0.1 that answers GET /stream with silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz,
 * mono) until the client hangs up. Run alone as: java stubs/StreamServer.java PORT (0: any free).
 */
public class StreamServer extends Thread implements Closeable {
    private static final byte[] FRAME = new byte[417];
    private final ServerSocket socket;

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC0;
    }

    public StreamServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        setDaemon(true);
    }

    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket client = socket.accept();
                new Thread(() -> serve(client)).start();
            }
        } catch (IOException closed) {
            // The server socket was closed.
        }
    }

    private static void serve(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            for (String header = request; header != null && !header.isEmpty(); ) {
                header = in.readLine();
            }
            OutputStream out = client.getOutputStream();
            if (request == null || !request.startsWith("GET /stream ")) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            while (true) {
                out.write(FRAME);
            }
        } catch (IOException hungUp) {
            // The client hung up.
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    public static void main(String[] args) throws IOException {
        StreamServer server = new StreamServer(Integer.parseInt(args[0]));
        System.out.println("Serving " + server.url());
        server.run();
    }
}
