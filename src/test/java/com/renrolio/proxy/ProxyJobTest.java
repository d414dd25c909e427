package com.renrolio.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 8: the proxy of the network tab or -f, saved in proxy.config and used for every request. */
class ProxyJobTest {

    @TempDir
    File dir;

    private static final List<Proxy> DELEGATED = Collections.singletonList(
            new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("delegate", 1080)));

    private static final ProxySelector delegate = new ProxySelector() {
        public List<Proxy> select(URI uri) {
            return DELEGATED;
        }

        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        }
    };

    @Test
    void proxyConfigHoldsTheUrlLineInBase64AndReadsItBack() throws Exception {
        File file = new File(dir, "proxy.config");
        ProxyConfig config = new ProxyConfig(file);
        config.setUri(new URI("http://user:secret@proxy.example.org:3128"));
        config.save();

        String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
        assertEquals("url=http://user:secret@proxy.example.org:3128\n".length(), Base64.getDecoder().decode(saved).length);
        ProxyConfig read = new ProxyConfig(file);
        read.load();
        assertEquals(new URI("http://user:secret@proxy.example.org:3128"), read.getUri());

        config.setUri(null);
        config.save();
        read = new ProxyConfig(file);
        read.load();
        assertNull(read.getUri());
    }

    @Test
    void httpAndHttpsGoThroughTheProxyOtherSchemesToTheDelegate() throws Exception {
        ProxyManager manager = new ProxyManager(delegate);
        manager.addProxy(new URI("http://127.0.0.1:8080"));
        manager.addProxy(new URI("http://proxy.example.org"));
        Proxy local = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 8080));
        Proxy defaultPort = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("proxy.example.org", 3128));

        List<Proxy> http = manager.select(new URI("http://conf.sync-server.example/updates/"));
        assertEquals(2, http.size());
        assertEquals(true, http.containsAll(Arrays.asList(local, defaultPort)));
        assertEquals(http, manager.select(new URI("https://conf.sync-server.example/")));
        assertEquals(DELEGATED, manager.select(new URI("ftp://conf.sync-server.example/")));
    }

    @Test
    void aProxyThatFailedThreeTimesIsDropped() throws Exception {
        ProxyManager manager = new ProxyManager(delegate);
        manager.addProxy(new URI("http://127.0.0.1:8080"));
        URI target = new URI("http://conf.sync-server.example/");
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 8080);
        manager.connectFailed(target, address, new IOException("refused"));
        manager.connectFailed(target, address, new IOException("refused"));
        assertEquals(Proxy.Type.HTTP, manager.select(target).get(0).type());
        manager.connectFailed(target, address, new IOException("refused"));
        assertEquals(DELEGATED, manager.select(target));
    }
}
