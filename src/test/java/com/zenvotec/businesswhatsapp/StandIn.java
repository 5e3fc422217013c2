/*
 * Compiles the server source in stubs/server with the JDK compiler at test time, loads it through
 * its own class loader and starts it on port 0, so the system picks a free port. The data file is
 * first copied to a temporary directory, so tests can rewrite it without touching the checked-in
 * copy. Each StandIn replaces the JVM-wide default ProxySelector, and close() restores the one
 * seen at construction. For that reason a test closes one StandIn before making the next.
 */
package com.zenvotec.businesswhatsapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.net.ProxySelector;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.tools.ToolProvider;

/**
 * The server stand-in (stubs/server) for a test: compiled and started on a free port with a copy of
 * its data file. The app's HTTP is routed to it through the JVM's proxy setting, so the addresses
 * the app builds (AppConstants.baseUrl, R.string.hpod) reach it whatever port it got.
 */
final class StandIn {

    /**
     * Path of the per-test copy. Tests read it to see what the server stored and write it to
     * change what the server answers.
     */
    final Path data;
    private final HttpServer server;
    /**
     * Captured when the field is initialised, before the constructor body replaces the default, so
     * close() can put it back.
     */
    private final ProxySelector previous = ProxySelector.getDefault();

    StandIn() throws Exception {
        Path dir = Files.createTempDirectory("standin");
        data = Files.copy(Paths.get("stubs/server/data.txt"), dir.resolve("data.txt"));
        // Writes the compiled class into the same temporary directory that the class loader below
        // reads from.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), "stubs/server/StandInServer.java");
        Class<?> serverClass = new URLClassLoader(new URL[] {dir.toUri().toURL()}, ClassLoader.getSystemClassLoader())
                .loadClass("StandInServer");
        // Invokes the static start(int, Path) by reflection with port 0 and the copied data file;
        // it returns the running HttpServer.
        server = (HttpServer) serverClass.getMethod("start", int.class, Path.class).invoke(null, 0, data);
        // ProxySelector.of sends every URL through the server's address as an HTTP proxy. The host
        // and port inside the app's URLs therefore do not matter.
        ProxySelector.setDefault(ProxySelector.of(server.getAddress()));
    }

    /** Stops the server; the app's HTTP still goes to its (now closed) port. */
    void stopServer() {
        // A delay of 0 stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    void close() {
        stopServer();
        ProxySelector.setDefault(previous);
    }

    /** Runs the main looper until the condition holds (Volley answers on real threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 25 ms so network threads can deliver, then runs 50 ms of looper time
        // so their callbacks and any delayed posts execute. The limit of 200 rounds is about 5 s
        // of real time and 10 s of looper time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out waiting for the stand-in's answer", condition.getAsBoolean());
    }
}
