/*
 * Converts between byte arrays and Base64 strings in memory by way of the stream codecs, with line
 * breaks off so the result is a single line.
 */
package com.renrolio.phl.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Base64 {
    public static String encode(byte[] bits) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Base64OutputStream encoder = new Base64OutputStream(out);
        encoder.setLineBreaks(false);
        try {
            encoder.write(bits);
            // close writes the padded last block; without it, up to two trailing bytes would be
            // missing from the result.
            encoder.close();
            out.close();
        } catch(IOException ioe) {
        }
        return out.toString();
    }
    
    public static byte[] decode(String b64) {
        // The decoder skips characters outside the alphabet, such as whitespace, and an empty
        // string yields an empty array.
        ByteArrayInputStream in = new ByteArrayInputStream(b64.getBytes());
        Base64InputStream decoder = new Base64InputStream(in);
        ByteArrayOutputStream bits = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = decoder.read()) != -1) {
                bits.write(b);
            }
        } catch(IOException ioe){
        }
        return bits.toByteArray();
    }
}
