/*
 * Stand-in for the TD call server that runs on a PC beside the tables. The real server can't be
 * had here; this one does what TDCall's NetComm and NetworkListener3 talk to:
 *  - every second it announces itself with one UDP datagram "<ip>;<host name>" to port 20001 of
 *    the address in -Dannounce (default 127.0.0.1); <ip> is -Dip (default 127.0.0.1), the
 *    address it serves on;
 *  - it serves TCP port 9000, several connections at once, each kept open as long as the client
 *    keeps it: "tdtest" is answered with the list line "TDCALLS:;<name>:<seconds waited>;..." of
 *    the open calls, in the order they opened; "-TDCALL:<name>" closes that call and is answered
 *    with "OK";
 *  - the open calls are the names on its command line, opened at start, and one more for each
 *    line typed on its standard input (the stand-in for a table's call button).
 *
 * Run: java [-Dip=ADDRESS] [-Dannounce=ADDRESS] stubs/TDServer.java [call name ...]
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class TDServer {

    static final int ANNOUNCE_PORT = 20001;
    static final int CALL_PORT = 9000;

    /** Open calls: name to the time it opened (ms), in the order they opened. */
    static final Map<String, Long> calls = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        String ip = System.getProperty("ip", "127.0.0.1");
        String announce = System.getProperty("announce", "127.0.0.1");
        for (String name : args) {
            open(name);
        }

        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(ip, CALL_PORT));
        System.out.println("TDServer serving " + ip + ":" + CALL_PORT + ", announcing to " + announce + ":" + ANNOUNCE_PORT);

        Thread announcer = new Thread(() -> announce(ip, announce));
        announcer.setDaemon(true);
        announcer.start();

        Thread buttons = new Thread(TDServer::readCallButtons);
        buttons.setDaemon(true);
        buttons.start();

        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    static void announce(String ip, String announce) {
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = (ip + ";" + InetAddress.getLocalHost().getHostName()).getBytes(StandardCharsets.ISO_8859_1);
            DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(announce), ANNOUNCE_PORT);
            while (true) {
                socket.send(packet);
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("TDServer: announcing stopped: " + e);
        }
    }

    static void readCallButtons() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    open(line.trim());
                }
            }
        } catch (IOException e) {
            System.out.println("TDServer: standard input closed: " + e);
        }
    }

    static synchronized void open(String name) {
        if (calls.putIfAbsent(name, System.currentTimeMillis()) == null) {
            System.out.println("TDServer: call opened: " + name);
        }
    }

    static synchronized void close(String name) {
        if (calls.remove(name) != null) {
            System.out.println("TDServer: call closed: " + name);
        }
    }

    static synchronized String list() {
        StringBuilder line = new StringBuilder("TDCALLS:;");
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> call : calls.entrySet()) {
            line.append(call.getKey()).append(':').append((now - call.getValue()) / 1000).append(';');
        }
        return line.toString();
    }

    /** The client sends each request with no line end, so each read is taken as one request. */
    static void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                String request = new String(buffer, 0, n, StandardCharsets.ISO_8859_1);
                String reply;
                if (request.startsWith("-TDCALL:")) {
                    close(request.substring("-TDCALL:".length()));
                    reply = "OK";
                } else if (request.startsWith("tdtest")) {
                    reply = list();
                } else {
                    reply = "unknown request";
                }
                out.write((reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        } catch (IOException e) {
            // The client went away; its connection ends here.
        }
    }
}
