package com.renrolio.phl.net.http;

import com.renrolio.PrefixLogger;
import com.renrolio.phl.http.HttpDate;
import com.renrolio.post.MultipartPost;
import com.renrolio.phr.log.MessageSink;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * HTTP client.
 *
 * <p/>
 * Supports HEAD, GET and multipart POST requests; large forms are sent in fixed-length streaming mode.
 *
 */

public class HttpClient
{
    // constants
    //=================================================================================================================================

    /** Buffer for random sequence. */
    private static final char[] BOUNDARY_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    /** Helper. */
    private static final Random RANDOM = new Random();

    /** Default connect timeout. */
    private static int DEFAULT_CONNECT_TIMEOUT_MS = 10 * 1000;

    /** Default read timeout. */
    private static int DEFAULT_READ_TIMEOUT_MS = 30 * 1000;

    /** Default user agent. */
    private static String DEFAULT_USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.7.3) Gecko/20041002 Firefox/0.10";

    // properties
    //=================================================================================================================================

    /** Request header container (in order of insertion). */
    private final LinkedHashMap requestHeaders = new LinkedHashMap();

    /** Form container (in order of insertion). */
    private final LinkedHashMap formFields = new LinkedHashMap();

    /** Connect timeout (default: 10 seconds). */
    private int connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MS;

    /** Read timeout (default: 30 seconds). */
    private int readTimeoutMs = DEFAULT_READ_TIMEOUT_MS;

    /** User agent. */
    private String userAgent = DEFAULT_USER_AGENT;

    /** Current URL. */
    private URL url = null;

    /** Form encoding (default utf-8). */
    private String encoding = "UTF-8";

    /** Default false. */
    private boolean useCaches = false;

    /** Previous session state. */
    private long ifModifiedSince = -1;

    //
    // properties ("readable")
    //

    /** Session state. */
    private int responseCode = 0;

    /** These arrive after data has been fetched! */
    private long date = 0;
    /**
     * Filled by readResponseHeaders from the last response; zero or null when the header was
     * absent.
     */
    private long lastModified = 0;
    private long contentLength = 0;
    private String contentType = null;
    private String contentEncoding = null;

    /** Response headers of the last request, keys in lower case. */
    private Map<String,String> responseHeaders = new LinkedHashMap<>();

    private MessageSink logger = new PrefixLogger(false);

    // constructor
    //=================================================================================================================================

    public HttpClient()
    {
        this.connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MS;
        this.readTimeoutMs    = DEFAULT_READ_TIMEOUT_MS;
    }

    // api
    //=================================================================================================================================

    /**
     * Opens a local file for reading.  This is just a convenience method for derived classes, in order to hook into file opening.
     * Base implementation simply delegates.
     */
    protected FileInputStream openFile(File file) throws IOException {
        // postMultipart routes the form's file access through this method, so an override applies
        // to uploaded files.
        return new FileInputStream(file);
    }

    /**
     * Callback for reporting byte transfer progress (request only).
     * Derived classes may override this; the base implementation does nothing.
     *
     * @param done bytes transferred so far
     * @param total total bytes of the request body
     */
    protected void onProgress(int done, int total)
    {
    }

    /**
     * Add header data. Headers are kept and sent with every following "fetchString()" or "openStream()".
     * "User-Agent" and "Accept" given here replace the defaults.
     */
    public void addHeader(String name, String value)
    {
        // A later value for the same name replaces the earlier one. Only the exact spellings
        // "User-Agent" and "Accept" suppress the defaults.
        this.requestHeaders.put(name, value);
    }

    /**
     * Tell server the time of last access, so it may decide about the "Not Modified" response.
     * Effective on next "fetchString()" or "openStream()" until next call to "setIfModifiedSince()".
     *
     * @param date given in milliseconds since the epoch, negative values means ignore the setting
     * @see HttpClient#isNotModified
     */
    public void setIfModifiedSince(long date)
    {
        // Any negative value disables the header. Zero still sends it, as the epoch.
        this.ifModifiedSince = date;
    }

    /**
     * After some stream has been fetched, this returns the HTTP return code (200, 304, or 404 usually for valid responses),
     * eventually 0 (zero) if response parsing / connection failed completely.
     */
    public int getResponseCode()
    {
        return this.responseCode;
    }

    /**
     * Returns modification time, if given.
     */
    public long getLastModified() {
        return this.lastModified;
    }

    /**
     * OK means response code 200, all else is false.
     */
    public boolean isOk() {
        return this.responseCode == 200;
    }

    /**
     * Not Modified means response code 304, meaning the caller explicitly wants to know if data has changed since a previous time("setIfModifiedSince()").
     */
    public boolean isNotModified() {
        return this.responseCode == 304;
    }

    /**
     * Establishes a connection to the specified URL and reads all textual data into a String.
     *
     * @return URL data
     * @throw FileNotFound if no such URL
     * @throw IOException on error
     */
    public String fetchString(URL url) throws IOException
    {
        this.url = url;
        HttpURLConnection connection = null;
        IOException readError = null;
        this.logger.writeInfo("Request open " + url);

        try {
            connection = openConnection(url);
            connection.setDoOutput(false);

            // HEAD is sent, and by HTTP rules the response has no body, so the result is normally
            // empty. Callers learn mostly from the response code and headers.
            connection.setRequestMethod("HEAD");

            // try open
            InputStream in = null;
            // Opening the input sends the request. A failure is held back until the response code
            // and headers have been read.
            try {
                in = new ResponseInputStream(connection);
            }
            catch (IOException error) {
                readError = error;
            }

            // after opening in() and writing to out, the response code reveals info...
            try {
                // For error statuses getInputStream throws, but the code is still readable here;
                // this is how callers see a 401 or 404.
                this.responseCode = connection.getResponseCode();
            }
            catch (IOException error) {
                this.responseCode = 0;
                System.err.println("Unable to get response code for '" + url + "': "  + error);
            }
            readResponseHeaders(connection);
            if (readError != null) throw readError;
            // Covers the case where opening neither produced a stream nor threw.
            if (in == null) throw new IOException("Unable to open '" + url + "'.");
            // Cleared so that finally does not disconnect; from here the stream owns the
            // connection.
            connection = null;

            // read
            StringBuffer result = new StringBuffer();
            int available = 0;
            byte[] bytes = new byte[2048];
            while ((available = in.read(bytes)) >= 0) {
                result.append(new String(bytes, 0, available, encoding));
            }
            // Closing the stream also disconnects the connection.
            in.close();

            return result.toString();
        }
        catch (IOException error) {
            throw error;
        }
        catch (Exception error) {
            // Runtime failures are wrapped so that callers handle only IOException.
            throw new IOException("Unable to open '" + url + "': " + error);
        }
        finally {
            if (connection != null) {
                this.logger.writeInfo("Connection closed");
                connection.disconnect();
            }
        }
    }

    /**
     * Establishes a connection to the specified URL and returns the open stream for reading binary data.
     *
     * @return URL data
     * @throw FileNotFound if no such URL
     * @throw IOException on error
     */
    public InputStream openStream(URL url) throws IOException
    {
        this.url = url;
        HttpURLConnection connection = null;
        this.logger.writeInfo("Request open " + url);

        try {
            connection = openConnection(url);

            // write data (if any)
            if (this.formFields.size() > 0) {
                this.logger.writeInfo("Sending request");
                postMultipart(connection);
                this.logger.writeInfo("Request sent");
            }

            // stay open
            ResponseInputStream in = new ResponseInputStream(connection);

            // after opening out and in, the response code reveals info...
            try {
                this.responseCode = connection.getResponseCode();
            }
            catch (IOException error) {
                this.responseCode = 0;
                System.err.println("Unable to get response code for '" + url + "': " + error);
            }
            readResponseHeaders(connection);
            connection = null;

            return in;
        }
        catch (IOException error) {
            throw error;
        }
        catch (Exception error) {
            throw new IOException("Unable to open '" + url + "': " + error);
        }
        finally {
            if (connection != null) {
                this.logger.writeInfo("Connection closed");
                connection.disconnect();
            }
        }
    }

    /**
     * Submits a multi part post and returns the content length sent.
     */
    private int postMultipart(HttpURLConnection connection) throws IOException
    {
        // Anonymous subclass that routes file opening and progress reports through this client's
        // overridable hooks.
        MultipartPost form = new MultipartPost() {
            @Override
            protected FileInputStream openFile(File file)  throws IOException {
                return HttpClient.this.openFile(file);
            }
            @Override
            protected void onProgress(int done, int total) {
                HttpClient.this.onProgress(done, total);
            }
        };

        Iterator keys = this.formFields.keySet().iterator();
        for (String key; keys.hasNext();) {
            key = (String) keys.next();
            form.addPart(key, this.formFields.get(key));
        }
        form.setCharset(encoding);

        // large forms are sent in fixed-length streaming mode:
        int contentLength = form.getContentLength();
        // Above 512 KiB the body is streamed with its exact length instead of being buffered by
        // HttpURLConnection. The bytes written must match this length, or the request fails.
        if (contentLength > 512 * 1024) { // 512K
            logger.writeInfo("Chunked streaming mode 4096");
            connection.setFixedLengthStreamingMode(contentLength);
        }

        // multipart request headers...
        connection.setRequestMethod("POST");
        // The boundary must be the one the form writes between its parts.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + form.getBoundary());
        connection.setRequestProperty("Content-Length", "" + contentLength);

        // ...copy form data
        OutputStream out = null;
        try {
            out = connection.getOutputStream();
            form.writeTo(out);
            out.flush();
        }
        catch (IOException postError) {
            throw postError;
        }
        catch (Exception error2) {
            error2.printStackTrace();
            throw new IOException("Error on post request: " + error2);
        }
        finally {
            // Closed even when writing failed; the response is then read through the input stream.
            if (out != null) out.close();
        }

        // Reports completion only after the whole body has been written and flushed.
        onProgress(contentLength, contentLength);
        return contentLength;
    }

    /**
     * Collect data from response header.
     */
    private void readResponseHeaders(HttpURLConnection connection)
    {
        this.date = connection.getDate();
        this.lastModified = connection.getLastModified();
        // A missing or unparsable content-length gives zero.
        this.contentLength = connection.getHeaderFieldInt("content-length", 0);
        this.contentType = connection.getHeaderField("content-type");
        this.contentEncoding = connection.getContentEncoding();
        if (this.contentEncoding == null && this.contentType != null) {
           int encodingAt = this.contentType.indexOf("charset=");
           // Example: "text/html; charset=ISO-8859-1" yields "ISO-8859-1". Further parameters
           // after the value are cut off.
           if (encodingAt > 0) this.contentEncoding = this.contentType.substring(encodingAt + 8).split(";")[0].trim();
        }
        if (this.contentType != null) {
            int contentTypeEnd = this.contentType.indexOf(";");
            // Keeps only the media type, for example "text/html".
            if (contentTypeEnd > 0) this.contentType = this.contentType.substring(0, contentTypeEnd);
        }

        // merge response header into classes container:
        this.responseHeaders.clear();
        Map headerFromSocket = connection.getHeaderFields();
        if (headerFromSocket != null) {
            for (String key : (Set<String>) headerFromSocket.keySet()) {
                // The null key carries the status line and is skipped.
                if (key == null) continue;
                // Keys are lower-cased. getHeaderField returns the last value of a repeated
                // header, so only one value per name is kept.
                this.responseHeaders.put(key.toLowerCase(), connection.getHeaderField(key));
            }
        }
    }

    /**
     * Create and initialize connection, but do not open anything yet.
     */
    private HttpURLConnection openConnection(URL url) throws IOException
    {
        this.url = url;
        HttpURLConnection connection = null;
        this.logger.writeInfo("Request open " + url);

        try {
            // A non-HTTP URL fails this cast and is reported as an IOException.
            connection = (HttpURLConnection) url.openConnection();
        }
        catch (IOException error) {
            throw error;
        }
        catch (Exception error) {
            throw new IOException("Unable to open '" + url + "': " + error);
        }

        if (connection == null) throw new IOException("Unable to open connection to '" + url + "'.");

        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setAllowUserInteraction(false);
        // Output is enabled for every request; fetchString switches it off again.
        connection.setDoOutput(true); // ready to write
        connection.setDoInput(true);  // ready to read result
        connection.setUseCaches(this.useCaches);

        // this may trigger "Not Modified"
        if (this.ifModifiedSince >= 0) {
            connection.addRequestProperty("If-Modified-Since", HttpDate.formatDate(new Date(this.ifModifiedSince)));
        }

        // Every request carries the current time as its Date header.
        connection.setRequestProperty ("Date", HttpDate.formatDate(new Date()));

        // client specific headers:
        Iterator keys = this.requestHeaders.keySet().iterator();
        for (String key; keys.hasNext();) {
            key = (String) keys.next();
            // Client headers are set after the generated ones, so a client "Date" header replaces
            // the generated value.
            connection.setRequestProperty (key, (String) this.requestHeaders.get(key));
        }

        // initialize unless set explicitely:
        if (!this.requestHeaders.containsKey("User-Agent")) connection.setRequestProperty ("User-Agent", userAgent);
        if (!this.requestHeaders.containsKey("Accept"))     connection.setRequestProperty ("Accept",     "*/*");

        return connection;
    }

    // embedded
    //=================================================================================================================================

    /**
     * Inherits from 'FilterInputStream'.
     *
     * <p>Getting the connection's inputStream triggers sending the request.
     * Closing the stream will disconnect the socket.
     */
    private class ResponseInputStream extends FilterInputStream
    {
        /** To disconnect on close. */
        private final HttpURLConnection connection;

        public ResponseInputStream(HttpURLConnection connection) throws IOException {
            // getInputStream sends the request and can throw for error statuses, in which case no
            // stream is created.
            super(connection.getInputStream());
            this.connection = connection;
        }

        public void close() throws IOException
        {
            // The underlying stream is closed before the connection is disconnected.
            super.close();
            logger.writeInfo("Connection closed by closing input");
            this.connection.disconnect();
        }
    }

}
