package com.renrolio.apps.Photux;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import com.renrolio.proxy.ProxyManager;

/**
 * Runs the stand-ins of stubs/: the update server in its own JVM, and the LayoutEditor built
 * into a jar, as the README does it.
 */
public class StandIns {

    public final Process server;
    public final int port;
    public final File log;

    /** Starts stubs/UpdateServer.java on a free port, serving folder. */
    public StandIns(File folder) throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        log = new File(folder.getParentFile(), "server.log");
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").toString(),
                "stubs/UpdateServer.java", "" + port, folder.toString())
                .redirectErrorStream(true).redirectOutput(log).start();
        for (int i = 0; i < 300 && !log().contains("serving"); i++) {
            Thread.sleep(100);
        }
    }

    public String proxy() {
        return "http://127.0.0.1:" + port;
    }

    /** Points the JVM's HTTP requests at the proxy uri, as the starter does; returns the old selector. */
    public static ProxySelector useProxy(String uri) throws Exception {
        ProxySelector old = ProxySelector.getDefault();
        ProxyManager manager = new ProxyManager(null);
        manager.addProxy(new URI(uri));
        ProxySelector.setDefault(manager);
        return old;
    }

    public String log() throws IOException {
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    public void stop() throws InterruptedException {
        server.destroy();
        server.waitFor();
    }

    /** Writes a file of the server folder (or a workspace) with the given modification time. */
    public static File write(File file, String text, long modified) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        file.setLastModified(modified);
        return file;
    }

    /** Compiles stubs/.../LayoutEditor.java and packs it into jar. */
    public static void buildEditorJar(File jar) throws IOException {
        File classes = new File(jar.getParentFile().getParentFile(), "editor-classes");
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-d", classes.toString(),
                "stubs/com/renrolio/apps/LayoutEditor/LayoutEditor.java");
        if (rc != 0) throw new IOException("stand-in LayoutEditor does not compile");
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            File dir = new File(classes, "com/renrolio/apps/LayoutEditor");
            for (File file : dir.listFiles()) {
                out.putNextEntry(new JarEntry("com/renrolio/apps/LayoutEditor/" + file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
    }
}
