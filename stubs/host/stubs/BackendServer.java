/* Stand-in for the app's backend: serves the sample data in stubs/backend/ over HTTP and HTTPS on
   localhost and records the push registrations posted to it. */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * GET http://localhost:PORT/path and https://localhost:HTTPS_PORT/path answer the file
 * stubs/backend/path. POST /push/push_register_android.php keeps its form parameters (see
 * getPushRegistrations) and answers "OK". The HTTPS key pair is the one the build writes to
 * KEYSTORE (the file the tests' javax.net.ssl.trustStore names, so they trust it).
 */
public class BackendServer {

    public static final int PORT = 18765;
    public static final int HTTPS_PORT = PORT + 1;
    public static final String KEYSTORE = System.getProperty("javax.net.ssl.trustStore", "target/backend-stand-in.p12");
    public static final String KEYSTORE_PASSWORD = "stand-in";
    public static final String PUSH_REGISTER_PATH = "/push/push_register_android.php";

    private static final Map<String, String> CONTENT_TYPES = new HashMap<String, String>();
    static {
        CONTENT_TYPES.put("xml", "text/xml; charset=utf-8");
        CONTENT_TYPES.put("css", "text/css; charset=utf-8");
        CONTENT_TYPES.put("html", "text/html; charset=utf-8");
        CONTENT_TYPES.put("png", "image/png");
        CONTENT_TYPES.put("pdf", "application/pdf");
    }

    private final Path root;
    private final List<Map<String, String>> pushRegistrations =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private HttpServer server;
    private HttpsServer httpsServer;
    private ExecutorService executor;

    /**
     * Serves stubs/backend (relative to the working directory, the project's folder) on PORT, and
     * over HTTPS on the port after it (HTTPS_PORT).
     */
    public BackendServer() {
        this.root = Paths.get("stubs/backend").toAbsolutePath().normalize();
    }

    public void start() throws IOException {
        SSLContext sslContext = sslContext();
        // One thread per exchange, so the app's parallel downloads are served side by side.
        executor = Executors.newCachedThreadPool();
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        serve(server);
        httpsServer = HttpsServer.create(new InetSocketAddress("localhost", HTTPS_PORT), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        serve(httpsServer);
    }

    private void serve(HttpServer server) {
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange);
            }
        });
        server.createContext(PUSH_REGISTER_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                registerPush(exchange);
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    private static SSLContext sslContext() throws IOException {
        char[] password = KEYSTORE_PASSWORD.toCharArray();
        try (InputStream in = Files.newInputStream(Paths.get(KEYSTORE))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot use the key pair in " + KEYSTORE, e);
        }
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            httpsServer.stop(0);
            httpsServer = null;
            executor.shutdown();
        }
    }

    /** The form parameters of each push registration received, in order of arrival. */
    public List<Map<String, String>> getPushRegistrations() {
        synchronized (pushRegistrations) {
            return new ArrayList<Map<String, String>>(pushRegistrations);
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            answer(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        String type = CONTENT_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        answer(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
    }

    private void registerPush(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.length() > 0) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        pushRegistrations.add(params);
        answer(exchange, 200, "text/plain; charset=utf-8", "OK".getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }
}
