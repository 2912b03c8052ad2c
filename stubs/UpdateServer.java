// Stand-in for the update server updates.example, which can't be had here: serves the files of a
// folder over HTTPS on 127.0.0.1:443, with the certificate for updates.example kept in
// stubs/updates.example.p12 (stubs/truststore.p12 trusts it). No answers of its own: a path that
// is not a file of the folder gets 404. Run from the project folder (port 443 needs root):
//     java stubs/UpdateServer.java <folder>
// The app then finds https://updates.example/apps/kompas//version.json at <folder>/apps/kompas/.

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Loads the PKCS12 keys with one fixed password into a TLS context, then answers every request by
 * resolving the path's non-empty segments under the root, refusing anything that normalizes
 * outside it, and sending the whole file as JSON or octet-stream by its extension.
 */
public class UpdateServer {
    private static final char[] PASSWORD = "kompas-stub".toCharArray();

    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs", "updates.example.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        // The first provider's TLS: in a JVM where Conscrypt comes first, the JDK's own breaks.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // Empty segments are merged, as web servers do with the app's "kompas//version.json".
            Path file = root;
            for (String part : exchange.getRequestURI().getPath().split("/")) {
                if (!part.isEmpty()) file = file.resolve(part);
            }
            file = file.normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file);
            boolean json = file.getFileName().toString().endsWith(".json");
            exchange.getResponseHeaders().set("Content-Type", json ? "application/json" : "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Serving " + root + " as https://updates.example/");
    }
}
