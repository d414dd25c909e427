/*
 * Acts as a ProxySelector that routes http and https requests through proxies added at run time
 * and leaves other schemes to a wrapped selector. addProxy parses a proxy URI into a ProxyEntry
 * keyed by its socket address; select offers the current entries, and connectFailed counts
 * failures per entry and removes it. All three lock the same instance, so the map can change while
 * requests are selecting proxies.
 */
package com.renrolio.proxy;

import com.renrolio.PrefixLogger;
import com.renrolio.phr.log.MessageSink;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ProxyManager extends ProxySelector {
   private final ProxySelector delegate;
   /**
    * Keyed by proxy address, so a second URI with the same host and port replaces the first;
    * HashMap iteration leaves the order of offered proxies unspecified.
    */
   private final HashMap<SocketAddress, ProxyEntry> proxies = new HashMap();
   private MessageSink logger;

   public ProxyManager(ProxySelector delegate) {
      this.logger = new PrefixLogger(false);
      this.delegate = delegate;
   }

   public synchronized void addProxy(URI proxyUrl) {
      try {
         // Any parse error, such as a URI without a host or an out-of-range port rejected by
         // InetSocketAddress, is logged and the proxy skipped.
         ProxyEntry proxy = new ProxyEntry(proxyUrl);
         this.logger.writeWarning("Adding proxy '" + proxy + "'.");
         this.proxies.put(proxy.getAddress(), proxy);
      } catch (Exception e) {
         this.logger.writeError("Bad proxy '" + proxyUrl + "':");
         e.printStackTrace();
      }

   }

   // For http and https every configured proxy is offered; otherwise the delegate decides.
   @Override
   public synchronized List<Proxy> select(URI uri) {
      this.logger.writeInfo("Proxy select '" + uri + "'.");
      if(uri == null) {
         throw new IllegalArgumentException("URL can't be null.");
      } else {
         String protocol = uri.getScheme();
         this.logger.writeInfo("Proxy protocol '" + protocol + "'.");
         if("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol)) {
            ArrayList result = null;
            Iterator<ProxyEntry> iterator = this.proxies.values().iterator();

            while(iterator.hasNext()) {
               ProxyEntry proxy = iterator.next();
               // The list is created lazily, so with an empty map result stays null and http or
               // https falls through to the delegate like any other scheme.
               if(result == null) {
                  result = new ArrayList();
               }

               this.logger.writeInfo("Proxy add " + proxy);
               result.add(proxy.getProxy());
            }

            if(result != null) {
               return result;
            }
         }

         if(this.delegate != null) {
            this.logger.writeInfo("Proxy default select");
            return this.delegate.select(uri);
         } else {
            // Without a delegate, every request not handled above connects directly.
            ArrayList result = new ArrayList();
            result.add(Proxy.NO_PROXY);
            this.logger.writeInfo("Proxy select none");
            return result;
         }
      }
   }

   // A proxy is dropped after its third failed connection.
   @Override
   public synchronized void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
      if(uri != null && sa != null && ioe != null) {
         ProxyEntry proxy = this.proxies.get(sa);
         // Addresses not in the map are passed to the delegate, if any, rather than counted.
         if(proxy == null) {
            if(this.delegate != null) {
               this.delegate.connectFailed(uri, sa, ioe);
            }

         } else if(proxy.incrementFailures() >= 3) {
            this.proxies.remove(sa);
         }
      } else {
         throw new IllegalArgumentException("Arguments can't be null.");
      }
   }

   private class ProxyEntry {
      private final Proxy proxy;
      private final InetSocketAddress address;
      private final String username;
      private final String password;
      int failures;

      public ProxyEntry(URI proxyUrl) {
         this.failures = 0;
         // The port defaults to 3128 when the URI has none; InetSocketAddress resolves the host
         // name here.
         this.address = new InetSocketAddress(proxyUrl.getHost(), proxyUrl.getPort() >= 0?proxyUrl.getPort():3128);
         this.proxy = new Proxy(this.resolveType(proxyUrl), this.address);
         String userInfoAuthority = proxyUrl.getUserInfo();
         if(userInfoAuthority == null) {
            this.username = null;
            this.password = null;
         } else {
            // User info splits at the first colon, so a password may itself contain colons; both
            // parts are trimmed.
            int delim = userInfoAuthority.indexOf(":");
            if(delim < 0) {
               this.username = userInfoAuthority;
               this.password = null;
            } else {
               this.username = userInfoAuthority.substring(0, delim).trim();
               this.password = userInfoAuthority.substring(delim + 1).trim();
            }
         }

      }

      public SocketAddress getAddress() {
         return this.address;
      }

      public Proxy getProxy() {
         return this.proxy;
      }

      public int incrementFailures() {
         return ++this.failures;
      }

      private Proxy.Type resolveType(URI proxyUrl) {
         // Schemes beginning with "socks", in any case, give a SOCKS proxy; all others, including
         // a missing scheme, give HTTP.
         return proxyUrl.getScheme() != null && proxyUrl.getScheme().toLowerCase().startsWith("socks")?Proxy.Type.SOCKS:Proxy.Type.HTTP;
      }

      @Override
      public String toString() {
         // The password is shown as **** so that entries logged through this method reveal the
         // user name but not the password.
         return this.username != null || this.password != null?this.proxy.type() + "://" + this.username + ":" + (this.password != null?"****":null) + "@" + this.address.getHostName() + ":" + this.address.getPort():this.proxy.type() + "://" + this.address.getHostName() + ":" + this.address.getPort();
      }
   }
}
