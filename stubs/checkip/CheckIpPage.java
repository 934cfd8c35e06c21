package checkip;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the public check-IP page (http://www.checkip.org) that PingHelper.getExternalIp
 * reads; these machines reach no such server. It is reached as the JVM's HTTP proxy: a request for
 * that page is answered with the address the request came from, in the markup the app reads
 * (#yourip, its h1, its span). Any other request is closed without an HTTP answer, so that no other
 * host is made to look reachable through it.
 */
public final class CheckIpPage implements Runnable {
    static final String HOST = "www.checkip.org";

    private final ServerSocket server;

    private CheckIpPage(ServerSocket server) {
        this.server = server;
    }

    /** Listens on a free loopback port, which it returns. */
    public static int start() throws IOException {
        CheckIpPage page = new CheckIpPage(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
        Thread thread = new Thread(page, "check-ip page");
        thread.setDaemon(true);
        thread.start();
        return page.server.getLocalPort();
    }

    @Override
    public void run() {
        while (true) {
            try {
                final Socket socket = server.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        answer(socket);
                    }
                }).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void answer(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                // headers are read and not needed: a proxy request names its target in the request line
            }
            // A proxied request line reads "GET http://www.checkip.org/ HTTP/1.1".
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2 || !parts[1].startsWith("http://")) {
                return;
            }
            URI target = URI.create(parts[1]);
            String path = target.getPath();
            if (!HOST.equalsIgnoreCase(target.getHost()) || !(path.isEmpty() || path.equals("/"))) {
                return;
            }
            String body = "<html><head><title>Check IP</title></head><body><div id=\"yourip\">"
                    + "<h1>Your IP Address: <span>" + s.getInetAddress().getHostAddress()
                    + "</span></h1></div></body></html>";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Length: "
                    + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (IOException | IllegalArgumentException e) {
            // a broken request gets no answer
        }
    }
}
