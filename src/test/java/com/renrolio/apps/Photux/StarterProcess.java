package com.renrolio.apps.Photux;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the built starter (target/classes, the jar's Main-Class) in its own JVM, with its own
 * home and working folder, as a user would with java -jar.
 */
public class StarterProcess {

    public final File output;
    public final Process process;

    public StarterProcess(File base, String... args) throws IOException {
        this(base, null, args);
    }

    /** extraClasses: a folder put on the class path after the program's, e.g. with resources. */
    public StarterProcess(File base, File extraClasses, String... args) throws IOException {
        File home = new File(base, "home/user");
        File cwd = new File(base, "cwd/start");
        home.mkdirs();
        cwd.mkdirs();
        output = new File(base, "output.txt");
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").toString(),
                "-Duser.home=" + home, "-Djava.io.tmpdir=" + base,
                "-cp", new File("target/classes").getAbsolutePath()
                        + (extraClasses == null ? "" : File.pathSeparator + extraClasses),
                Photux.class.getName()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(cwd).redirectErrorStream(true)
                .redirectOutput(output);
        builder.environment().put("HOME", home.toString());
        process = builder.start();
    }

    public int waitFor(int seconds) throws Exception {
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("starter still running after " + seconds + " s:\n" + output());
        }
        return process.exitValue();
    }

    /** Lays out a workspace the starter takes: the five entries, an empty proxy.config, update.dat. */
    public static File makeWorkspace(File workspace, String layoutEditor) throws IOException {
        for (String dir : new String[] {"vendors", "library", "resources", "work", "libs"}) {
            new File(workspace, dir).mkdirs();
        }
        Files.write(new File(workspace, "LayoutEditor.jar").toPath(), layoutEditor.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(workspace, "proxy.config").toPath(), new byte[0]);
        Files.write(new File(workspace, "update.dat").toPath(), "1".getBytes(StandardCharsets.UTF_8));
        return workspace;
    }

    /** Ends the starter as a user closing it would, so its lock file is removed. */
    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /**
     * Starts the starter and waits until it has started the LayoutEditor stand-in in workspace;
     * returns the arguments that the stand-in received, one an entry.
     */
    public static List<String> editorArgs(File base, File extraClasses, File workspace, String... args) throws Exception {
        File argsFile = new File(workspace, "editor-args.txt");
        argsFile.delete();
        StarterProcess starter = new StarterProcess(base, extraClasses, args);
        starter.awaitFile(argsFile, 90);
        starter.stop();
        return Files.readAllLines(argsFile.toPath());
    }

    /** The argument that follows name. */
    public static String after(List<String> args, String name) {
        return args.get(args.indexOf(name) + 1);
    }

    /** Waits until file exists, or fails with the starter's output. */
    private void awaitFile(File file, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10 && !file.exists(); i++) {
            Thread.sleep(100);
        }
        if (!file.exists()) throw new AssertionError(file + " not written:\n" + output());
    }

    public String output() throws IOException {
        return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
    }
}
