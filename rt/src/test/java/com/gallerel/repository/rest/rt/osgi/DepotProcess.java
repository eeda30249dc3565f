package com.gallerel.repository.rest.rt.osgi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

/**
 * The server as the README starts it: {@link DepotMain} in a JVM of its
 * own, with a configuration file of its data folder, on a free port;
 * and a small HTTP client for it.
 */
class DepotProcess {

    static final String ADMIN = "admin:admin";

    final File dataDir;
    final String base;
    private final Process process;
    private final File log;

    /** @param more more configuration keys and values (key, value, ...), such as maven.settings */
    DepotProcess(File dataDir, boolean insecure, String... more) throws Exception {
        this.dataDir = dataDir;
        int port;
        // Lets the system pick a free port, then closes the socket so the server can bind that
        // port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File config = config(dataDir, port, insecure, more);
        // Under Surefire, the test class path is in surefire.test.class.path; otherwise
        // java.class.path is used.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        log = new File(dataDir, "server.log");
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                     "-cp", cp, DepotMain.class.getName(), config.getPath())
                .directory(dataDir).redirectErrorStream(true).redirectOutput(log).start();
        base = "http://localhost:" + port + "/repository/atom";
        // Polls every 250 ms for up to 120 s. Any HTTP answer, even 401, means the server is up;
        // only an IOException retries. A process that has died fails at once.
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(250)) {
            try {
                request("GET", "", null, null).getResponseCode();
                return;
            } catch (IOException e) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("server did not start:\n" + log(), e);
                }
            }
        }
    }

    /**
     * Writes the configuration file of a server whose data all lives in the folder.
     *
     * @param more more configuration keys and values (key, value, ...)
     * @return the file
     */
    static File config(File dataDir, int port, boolean insecure, String... more) throws IOException {
        Properties p = new Properties();
        p.setProperty("http.port", Integer.toString(port));
        p.setProperty("atom.insecure", Boolean.toString(insecure));
        // The database, media and both indexes all live under dataDir. A second process on the
        // same folder therefore sees the same data.
        p.setProperty("database.url", "jdbc:derby:" + new File(dataDir, "db").getPath());
        p.setProperty("media.store.dir", new File(dataDir, "media").getPath());
        p.setProperty("search.index.dir", new File(dataDir, "index").getPath());
        p.setProperty("spider.index.dir", new File(dataDir, "spider").getPath());
        // These keys come after the defaults and so override them.
        for (int i = 0; i < more.length; i += 2) {
            p.setProperty(more[i], more[i + 1]);
        }
        File config = new File(dataDir, "depot.properties");
        try (OutputStream out = new FileOutputStream(config)) {
            p.store(out, null);
        }
        return config;
    }

    String log() throws IOException {
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    void stop() throws Exception {
        process.destroy();
        process.waitFor();
    }

    /**
     * @param path below the service document, such as "/artifacttypes"
     * @param login "user:password", or null for none
     * @param body an Atom document to send, or null
     */
    HttpURLConnection request(String method, String path, String login, String body) throws IOException {
        // An absolute URL, such as a Location header, is used as it is; any other path is appended
        // to base.
        HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : base + path).openConnection();
        c.setRequestMethod(method);
        if (login != null) {
            c.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/atom+xml");
            // Taking the output stream connects, so every header must be set before this line.
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    /** Sends a request as the Admin, checks its status and returns its body. */
    String call(String method, String path, String body, int status) throws IOException {
        HttpURLConnection c = request(method, path, ADMIN, body);
        int code = c.getResponseCode();
        // From 400 up, the body is in the error stream. That stream can be null, which is read as
        // "".
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        String text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
        if (code != status) {
            String log = log();
            // Only the last 4000 characters of the server log are included.
            throw new AssertionError(method + " " + path + ": expected " + status + " but was " + code + "\n" + text
                                     + "\nserver log:\n" + log.substring(Math.max(0, log.length() - 4000)));
        }
        return text;
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads until end of stream, then closes the stream.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** An Atom entry carrying a resource with the given attributes (name, value, ...). */
    static String entry(String... attributes) {
        // The resource sits inside the entry's alternate link, in the resource namespace. Names
        // and values are inserted without XML escaping.
        StringBuilder sb = new StringBuilder("<entry xmlns=\"http://www.w3.org/2005/Atom\"><title>t</title>"
                + "<link rel=\"alternate\" type=\"application/atom+xml; type=entry\">"
                + "<resource xmlns=\"http://schemas.gallerel.com/repository/2008/02/resource\">");
        for (int i = 0; i < attributes.length; i += 2) {
            sb.append("<attribute name=\"").append(attributes[i]).append("\">")
              .append(attributes[i + 1]).append("</attribute>");
        }
        return sb.append("</resource></link></entry>").toString();
    }
}
