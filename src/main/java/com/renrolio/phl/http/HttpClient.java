package com.renrolio.phl.http;

import com.renrolio.phl.file.MimeType;
import com.renrolio.phl.proxy.ProxyConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HttpClient for fetching resources and form posting without using java net packages for URL
 * and proxy - that is, it is a "low level" client. This client opens a socket and talks
 * to the server using basic http, through the proxy if configured.<br>
 * Multi-part posts can contain strings, files, byte arrays and ByteArrayOutputStream data;
 * files are streamed directly from disk.<p>
 * The proxy config is read by using ProxyConfig and its authentication is sent if present.
 * If using a proxy host, <code>Proxy-Connection: keep-alive</code> is sent unless that header
 * is set; without a proxy host, <code>Connection: close</code> is sent.
 */
public class HttpClient {

    /**
     * HTTP requires CRLF after the request line, each header and each multipart header line.
     */
    private final String crlf = "\r\n";
    
	/**
	 * Insertion order is kept, so headers go out in the order they were set.
	 */
	private final LinkedHashMap requestHeaders = new LinkedHashMap();
	/**
	 * Both the sizing pass and the writing pass iterate this map, and they rely on the same order
	 * so headers[i] and footers[i] belong to field i.
	 */
	private final LinkedHashMap formFields = new LinkedHashMap();
	
    /**
     * -1 means no If-Modified-Since header. Any value of 0 or more, including the epoch, sends
     * one.
     */
    private long ifModifiedSince = -1L; 

    // NB: set while parsing the response in 'openStream'
    private int statusCode = 0; 
    private long serverDate = 0;
	private long lastModified = 0L;
	/**
	 * Keys are stored lowercased, which makes getHeader case-insensitive.
	 */
	private Map responseHeaders = new LinkedHashMap();
    
	private String charset = "UTF-8";
	
    /**
     * Set a request header, the value must not be null.
     */
    public void setHeader(String name, String value) {
        // Rejected here so the header loop never writes a null value.
        if(value==null) { throw new NullPointerException(); }
        this.requestHeaders.put(name, value);
    }
    
    /**
     * Epoch ims timestamp, if invoked, set value into http if-modified-since header.
     */
    public void setIfModifiedSince(long when) {
        this.ifModifiedSince = when;
    }
    
	/**
	 * Get the http status code from the last connection, valid after openStream has returned.
	 */
	public int getStatusCode() {
		return this.statusCode;
	}

	/**
	 * Get last modified from headers.
	 */
	public long getLastModified() {
	    return this.lastModified;
	}

    /**
     * True if status code is 200.
     */
    public boolean isOk() {
        return this.statusCode == 200;
    }

    /**
     * True if status code is 304.
     */
    public boolean isNotModified() {
        return this.statusCode == 304;
    }

	/**
	 * Get a response header by name (case-insensitive), null if not exists.
	 */
	public String getHeader(String name) {
		return (String)this.responseHeaders.get(name.toLowerCase());
	}

    /**
     * Open a resource at a url - just uses defaults, for standard http url.
     */
    public InputStream open(String spec) throws IOException {
        URL url = new URL(spec);

        int port = url.getPort();
        // getPort() is -1 when the URL names no port; 80 is used then.
        if(port==-1) { port = 80; }
        
        return this.openStream(url, port);
    }
    
	/**
	 * Open a http url and return an input stream, io errors and underlying net exceptions sent up.
	 * If a proxy host is configured, then the socket uses that host:port
	 * instead and the full url is sent in the request line.
	 */
	public InputStream openStream(URL url, int port) 
		throws IOException 
	{
		// sanity check url port against the given port.
		int urlPort = url.getPort();
		// A URL without an explicit port accepts any given port. An explicit one must match
		// exactly.
		if(urlPort!=-1 && port!=urlPort) { 
			throw new IllegalArgumentException("Url port '"+urlPort+"' different to specified port '"+port+"'."); 
		}
		
		ProxyConfig pc = ProxyConfig.forUrl(url);
		
		int p = (pc != null) ? pc.getPort() : port;
		String h = (pc != null) ? pc.getHost() : url.getHost();
		
		Socket s = null;
		OutputStream out = null;
		try {
			// Connect waits up to 30000 ms and yields null on timeout or failure, handled just
			// below.
			SocketOpener so = new SocketOpener(h, p, 30000);
			s = so.connect();
			
			if(s != null) { out = s.getOutputStream(); }
			if(s==null || out==null) {
			    if(pc != null) { 
                    throw new IOException("Unable to open connection to proxy '"+h+":"+p+"' for POST to '"+url+"'.");
			    }
			    else {
                    throw new IOException("Unable to open connection to '"+url+"'.");
			    }
			}
			
			// Any form field switches the request to POST.
			String method = this.formFields.size() > 0 ? "POST" : "GET";
			if(pc != null) {
				// Through a proxy the request line carries the absolute URL.
				out.write(this.encode(method+" "+url+" HTTP/1.0"+this.crlf));
				// The port is appended only when it is not 80, e.g. port 8080 gives "Host:
				// h:8080".
				out.write(this.encode("Host: "+url.getHost()+(port == 80 ? "" : ":"+port)+this.crlf));
				if(pc.getAuth() != null) {
				    out.write(this.encode("Proxy-Authorization: Basic "+pc.getAuth()+this.crlf));
				}
				// containsKey is case-sensitive, so only the exact name "Proxy-Connection"
				// suppresses this default; the same holds for User-Agent and Accept below.
				if(!this.requestHeaders.containsKey("Proxy-Connection")) {
                    out.write(this.encode("Proxy-Connection: keep-alive"+this.crlf));
				}
			}
			else {
				// getFile() includes any query string. An empty path becomes "/".
				String file = url.getFile().length() == 0 ? "/" : url.getFile();
				out.write(this.encode(method+" "+file+" HTTP/1.0"+this.crlf));
				out.write(this.encode("Host: "+url.getHost()+(port == 80 ? "" : ":"+port)+this.crlf));
			    out.write(this.encode("Connection: close"+this.crlf));
			}
	
	        if(this.ifModifiedSince >= 0L) {
	            Date ims = new Date(this.ifModifiedSince);
	            out.write(this.encode("If-Modified-Since: "+HttpDate.formatDate(ims)+this.crlf));
	        }
	        
			// Caller headers follow the built-in ones.
			Iterator iter = this.requestHeaders.keySet().iterator();
			while(iter.hasNext()) {
				String k = (String)iter.next();
				String v = (String)this.requestHeaders.get(k);
				out.write(this.encode(k+": "+v+this.crlf));
			}
	        
	        
	        if(!this.requestHeaders.containsKey("User-Agent")) {
                out.write(this.encode("User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows XP)"+this.crlf));
	        }
	        
	        if(!this.requestHeaders.containsKey("Accept")) {
                out.write(this.encode("Accept: */*"+this.crlf));
	        }

	        
	        // set up form - get len first and then content.
	        // flen counts the field data, hflen the part headers and footers.
	        int flen = 0;
	        int hflen = 0;
	        
	        if(this.formFields.size() > 0) {
	            // Indexed by iteration position, so the writing pass can reuse each part's header
	            // and footer.
	            String headers [] = new String [this.formFields.size()];
				String footers [] = new String [this.formFields.size()];
	
	            // calculate length in order to set header
				int flast = 0;
				Iterator fieldNames = this.formFields.keySet().iterator();
				while(fieldNames.hasNext()) {
					String next = (String)fieldNames.next();
					Object o = this.formFields.get(next);
					// Each part opens with "--" plus the boundary declared in the Content-type
					// line.
					headers[flast] = "----00000000formdata000000formdata000000formdata"+crlf;
					if(o instanceof String) {
						String sv = (String)o;
						headers[flast] += 
							  "Content-disposition: form-data; name=\""+next+"\""+crlf+crlf;
						// flen counts encoded bytes, not characters; in UTF-8, "héllo" adds 6.
						flen += this.encode(sv).length;
						footers[flast] = crlf;
					}
					else if(o instanceof File) {
						File file = (File)o;
						MimeType mt = new MimeType(file);
						String mime = mt.getMimeType() == null ? "application/octet-stream" : mt.getMimeType();
		                Date moddate = new Date(file.lastModified());
						
		                headers[flast] += 
		                    "Content-disposition: form-data; name=\""+next+"\"; filename=\""+file.getName()+"\"; "
		                    +"modification-date=\""+HttpDate.formatDate(moddate)+"\""+"; size="+file.length()+crlf;
						headers[flast] += "Content-type: "+mime+""+this.crlf+this.crlf;
						// The size is read now and the file is streamed later. If the file changes
						// size in between, the sent body no longer matches Content-length.
						flen += file.length();
						footers[flast] = this.crlf;
					}
					else if(o instanceof byte[]) {
						byte [] bytes = (byte[])o;
						headers[flast] += 
						  "Content-disposition: form-data; name=\""+next+"\"; filename=\"data\"; size="+bytes.length+this.crlf;
						headers[flast] += "Content-type: application/octet-stream"+this.crlf+this.crlf;
						flen += bytes.length;
						footers[flast] = crlf;
					}
					else if(o instanceof ByteArrayOutputStream) {
						ByteArrayOutputStream baos = (ByteArrayOutputStream)o;
						headers[flast] += 
						  "Content-disposition: form-data; name=\""+next+"\"; filename=\"data\"; size="+baos.size()+this.crlf;
						headers[flast] += "Content-type: application/octet-stream"+this.crlf+this.crlf;
						flen += baos.size();
				   		footers[flast] = crlf;
					}
					else {
						// Thrown during the sizing pass, before the Content-type and
						// Content-length lines are written.
						throw new IllegalArgumentException("ERROR SocketPost.post: unsupported type '"+o.getClass().getName()+
								"' for request value of '"+next+"'.");
					}
					
					// String.length() counts characters. It equals the byte count only while names
					// and header text are single-byte characters.
					hflen += headers[flast].length() + footers[flast].length();
					flast++;
				}

				// add in boundry string last length.
				String lastBoundry = "----00000000formdata000000formdata000000formdata--";
				// Adds the closing delimiter and its CRLF to the header bytes.
				int hlen = hflen + lastBoundry.length() + crlf.length();

				// write content type and length
				out.write(this.encode("Content-type: multipart/form-data; boundary=--00000000formdata000000formdata000000formdata"+crlf));
				
				// Content-length is payload bytes plus part headers and footers plus the closing
				// delimiter.
				out.write(this.encode("Content-length: "+(flen+hlen)+crlf));
				
				// The blank line ends the request headers; the multipart body follows.
				out.write(this.encode(crlf));

				int off = 0;
				int fidx = 0;
				
				byte [] buffer = new byte [4096];
	            Iterator fields = this.formFields.keySet().iterator();
	            while(fields.hasNext()) {
	                // off counts payload bytes only, so after the last part it equals flen.
	                this.onProgress(off, flen);
	                
	                String next = (String)fields.next();
	                Object o = this.formFields.get(next);
	                if(o instanceof String) {
	                    String sv = (String)o;
						out.write(this.encode(headers[fidx]));
						byte [] stb = this.encode(sv);
						out.write(stb);
						off += stb.length;
						out.write(this.encode(footers[fidx]));
				   		out.flush();
	                }
	                else if(o instanceof File) {
	                    File file = (File)o;
						out.write(this.encode(headers[fidx]));
						FileInputStream fis = null;
	  
	                    try {
	                        fis = new FileInputStream(file);
	                        for(int len;(len=fis.read(buffer)) != -1;) {
	                            out.write(buffer,0,len);
	                            out.flush();
	                            off += len;
	                            this.onProgress(off, flen);
	                        }
	                    } finally { 
	                        // Close errors are ignored so they cannot replace an exception from
	                        // the copy loop.
	                        if(fis != null) { try { fis.close(); } catch(IOException ioe) { } }
	                    }
				   		
				   		out.write(this.encode(footers[fidx]));
				   		out.flush();
	                }
	                else if(o instanceof byte[]) {
	                    byte [] bytes = (byte[])o;
						out.write(this.encode(headers[fidx]));
	                    out.write(bytes);
	                    off += bytes.length;
						out.write(this.encode(footers[fidx]));
				   		out.flush();
	                }
	                else if(o instanceof ByteArrayOutputStream) {
	                    ByteArrayOutputStream baos = (ByteArrayOutputStream)o;
						out.write(this.encode(headers[fidx]));
	                    baos.writeTo(out);
	                    off += baos.size();
						out.write(this.encode(footers[fidx]));
				   		out.flush();
	                }
	                else {
	                    throw new IllegalArgumentException("ERROR SocketPost.post: unsupported type '"+o.getClass().getName()+
	                            "' for request value of '"+next+"'.");
	                }
	                fidx++;
	            }
	
	            // The closing delimiter ends with "--" to mark the last part.
	            out.write(this.encode(lastBoundry+crlf));
				out.flush();
			    // report the final progress
	            this.onProgress(off, flen);
			}
			else {
				// end of the header.
				out.write(this.encode(this.crlf));
				out.flush();
			}
	
			// Cleared so the finally block does not close the stream. Closing a socket's output
			// stream closes the socket, and the response still has to be read.
			out = null;
			
	        // Closing the returned stream also closes the socket.
	        SocketStream in = new SocketStream(this, s);
	        
			// For other protocols the stream is returned unparsed, headers included.
			if("http".equalsIgnoreCase(url.getProtocol())) {
				// Headers of an earlier response must not be reported for this one.
				this.responseHeaders.clear();
	            // parse the headers 
	            do {
	                // Reads one byte at a time up to LF. At end of stream the line is empty, so
	                // the loop ends as at the header end.
	                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	                // get next line (up to LF)
	                for(int next=in.read(); next != '\n' && next != -1; next=in.read()) { buffer.write(next); }

	                // trim() drops the CR that precedes LF.
	                String headLine = buffer.toString("UTF-8").trim();

	                // exit on header end.
	                if(headLine.length() == 0) {
	                    break;
	                }

	                // the HTTP status code always comes in the first header
	                if(headLine.startsWith("HTTP/1.")) {
	                    // Example: "HTTP/1.1 304 Not Modified" gives 304.
	                    this.statusCode = this.parseStatusLine(headLine);
	                }
	                else {
	                    // other headers are name/content pairs
	                    int col = headLine.indexOf(":");
	                    // Lines without a colon are skipped. The split is at the first colon, so
	                    // values containing colons stay whole.
	                    if(col >= 0) {
	                        String key = headLine.substring(0, col);
	                        String value = headLine.substring(col+1);
	                        
	                        // A repeated header name keeps its last value.
	                        this.responseHeaders.put(key.toLowerCase(), value.trim());
	                    }
	                }
	            } while(true);

				// 0 when the header is missing or unparseable.
				this.serverDate = this.getDateHeader("date", 0L);
				this.lastModified = this.getDateHeader("last-modified", 0L);
				
				if(this.statusCode == 404) {
					// Only 404 raises an exception. Other codes return the stream, and the caller
					// checks getStatusCode().
					try { s.close(); } catch(IOException ioe) { }
					throw new FileNotFoundException("Remote File '"+url+"' not found.");
				}

			}
			
			return in;
		}
		catch(IOException ioe) {
			// The stream was not handed over, so the socket is closed here.
			if(s != null) { try { s.close(); } catch(IOException ce) { } }
			throw ioe;
		}
		finally {
			// Non-null only if an exception came before the stream was handed over; closing it
			// then also closes the socket.
			if(out != null) { out.close(); }
		}
	}
	
	
	/**
	 * Encode with the charset, falling back to the platform default.
	 */
	private final byte [] encode(String s) {
	    byte [] b = null;
	    // An unknown charset name falls back to the platform default encoding.
	    try { b = s.getBytes(this.charset); }
	    catch(UnsupportedEncodingException uee) { b = s.getBytes(); }
	    return b;
	}

	
	/**
	 * Report progress when doing multi-part post uploads.
	 */
	public void onProgress(int done, int total) {
	}

	/**
	 * Parse the HTTP status line, -1 if it cannot be parsed.
	 */
	private int parseStatusLine(String line) {
		if(line.startsWith("HTTP/1.")) {
			int spot = line.indexOf(' ');
			if(spot > 0) {
				int spot2 = line.indexOf(' ', spot+1);
				if(spot2 < 0) { spot2 = line.length(); }
				try {
					// The code is the text between the first and second space, or up to the end
					// when there is no reason phrase. The field is assigned as a side effect.
					return this.statusCode = Integer.parseInt(line.substring(spot+1, spot2));
				}
				catch(NumberFormatException nfe) {
					// A non-numeric code yields -1.
					return -1;
				}
			}
		}
		return -1;
	}

	/**
	 * Get any date from a captured header, the fallback if missing or unparseable.
	 */
	private long getDateHeader(String name, long fallback) {
		long ms = fallback;
		String date = this.getHeader(name);
		if(date==null) {
			return ms;
		}

		try {
			// Any failure, including ParseException, leaves the fallback in place.
			ms = HttpDate.parseDate(date).getTime();
		}
		catch(Exception exc) {
			System.err.println("Bad header date '"+date+"' using fallback '"+fallback+"'.");
		}

		return ms;
	}

	/**
	 * Closes the socket when the stream is closed.
	 */
	private static class SocketStream 
		extends FilterInputStream
	{
		private final Socket socket;
		private final HttpClient owner;
		
		public SocketStream(HttpClient owner, Socket socket) throws IOException {
			super(socket.getInputStream());
			this.owner = owner;
			this.socket = socket;
		}
		
		public void close() throws IOException {
			// Closing the wrapped stream closes the socket as well; the second close has no
			// further effect.
			super.close();
			this.socket.close();
		}
	}

}
