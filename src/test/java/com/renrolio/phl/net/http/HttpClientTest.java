package com.renrolio.phl.net.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrolio.apps.Photux.StandIns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpClientTest {

    @TempDir
    File dir;

    private static int status(HttpClient client, URL url, long ifModifiedSince) throws Exception {
        client.setIfModifiedSince(ifModifiedSince);
        InputStream in = client.openStream(url);
        in.close();
        return client.getResponseCode();
    }

    @Test
    void ifModifiedSinceIsSentOnlyForATimeNotBelowZero() throws Exception {
        long modified = 1600000000000L;
        File file = new File(dir, "LayoutEditor.jar");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        file.setLastModified(modified);
        StandIns standIns = new StandIns(dir);
        ProxySelector oldSelector = StandIns.useProxy(standIns.proxy());
        try {
            URL url = new URL("http://conf.sync-server.example/LayoutEditor.jar");
            HttpClient client = new HttpClient();

            assertEquals(200, status(client, url, -1));
            assertTrue(client.isOk());
            assertEquals(modified, client.getLastModified());
            assertEquals(200, status(client, url, modified - 1000));
            assertEquals(304, status(client, url, modified));
            assertTrue(client.isNotModified());

            assertThrows(FileNotFoundException.class, () -> client.openStream(new URL("http://conf.sync-server.example/gone.jar")));
        } finally {
            ProxySelector.setDefault(oldSelector);
            standIns.stop();
        }
    }
}
