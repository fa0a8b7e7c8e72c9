/*
 * A JUnit rule that runs a local HTTP server over a directory for a test class and ends it
 * afterwards. start first checks whether the port already answers, launches the server process if
 * it does not, then polls until the port answers. stop ends only the process held in the shared
 * static field.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Serves stubs/www, the stand-in of the app's remote host, on http://localhost:8931/ through
 * python3 -m http.server. Use it as {@code @ClassRule public static LocalHost host = new LocalHost();}
 * or call start() and stop(). Starting is idempotent; only a server started here is stopped.
 */
public class LocalHost extends ExternalResource {
    public static final int PORT = 8931;
    public static final String URL = "http://localhost:" + PORT + "/";
    private static Process server;

    @Override
    protected void before() throws Throwable {
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    public static synchronized void start() throws IOException, InterruptedException {
        // Any listener on the port counts as serving. A server already running is reused and
        // server stays null, so stop has nothing to end.
        if (isServing()) {
            return;
        }
        server = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(PORT), "-d",
                new File("stubs/www").getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls at most 100 times with 100 ms between polls, about ten seconds in all. If the port
        // never answers, it returns without an error.
        for (int i = 0; i < 100 && !isServing(); i++) {
            Thread.sleep(100);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.destroy();
            server = null;
        }
    }

    private static boolean isServing() {
        // A successful connection is the only sign of readiness, and the socket is closed at once.
        try (Socket socket = new Socket("localhost", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
