/*
 * Stand-in for the update server https://app-updates.example, which can't be had here. It serves
 * on 127.0.0.1:443, from the folder it is given, the files that the app asks for as they are:
 * /download/latest.json (the query is ignored) and /download/cunjin-X.Y.Z.apk; anything else, or
 * a file that the folder lacks, is 404. Its key is the PKCS12 store that the javax.net.ssl.trustStore
 * setting names, so the tests trust it; stubs/hosts points app-updates.example at this machine.
 */

package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    private final HttpsServer server;

    private UpdateServer(HttpsServer server) {
        this.server = server;
    }

    public static UpdateServer start(File folder) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
            if (!path.matches("/download/(latest\\.json|cunjin-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk)") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
        return new UpdateServer(server);
    }

    public void stop() {
        server.stop(0);
    }
}
