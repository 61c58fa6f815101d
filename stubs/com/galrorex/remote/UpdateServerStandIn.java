/*
 * Stand-in for the update server at https://app.example/downloads/android/, which cannot be had
 * here. It serves the files of one folder over HTTPS on the default port and answers 404 for a file
 * that the folder lacks. Settings, not code, point the app at it: the build maps app.example to
 * this machine through jdk.net.hosts.file, makes its key store (update.keystore, update.password)
 * and a trust store that trusts it.
 */
package com.galrorex.remote;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServerStandIn implements AutoCloseable {
    private static final String FOLDER = "/downloads/android/";
    private final HttpsServer server;

    public UpdateServerStandIn(Path files) throws Exception {
        char[] password = System.getProperty("update.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("update.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(FOLDER, exchange -> {
            Path file = files.resolve(exchange.getRequestURI().getPath().substring(FOLDER.length())).normalize();
            if (!file.startsWith(files) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
