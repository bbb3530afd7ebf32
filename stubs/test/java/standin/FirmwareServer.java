/*
 * Stand-in for the recorder maker's firmware server, a server that can't be had here: HTTPS on
 * 127.0.0.1:443 under the host name IntroActivity posts to (fw.example; src/test/netns/hosts
 * points it at this machine), with the self-signed certificate in stubs/firmware-server.p12 that
 * the test JVM trusts. It answers from a folder of firmware files it is given, named as the app
 * names them (<model>_fw_v<version>, ub500_boot_v<version>): the POST of user, password and model
 * gets the newest firmware and boot for that model as JSON, an unknown model a non-empty errCode;
 * each file is served at /files/<model>/<kind>/<version> with its Content-Length. Compiled with
 * the tests. See README.md.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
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
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FirmwareServer implements Closeable {
    public static final String HOST = "fw.example";
    static final String BOOT_PREFIX = "ub500_boot_v";

    private final File folder;
    private HttpsServer server;

    public FirmwareServer(File folder) {
        this.folder = folder;
    }

    /** Listens on 127.0.0.1:443 with the key in the trust store the test JVM was given. */
    public FirmwareServer start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1/fwupdate", this::update);
        server.createContext("/files/", this::file);
        server.start();
        return this;
    }

    @Override
    public void close() {
        if (server != null) server.stop(0);
    }

    /** The newest version among the files whose name starts with prefix, or null. */
    String newest(String prefix) {
        String best = null;
        String[] names = folder.list();
        if (names == null) return null;
        for (String name : names) {
            if (!name.startsWith(prefix)) continue;
            String version = name.substring(prefix.length());
            if (!version.matches("[0-9]+(\\.[0-9]+)*")) continue;
            if (best == null || compare(version, best) > 0) best = version;
        }
        return best;
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private void update(HttpExchange exchange) throws IOException {
        try (HttpExchange x = exchange) {
            Map<String, String> form = new HashMap<>();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String model = form.getOrDefault("model", "");
            String fw = model.matches("[a-z0-9]+") ? newest(model + "_fw_v") : null;
            String boot = newest(BOOT_PREFIX);
            String json;
            if (!"POST".equals(x.getRequestMethod()) || form.get("user") == null || form.get("password") == null) {
                json = "{\"errCode\":\"E400\"}";
            } else if (fw == null || boot == null) {
                json = "{\"errCode\":\"E404\"}";
            } else {
                String base = "https://" + HOST + "/files/" + model;
                json = "{\"errCode\":\"\",\"version\":\"" + fw + "\",\"fw\":\"" + base + "/fw/" + fw
                        + "\",\"boot\":\"" + base + "/boot/" + boot + "\"}";
            }
            byte[] out = json.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(200, out.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(out);
            }
        }
    }

    /** /files/<model>/fw/<version> and /files/<model>/boot/<version>. */
    private void file(HttpExchange exchange) throws IOException {
        try (HttpExchange x = exchange) {
            String[] p = x.getRequestURI().getPath().split("/");
            File file = null;
            if (p.length == 5 && p[2].matches("[a-z0-9]+") && p[4].matches("[0-9]+(\\.[0-9]+)*")) {
                if (p[3].equals("fw")) file = new File(folder, p[2] + "_fw_v" + p[4]);
                else if (p[3].equals("boot")) file = new File(folder, BOOT_PREFIX + p[4]);
            }
            if (file == null || !file.isFile()) {
                x.sendResponseHeaders(404, -1);
                return;
            }
            x.getResponseHeaders().set("Content-Type", "application/octet-stream");
            x.sendResponseHeaders(200, file.length());
            try (OutputStream o = x.getResponseBody()) {
                Files.copy(file.toPath(), o);
            }
        }
    }
}
