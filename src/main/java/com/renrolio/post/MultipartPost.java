/*
 * Builds and streams a multipart/form-data request body from named parts that are strings, files,
 * byte arrays or ByteArrayOutputStreams. addPart and setCharset only record input and clear the
 * boundary. build then measures every part, picks a boundary, renders all header text into the
 * chunks list and sums the content length. writeTo interleaves those prebuilt header chunks with
 * each part's raw bytes in the same LinkedHashMap order, reading files through openFile and
 * reporting progress through onProgress, both supplied by a subclass.
 */
package com.renrolio.post;

import com.renrolio.phl.file.MimeTypes;
import com.renrolio.phl.http.HttpDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Random;

public class MultipartPost {
   /**
    * Source of boundary characters; randomString draws uniformly from these 62 letters and digits.
    */
   private static final char[] ALPHABET = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
   private static final Random random = new Random();
   /**
    * Both boundaries are made once per class load and shared by every instance; build picks
    * between them by body size.
    */
   private static final String shortBoundary = "boundary-" + randomString(40);
   private static final String longBoundary = "boundary-" + randomString(80);
   /**
    * Maps part name to value in insertion order; build and writeTo both walk it, and that shared
    * order is what pairs each part with its header chunk.
    */
   private final LinkedHashMap parts = new LinkedHashMap();
   private String charset = "UTF-8";
   /**
    * contentLength is dataLength plus headerLength, where headerLength counts every chunk byte:
    * boundaries, part headers, separating CRLFs and the closing delimiter.
    */
   private int contentLength = 0;
   private int dataLength = 0;
   private int headerLength = 0;
   /**
    * Doubles as the cache flag: non-null means chunks and the lengths match the current parts and
    * charset.
    */
   private String boundary = null;
   /**
    * One encoded header chunk per part, in part order, followed by one closing chunk; each chunk
    * after the first begins with the CRLF that ends the previous part's data.
    */
   private ArrayList<byte[]> chunks = new ArrayList();

   // must be overridden
   protected FileInputStream openFile(File file) throws IOException {
      // writeTo calls this once for each File part and closes the returned stream itself, so an
      // override must return a freshly opened stream.
      throw new InternalError("Badly shrinked");
   }

   // must be overridden
   protected void onProgress(int current, int total) {
      // writeTo calls this before every part and again at the end, so without an override every
      // writeTo throws InternalError.
      throw new InternalError("Badly shrinked");
   }

   public void addPart(String name, Object data) {
      // Clearing the boundary forces the next build to re-measure and re-render; reusing a name
      // replaces its value but keeps the name's original position in the LinkedHashMap.
      this.boundary = null;
      if(data == null) {
         throw new NullPointerException();
      } else {
         // Only these four value types are accepted, matching the four branches in build and
         // writeTo; anything else is rejected before it can reach them.
         if(data instanceof String) {
            this.parts.put(name, data);
         } else if(data instanceof File) {
            this.parts.put(name, data);
         } else if(data instanceof byte[]) {
            this.parts.put(name, data);
         } else {
            if(!(data instanceof ByteArrayOutputStream)) {
               throw new IllegalArgumentException("Unknown type '" + data.getClass().getName() + "'.");
            }

            this.parts.put(name, data);
         }

      }
   }

   public void setCharset(String charset) throws UnsupportedEncodingException {
      // Encoding a sample of non-ASCII text makes an unknown charset name fail here with
      // UnsupportedEncodingException, before any state changes.
      try {
         "äÖß".getBytes(charset);
      } catch (UnsupportedEncodingException e) {
         throw e;
      }

      // The upper-cased name is what build writes into each text part's Content-Type header.
      this.charset = charset.toUpperCase();
      this.boundary = null;
   }

   public String getBoundary() {
      this.build();
      return this.boundary;
   }

   public int getContentLength() {
      // Equals the number of bytes writeTo will emit, provided no file or buffer changes size
      // between build and writeTo.
      this.build();
      return this.contentLength;
   }

   // Precomputes the part headers and the total length; a null boundary marks the cache as stale.
   private void build() {
      if(this.boundary == null) {
         // Both lengths restart at zero on each rebuild because they are accumulated with +=.
         this.dataLength = 0;
         this.headerLength = 0;
         Iterator sizeIterator = this.parts.keySet().iterator();

         while(sizeIterator.hasNext()) {
            String key = (String)sizeIterator.next();
            Object value = this.parts.get(key);
            // String parts count their encoded byte length in the chosen charset, not their
            // character count, since that is what writeTo sends.
            if(value instanceof String) {
               String text = (String)value;
               this.dataLength += this.toBytes(text).length;
            } else if(value instanceof File) {
               File file = (File)value;
               this.dataLength += file.length();
            } else if(value instanceof byte[]) {
               byte[] bytes = (byte[])value;
               this.dataLength += bytes.length;
            } else if(value instanceof ByteArrayOutputStream) {
               ByteArrayOutputStream data = (ByteArrayOutputStream)value;
               this.dataLength += data.size();
            }
         }

         // Bodies with more than 524288 data bytes get the 80-character boundary instead of the
         // 40-character one.
         this.boundary = this.dataLength > 524288?longBoundary:shortBoundary;
         PrintWriter writer = null;
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();

         try {
            // Header text is encoded in the part charset; if that name is unsupported, the writer
            // falls back to the platform default encoding after printing the error.
            writer = new PrintWriter(new OutputStreamWriter(buffer, this.charset), true);
         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            writer = new PrintWriter(new OutputStreamWriter(buffer), true);
         }

         // Chunks are rebuilt from scratch so their count stays at the part count plus one.
         this.chunks.clear();
         Iterator partIterator = this.parts.keySet().iterator();

         while(partIterator.hasNext()) {
            String name = (String)partIterator.next();
            Object dataObject = this.parts.get(name);
            // The boundary line lands in the buffer after any CRLF left over from the previous
            // part, so both travel in the same chunk.
            writer.append("--" + this.boundary).append("\r\n");
            if(dataObject instanceof String) {
               String text = (String)dataObject;
               writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append("\r\n");
               writer.append("Content-Type: text/plain; charset=\"" + this.charset + "\"").append("\r\n");
               writer.append("\r\n");
               // Flushing pushes pending text into buffer before it is snapshotted as this part's
               // header chunk and counted into headerLength; reset then empties the buffer for the
               // next part.
               writer.flush();
               this.chunks.add(buffer.toByteArray());
               this.headerLength += buffer.size();
               buffer.reset();
               // This CRLF ends the part's data once writeTo has sent it, and it becomes the start
               // of the next chunk; for one String part "hi", chunk 0 ends in a blank line,
               // writeTo sends 2 data bytes, then the closing chunk "\r\n--boundary--\r\n".
               writer.append("\r\n");
            } else if(dataObject instanceof File) {
               File file = (File)dataObject;
               MimeTypes mimeTypes = new MimeTypes(file);
               String mimeType;
               // Files whose type MimeTypes cannot name are sent as application/octet-stream.
               if(mimeTypes.getMimeType() == null) {
                  mimeType = "application/octet-stream";
               } else {
                  mimeType = mimeTypes.getMimeType();
               }

               Date lastModified = new Date(file.lastModified());
               // The size parameter and dataLength both come from file.length() at build time, so
               // the file must keep that size until writeTo finishes.
               writer.append("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"; modification-date=\"" + HttpDate.formatDate(lastModified) + "\"; size=" + file.length()).append("\r\n");
               writer.append("Content-Type: " + mimeType).append("\r\n");
               writer.append("Content-Transfer-Encoding: binary").append("\r\n");
               writer.append("\r\n");
               writer.flush();
               this.chunks.add(buffer.toByteArray());
               this.headerLength += buffer.size();
               buffer.reset();
               writer.append("\r\n");
            } else if(dataObject instanceof byte[]) {
               byte[] bytes = (byte[])dataObject;
               // In-memory parts get the fixed file name "data" and their current length as size.
               writer.append("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"data\"; size=" + bytes.length).append("\r\n");
               writer.append("Content-Type: application/octet-stream").append("\r\n");
               writer.append("Content-Transfer-Encoding: binary").append("\r\n");
               writer.append("\r\n");
               writer.flush();
               this.chunks.add(buffer.toByteArray());
               this.headerLength += buffer.size();
               buffer.reset();
               writer.append("\r\n");
            } else if(dataObject instanceof ByteArrayOutputStream) {
               ByteArrayOutputStream data = (ByteArrayOutputStream)dataObject;
               writer.append("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"data\"; size=" + data.size()).append("\r\n");
               writer.append("Content-Type: application/octet-stream").append("\r\n");
               writer.append("Content-Transfer-Encoding: binary").append("\r\n");
               writer.append("\r\n");
               writer.flush();
               this.chunks.add(buffer.toByteArray());
               this.headerLength += buffer.size();
               buffer.reset();
               writer.append("\r\n");
            }
         }

         // The closing delimiter, preceded by the last part's trailing CRLF, forms the final
         // chunk.
         writer.append("--" + this.boundary + "--").append("\r\n");
         writer.flush();
         this.chunks.add(buffer.toByteArray());
         this.headerLength += buffer.size();
         buffer.reset();
         this.contentLength = this.dataLength + this.headerLength;
         writer.close();
      }
   }

   public void writeTo(OutputStream out) throws IOException {
      // Ensures chunks and contentLength match the parts; chunk index i must belong to the i-th
      // part in map order.
      this.build();
      new PrintWriter(new OutputStreamWriter(out, this.charset), true);
      // Counts every byte written to out, headers included, so the final onProgress reports
      // current equal to total.
      int bytesRead = 0;
      byte[] buffer = new byte[4096];
      int chunkIndex = 0;
      Iterator iterator = this.parts.keySet().iterator();

      while(iterator.hasNext()) {
         this.onProgress(bytesRead, this.contentLength);
         int block = 0;
         String name = (String)iterator.next();
         Object dataObject = this.parts.get(name);
         if(dataObject instanceof String) {
            String text = (String)dataObject;
            byte[] header = this.chunks.get(chunkIndex++);
            out.write(header);
            bytesRead += header.length;
            byte[] bytes = this.toBytes(text);
            out.write(bytes);
            bytesRead += bytes.length;
         } else if(dataObject instanceof File) {
            File file = (File)dataObject;
            byte[] header = this.chunks.get(chunkIndex++);
            out.write(header);
            bytesRead += header.length;
            // The file is read through the subclass hook and copied in 4096-byte blocks, with
            // progress reported after each block.
            FileInputStream input = this.openFile(file);

            try {
               while((block = input.read(buffer)) != -1) {
                  out.write(buffer, 0, block);
                  out.flush();
                  bytesRead += block;
                  this.onProgress(bytesRead, this.contentLength);
               }
            } finally {
               // Closed also when reading or writing fails.
               input.close();
            }
            out.flush();
         } else if(dataObject instanceof byte[]) {
            byte[] data = (byte[])dataObject;
            byte[] header = this.chunks.get(chunkIndex++);
            out.write(header);
            bytesRead += header.length;
            out.write(data);
            out.flush();
            bytesRead += data.length;
         } else {
            if(!(dataObject instanceof ByteArrayOutputStream)) {
               throw new IllegalArgumentException("ERROR UrlPost.post: unsupported type \'" + dataObject.getClass().getName() + "\' for request value of \'" + name + "\'.");
            }

            ByteArrayOutputStream data = (ByteArrayOutputStream)dataObject;
            byte[] header = this.chunks.get(chunkIndex++);
            out.write(header);
            bytesRead += header.length;
            // Writes the buffer's current contents; its size is read afterwards for the count.
            data.writeTo(out);
            out.flush();
            bytesRead += data.size();
         }
      }

      // The closing delimiter is the last chunk; its index equals the part count.
      byte[] closing = this.chunks.get(chunkIndex++);
      out.write(closing);
      bytesRead += closing.length;
      out.flush();
      this.onProgress(bytesRead, this.contentLength);
   }

   private final byte[] toBytes(String s) {
      try {
         return s.getBytes(this.charset);
      } catch (UnsupportedEncodingException e) {
         // An unsupported charset falls back to the platform default; build and writeTo both call
         // this, so a string's measured and sent lengths match.
         return s.getBytes();
      }
   }

   private static String randomString(int length) {
      StringBuilder buffer = new StringBuilder();
      int n = ALPHABET.length;

      for(int i = 0; i < length; ++i) {
         buffer.append(ALPHABET[random.nextInt(n)]);
      }

      return buffer.toString();
   }
}
