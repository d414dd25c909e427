/*
 * STAND-IN for the update servers (and the online-check hosts) that the starter reaches over HTTP.
 * Not part of the product: a small HTTP/1.x server on 127.0.0.1 that the starter uses as its
 * proxy (-f http://127.0.0.1:PORT, or host and port on the network tab). It serves the files of
 * FOLDER for whatever host a request names; nothing is canned.
 *
 *   java stubs/UpdateServer.java PORT FOLDER
 *
 * HEAD and GET. A folder answers 200 with no body; a file answers 200 with its bytes,
 * Content-Length and Last-Modified, or 304 when If-Modified-Since is not older than the file;
 * anything else answers 404. Each request is logged to standard output as "METHOD TARGET STATUS".
 */

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class UpdateServer {

    private final File root;

    public UpdateServer(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/UpdateServer.java PORT FOLDER");
            System.exit(2);
        }
        UpdateServer server = new UpdateServer(new File(args[1]).getCanonicalFile());
        try (ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Update server stand-in on 127.0.0.1:" + listener.getLocalPort() + " serving " + server.root);
            while (true) {
                Socket socket = listener.accept();
                new Thread(() -> server.answer(socket)).start();
            }
        }
    }

    private void answer(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) return;
            long ifModifiedSince = -1;
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("If-Modified-Since")) {
                    ifModifiedSince = parseDate(line.substring(colon + 1).trim());
                }
            }
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String target = parts.length > 1 ? parts[1] : "/";
            int status = respond(s.getOutputStream(), method, target, ifModifiedSince);
            System.out.println(method + " " + target + " " + status);
        } catch (IOException e) {
            System.out.println("Failed request: " + e);
        }
    }

    private int respond(OutputStream out, String method, String target, long ifModifiedSince) throws IOException {
        if (!method.equals("GET") && !method.equals("HEAD")) {
            return send(out, 501, "Not Implemented", -1, null, false);
        }
        File file = resolve(target);
        if (file == null || !file.exists()) {
            return send(out, 404, "Not Found", -1, null, false);
        }
        if (file.isDirectory()) {
            return send(out, 200, "OK", -1, null, false);
        }
        long modified = file.lastModified() / 1000 * 1000;
        if (ifModifiedSince >= 0 && modified <= ifModifiedSince) {
            return send(out, 304, "Not Modified", modified, null, false);
        }
        return send(out, 200, "OK", modified, file, method.equals("GET"));
    }

    /** The file under root that the request target names, or null for one outside root. */
    private File resolve(String target) throws IOException {
        String path;
        try {
            URI uri = new URI(target);
            path = uri.getPath();
        } catch (Exception e) {
            return null;
        }
        if (path == null || path.isEmpty()) path = "/";
        File file = new File(root, path).getCanonicalFile();
        return file.toPath().startsWith(root.toPath()) ? file : null;
    }

    private static int send(OutputStream out, int status, String reason, long modified, File file, boolean body)
            throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + reason + "\r\n");
        head.append("Date: ").append(formatDate(System.currentTimeMillis())).append("\r\n");
        if (modified >= 0) head.append("Last-Modified: ").append(formatDate(modified)).append("\r\n");
        if (status != 304) head.append("Content-Length: ").append(file == null ? 0 : file.length()).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (body) Files.copy(file.toPath(), out);
        out.flush();
        return status;
    }

    private static String formatDate(long millis) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC));
    }

    private static long parseDate(String text) {
        try {
            return ZonedDateTime.parse(text, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (Exception e) {
            return -1;
        }
    }
}
