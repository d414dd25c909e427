/*
 * Keeps one proxy URI and persists it to a file as Base64 text of a ciphered "url=..." line. load
 * decodes, deciphers and scans the lines; save reverses this, or writes an empty file when no URI
 * is set.
 */
package com.renrolio.proxy;

import com.renrolio.phl.codec.Base64Codec;
import com.renrolio.phl.cipher.XorCipher;
import com.renrolio.phl.file.FileUtils;
import com.renrolio.phl.text2.StringSplitter;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class ProxyConfig {
   // placeholder key
   private static final int[] cipherKey = new int[]{0};
   private static final XorCipher cipher;
   private final File file;
   private URI uri;

   static {
      cipher = new XorCipher(cipherKey);
   }

   public ProxyConfig(File file) {
      this.uri = null;
      this.file = file;
   }

   public URI getUri() {
      return this.uri;
   }

   public void setUri(URI uri) {
      this.uri = uri;
   }

   // The file holds Base64 of the enciphered "url=..." lines.
   public void load() throws IOException {
      // An empty or whitespace-only file leaves the current URI unchanged.
      String data = FileUtils.readFileToString(this.file).trim();
      if(data.length() != 0) {
         byte[] dataBytes = Base64Codec.decode(data);
         String[] lines = StringSplitter.split("\n", new String(cipher.apply(dataBytes)));
         int lineCount = lines.length;

         for(int i = 0; i < lineCount; ++i) {
            String line = lines[i];
            // The prefix match ignores case, and when several lines match, the last valid one
            // wins; a malformed URI is reported and the previous value kept.
            if(line.toLowerCase().startsWith("url=")) {
               String uriS = line.substring("url=".length());

               try {
                  this.uri = new URI(uriS);
               } catch (URISyntaxException e) {
                  System.err.println("Bad proxy uri '" + uriS + "' in '" + this.file + "'.");
               }
            }
         }

      }
   }

   public void save() throws IOException {
      if(this.uri == null) {
         FileUtils.writeStringToFile(this.file, "");

      } else {
         String line = "url=" + this.uri + '\n';
         // These bytes use the platform default charset, as does the String built in load.
         String lineBase64 = Base64Codec.encode(cipher.xor(line.getBytes()));
         FileUtils.writeStringToFile(this.file, lineBase64);

      }
   }
}
