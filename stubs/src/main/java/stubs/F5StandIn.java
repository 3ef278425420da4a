package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the F5 device's REST API: an HTTPS server on loopback, with a self-signed key
 * made at start by the JDK's keytool in KEY_STORE. A request without the right Basic
 * credentials gets 401 with a Basic challenge; otherwise it is answered with
 * DATA_DIR/request-path.json, or 404.
 *
 * Usage: java stubs.F5StandIn PORT USER PASSWORD DATA_DIR
 */
public class F5StandIn implements HttpHandler {

    private final String expectedAuthorization;
    private final File dataDir;

    private F5StandIn(String user, String password, File dataDir) {
        this.expectedAuthorization = "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
        System.out.println("F5 stand-in listening on https://localhost:" + server.getAddress().getPort());
    }

    /**
     * The key store of every F5 stand-in in this JVM, made by the first start with a certificate
     * for localhost. A client trusts the stand-in with it as trust store (password "stand-in").
     */
    public static final File KEY_STORE = new File("target", "f5-stand-in.p12");
    private static boolean keyMade;

    /** Starts the server; port 0 takes a free one, which server.getAddress() then tells. */
    public static synchronized HttpsServer start(int port, String user, String password, File dataDir) throws Exception {
        char[] storePassword = "stand-in".toCharArray();
        if (!keyMade) {
            KEY_STORE.getParentFile().mkdirs();
            KEY_STORE.delete();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "f5", "-keyalg", "RSA",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "30",
                    "-storetype", "PKCS12", "-keystore", KEY_STORE.getPath(), "-storepass", "stand-in",
                    "-keypass", "stand-in").inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IOException("keytool could not make the key");
            }
            keyMade = true;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(KEY_STORE);
        try {
            keyStore.load(in, storePassword);
        } finally {
            in.close();
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, storePassword);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new F5StandIn(user, password, dataDir));
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        File file = new File(dataDir, exchange.getRequestURI().getPath() + ".json");
        if (!expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"F5 stand-in\"");
            exchange.sendResponseHeaders(401, -1);
        } else if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
