package com.gallerel.repository.stubs;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The HttpService stand-in serving a registered servlet.
 */
public class JettyHttpServiceTest {

    /** A servlet registered on the running server answers at its alias and below, with its init parameters. */
    @Test
    public void servesRegisteredServletBelowItsAlias() throws Exception {
        JettyHttpService http = new JettyHttpService(0);
        http.start();
        try {
            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("greeting", "hello");
            http.registerServlet("/a/b", new HttpServlet() {
                @Override
                protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                    resp.getWriter().print(getInitParameter("greeting") + " " + req.getRequestURI());
                }
            }, params, null);
            assertEquals("hello /a/b/c", get(http.getPort(), "/a/b/c"));
            assertEquals("hello /a/b", get(http.getPort(), "/a/b"));
            HttpURLConnection other = (HttpURLConnection) new URL("http://localhost:" + http.getPort() + "/x").openConnection();
            assertEquals(404, other.getResponseCode());
        } finally {
            http.stop();
        }
    }

    private static String get(int port, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        java.util.Scanner s = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
        return s.next();
    }
}
