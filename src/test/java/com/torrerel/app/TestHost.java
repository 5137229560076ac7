/*
 * Prepares the host for a test by pausing Robolectric's Choreographer and resetting
 * current_version to 20 in the settings file. It then launches SiteServer.java as a child process
 * at most once per JVM, using the test.siteserver system property as the flag. setCurrentVersion
 * rewrites the whole file, and the server rereads it on each request, so a test can change the
 * version while the server runs.
 */
package com.torrerel.app;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowChoreographer;

/**
 * The host's part in each test: frames come from the clock, as a display's vsync does, so the
 * app's endless loading animations let the looper idle; and the site server stand-in from
 * stubs/server runs once for the whole test run, on the port that the app's strings name, with its
 * settings copied to target/ so a test can change them.
 */
final class TestHost {
    static final int PORT = 8765;
    static final File SETTINGS = new File("target/test-server.properties");

    private TestHost() {}

    static synchronized void start() throws Exception {
        ShadowChoreographer.setPaused(true);
        // This runs before the early return, so every call undoes a version that an earlier test
        // set.
        setCurrentVersion(20);
        if (System.getProperty("test.siteserver") != null) {
            return;
        }
        if (answers()) {
            throw new IllegalStateException("port " + PORT + " is taken: stop the site server that runs there");
        }
        // The server runs as a single-file source under the same JDK as the tests, and its output
        // goes to target/test-server.log.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/SiteServer.java", SETTINGS.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/test-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls every 100 ms for up to 300 tries, which is about 30 seconds.
        for (int i = 0; i < 300 && !answers(); i++) {
            Thread.sleep(100);
        }
        System.setProperty("test.siteserver", "started");
    }

    static void setCurrentVersion(int version) throws IOException {
        String sites = new File("stubs/server/sites.csv").getAbsolutePath();
        // The sites path is made absolute because SiteServer resolves it with resolveSibling, and
        // an absolute path resolves to itself.
        Files.write(SETTINGS.toPath(), ("port=" + PORT + "\ncurrent_version=" + version + "\nsites=" + sites + "\n")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static boolean answers() {
        try (Socket socket = new Socket("localhost", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
