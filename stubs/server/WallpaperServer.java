// Stand-in for the wallpaper server and the image hosts, which can't be reached here: one small
// JDK-only program. stubs/hosts points every host name the app uses at 127.0.0.1; this answers
// plain http on port 80 and https on port 443 (both need root), with a key made at start by
// keytool. The lists come from catalogue.tsv beside it; likes and downloads are kept in memory.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WallpaperServer {
    static final String[] TLS_HOSTS = {"api.example", "thumbs.example", "cdn.example",
            "wallpaper-storage.example", "images.wallpaper-cdn.example", "i.imgur.com", "live.staticflickr.com"};
    static final String PASSWORD = "changeit";

    static class Row {
        String id, cat, host, link, thumb, dim;
        boolean editorsChoice;
    }

    final List<Row> rows = new ArrayList<>();
    final Map<String, Integer> likes = new ConcurrentHashMap<>();
    final Map<String, Integer> downloads = new ConcurrentHashMap<>();
    final Random random = new Random();

    WallpaperServer(File catalogue) throws IOException {
        for (String line : Files.readAllLines(catalogue.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            Row row = new Row();
            row.id = f[0]; row.cat = f[1]; row.host = f[2]; row.link = f[3]; row.thumb = f[4]; row.dim = f[5];
            row.editorsChoice = f[6].equals("y");
            rows.add(row);
        }
    }

    /** Starts both servers; tlsDir receives the key store and the trust store the app trusts. */
    public static void start(File catalogue, File tlsDir) throws Exception {
        System.setProperty("java.awt.headless", "true");
        WallpaperServer server = new WallpaperServer(catalogue);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tlsContext(tlsDir)));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", server::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "wallpaper-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/server/catalogue.tsv"),
                new File(args.length > 1 ? args[1] : "target/stub-tls"));
        System.out.println("Wallpaper server stand-in on 127.0.0.1:80 and :443");
        Thread.currentThread().join();
    }

    static SSLContext tlsContext(File dir) throws Exception {
        dir.mkdirs();
        File keys = new File(dir, "server.p12"), cert = new File(dir, "server.cer"), trust = new File(dir, "trust.p12");
        keys.delete(); trust.delete();
        StringBuilder san = new StringBuilder("SAN=dns:localhost");
        for (String host : TLS_HOSTS) san.append(",dns:").append(host);
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        run(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=wallpaper-stand-in", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        run(keytool, "-exportcert", "-alias", "server", "-keystore", keys.getPath(), "-storepass", PASSWORD,
                "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "server", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", trust.getPath(), "-storepass", PASSWORD);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static void run(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException(String.join(" ", command) + ": " + output);
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.endsWith(".jpg")) {
                image(exchange, name.substring(0, name.length() - 4));
            } else if (path.startsWith("/10K_Moon_Wall/")) {
                api(exchange, name);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    void api(HttpExchange exchange, String name) throws IOException {
        List<Row> list;
        switch (name) {
            case "10k_moon_read_new.php":
                list = newestFirst();
                break;
            case "10k_moon_read_popular.php":
                list = newestFirst();
                list.sort(Comparator.comparingInt((Row r) -> score(r)).reversed());
                break;
            case "10k_moon_read_editors_choice.php":
                list = newestFirst();
                list.removeIf(r -> !r.editorsChoice);
                break;
            case "10k_moon_read_random.php":
                list = new ArrayList<>(rows);
                Collections.shuffle(list, random);
                list = list.subList(0, 8);
                break;
            case "10k_moon_read_my_favourites.php":
                list = new ArrayList<>();
                String ids = query(exchange.getRequestURI().getRawQuery(), "fav_ids");
                for (String id : ids == null ? new String[0] : ids.split(",")) {
                    Row row = byId(id.trim());
                    if (row != null) list.add(row);
                }
                break;
            case "10k_moon_like_increment.php":
            case "10k_moon_download_increment.php":
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Row row = byId(query(body, "id"));
                if (!exchange.getRequestMethod().equals("POST") || row == null) {
                    send(exchange, 400, "text/plain", "unknown id".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                (name.startsWith("10k_moon_like") ? likes : downloads).merge(row.id, 1, Integer::sum);
                send(exchange, 200, "text/plain", "1".getBytes(StandardCharsets.UTF_8));
                return;
            default:
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
        }
        StringBuilder json = new StringBuilder("[");
        for (Row r : list) {
            if (json.length() > 1) json.append(',');
            json.append("{\"id\":").append(quote(r.id)).append(",\"cat\":").append(quote(r.cat))
                    .append(",\"host\":").append(quote(r.host)).append(",\"link\":").append(quote(r.link))
                    .append(",\"thumb\":").append(quote(r.thumb)).append(",\"dim\":").append(quote(r.dim)).append('}');
        }
        send(exchange, 200, "application/json", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A plain-colour JPEG for the wallpaper the file name names: its thumbnail (DO
     * "<cat>_Thumb_<thumb>" with "_" for the spaces in cat, IG and FL the thumb key) at thumbnail
     * size, or its full image (DO the link's file name, IG and FL the link key) at the row's dim.
     * Flickr's "_o_d" ending is dropped.
     */
    void image(HttpExchange exchange, String name) throws IOException {
        if (name.endsWith("_o_d")) name = name.substring(0, name.length() - 4);
        for (Row r : rows) {
            String full = r.host.equals("DO") ? r.link.substring(r.link.lastIndexOf('/') + 1).replace(".jpg", "") : r.link;
            boolean thumb = r.host.equals("DO") ? name.equals(r.cat.replace(' ', '_') + "_Thumb_" + r.thumb)
                    : name.equals(r.thumb);
            if (thumb || name.equals(full)) {
                String[] size = thumb ? new String[]{"120", "213"} : r.dim.split("x");
                BufferedImage img = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics2D g = img.createGraphics();
                // In place of the photo an image host would send, each wallpaper gets one flat
                // colour whose hue is its id over 12, with only the fraction counting. So id 3 and
                // id 15 both give hue 0.25 and look alike, and a thumbnail always shares the
                // colour of its full image.
                g.setColor(Color.getHSBColor(Integer.parseInt(r.id) / 12f, 0.6f, 0.8f));
                g.fillRect(0, 0, img.getWidth(), img.getHeight());
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "jpg", out);
                send(exchange, 200, "image/jpeg", out.toByteArray());
                return;
            }
        }
        send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
    }

    List<Row> newestFirst() {
        List<Row> list = new ArrayList<>(rows);
        list.sort(Comparator.comparingInt((Row r) -> Integer.parseInt(r.id)).reversed());
        return list;
    }

    int score(Row r) {
        return likes.getOrDefault(r.id, 0) + downloads.getOrDefault(r.id, 0);
    }

    Row byId(String id) {
        for (Row r : rows) if (r.id.equals(id)) return r;
        return null;
    }

    static String query(String query, String key) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(key)) return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
        }
        return null;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("/", "\\/") + "\"";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
