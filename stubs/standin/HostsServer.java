/*
 * Stand-in for the app's outside hosts on this machine: www.kalender-info.example and
 * data.kalender.example (the app's data server, /dta/...), api.openweathermap.org (weather) and
 * play.google.com (store page). It is not those services. The code keeps its https URLs; the JVM's
 * proxy settings (https.proxyHost, https.proxyPort) send them here and a trust store holding this
 * server's certificate (scripts/standin-keystore.sh) lets TLS through. The server answers CONNECT,
 * ends TLS with the key store's key and serves from its data folder:
 *   <dataDir>/<host>/dta/...   the data server's files, e.g. data.kalender.example/dta/latest_datafoto.dat
 *   <dataDir>/weather.properties   lat,lon=temperature in degrees Celsius, e.g. 21.42,39.83=31.5;
 *                                  a request takes the nearest place within half a degree
 *   <dataDir>/store.properties     package id=latest version, e.g. com.alrevan.tanggalan=2.0
 * The folder is read on every request, so a run or a test may fill it while the server is up.
 * Run: java -cp target/classes standin.HostsServer <dataDir> <port> <keystore> <password>
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class HostsServer {
    private final File dataDir;
    private final SSLSocketFactory tls;
    private final ServerSocket server;

    private HostsServer(File dataDir, int port, String keystore, String password) throws Exception {
        this.dataDir = dataDir;
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** start() on the JVM's https.proxyPort, with its trust store as the key store, as the tests run it. */
    public static HostsServer start(File dataDir) throws Exception {
        return start(dataDir, Integer.getInteger("https.proxyPort"), System.getProperty("javax.net.ssl.trustStore"),
                System.getProperty("javax.net.ssl.trustStorePassword"));
    }

    /** Listens on 127.0.0.1:port (0 for any free port) until stop(). */
    public static HostsServer start(File dataDir, int port, String keystore, String password) throws Exception {
        final HostsServer hosts = new HostsServer(dataDir, port, keystore, password);
        Thread accept = new Thread("standin-accept") {
            public void run() {
                while (!hosts.server.isClosed()) {
                    try {
                        final Socket s = hosts.server.accept();
                        Thread t = new Thread("standin-connection") {
                            public void run() { hosts.serve(s); }
                        };
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
        return hosts;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        HostsServer hosts = start(new File(args[0]), Integer.parseInt(args[1]), args[2], args[3]);
        System.out.println("standin listening on 127.0.0.1:" + hosts.getPort());
        Thread.currentThread().join();
    }

    private void serve(Socket plain) {
        try (Socket s = plain) {
            InputStream in = s.getInputStream();
            String[] connect = readLine(in).split(" ");
            readHeaders(in);
            if (connect.length < 2 || !connect[0].equals("CONNECT")) {
                send(s.getOutputStream(), 405, "text/plain", "only CONNECT\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String host = connect[1].replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            s.getOutputStream().flush();
            try (Socket secure = tls.createSocket(s, null, true)) {
                InputStream sin = secure.getInputStream();
                String[] request = readLine(sin).split(" ");
                Map<String, String> headers = readHeaders(sin);
                answer(secure.getOutputStream(), host, request[1], headers);
            }
        } catch (Exception e) {
            System.out.println("standin: " + e);
        }
    }

    private void answer(OutputStream out, String host, String target, Map<String, String> headers) throws IOException {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> params = new HashMap<String, String>();
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int e = pair.indexOf('=');
                if (e > 0) params.put(URLDecoder.decode(pair.substring(0, e), "UTF-8"),
                        URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
            }
        }
        if ((host.equals("www.kalender-info.example") || host.equals("data.kalender.example")) && path.startsWith("/dta/")) {
            File file = new File(new File(dataDir, host), path);
            if (file.isFile()) {
                String name = path.toLowerCase(Locale.ROOT);
                String type = name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                        : name.endsWith(".png") ? "image/png" : "text/plain; charset=utf-8";
                send(out, 200, type, Files.readAllBytes(file.toPath()));
            } else {
                send(out, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } else if (host.equals("api.openweathermap.org") && path.equals("/data/2.5/weather")) {
            // Only the x-api-key header counts as the key here. The real OpenWeatherMap API also
            // takes the key as the appid query parameter, which this server ignores, so a request
            // that carries only appid gets 401.
            weather(out, params, headers.get("x-api-key"));
        } else if (host.equals("play.google.com") && path.equals("/store/apps/details")) {
            String id = params.get("id");
            String version = id == null ? null : load("store.properties").getProperty(id);
            if (version == null) {
                send(out, 404, "text/html; charset=utf-8",
                        "<html><body>We're sorry, the requested URL was not found.</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                String html = "<html><head><title>" + id + "</title></head><body>"
                        + "<div class=\"details\"><span>Current Version</span>"
                        + "<div itemprop=\"softwareVersion\"> " + version + " </div></div></body></html>";
                send(out, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        } else {
            send(out, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Current weather at lat, lon: temperature in units=metric (Celsius), imperial (Fahrenheit) or by default Kelvin. */
    private void weather(OutputStream out, Map<String, String> params, String key) throws IOException {
        String json;
        int status;
        String city = null;
        String celsius = null;
        double nearest = 0.5;
        try {
            double lat = Double.parseDouble(params.get("lat")), lon = Double.parseDouble(params.get("lon"));
            for (Map.Entry<Object, Object> e : load("weather.properties").entrySet()) {
                String[] place = ((String) e.getKey()).split(",");
                double d = Math.hypot(Double.parseDouble(place[0]) - lat, Double.parseDouble(place[1]) - lon);
                if (d <= nearest) {
                    nearest = d;
                    city = (String) e.getKey();
                    celsius = ((String) e.getValue()).trim();
                }
            }
        } catch (RuntimeException e) {
            // coordinates missing or not numbers: no place
        }
        if (key == null || key.trim().isEmpty()) {
            status = 401;
            json = "{\"cod\":401,\"message\":\"Invalid API key.\"}";
        } else if (celsius == null) {
            // Unlike the real API, which answers for any valid coordinates, this gives 404 city
            // not found whenever no stored place lies within half a degree, or lat or lon is
            // missing or not a number.
            status = 404;
            json = "{\"cod\":\"404\",\"message\":\"city not found\"}";
        } else {
            double t = Double.parseDouble(celsius);
            String units = params.get("units");
            if ("metric".equals(units)) {
                // Celsius as stored
            } else if ("imperial".equals(units)) {
                t = t * 9 / 5 + 32;
            } else {
                t = t + 273.15;
            }
            status = 200;
            // The body holds only main.temp, name and cod with an empty weather list, whereas the
            // real API's answer also carries coordinates, conditions, wind and more.
            json = String.format(Locale.ROOT, "{\"weather\":[],\"main\":{\"temp\":%.2f},\"name\":\"%s\",\"cod\":200}", t, city);
        }
        send(out, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private Properties load(String name) throws IOException {
        Properties p = new Properties();
        File file = new File(dataDir, name);
        if (file.isFile()) {
            try (InputStreamReader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                p.load(r);
            }
        }
        return p;
    }

    private static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
        String reason = status == 200 ? "OK" : status == 401 ? "Unauthorized" : status == 404 ? "Not Found" : "Method Not Allowed";
        String head = "HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** Reads one CRLF-ended line byte by byte, so nothing past it (the TLS handshake) is consumed. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') line.write(b);
        }
        return line.toString("ISO-8859-1");
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<String, String>();
        String line;
        while (!(line = readLine(in)).isEmpty()) {
            int c = line.indexOf(':');
            if (c > 0) headers.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
        }
        return headers;
    }
}
