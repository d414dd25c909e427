/*
 * Decodes Base64 text read from the wrapped stream back into bytes, four alphabet characters at a
 * time. decodeGroup pulls characters until it has a full group and skips any that are outside the
 * alphabet, such as line breaks. It leaves up to three bytes in decoded, and both read methods
 * hand those out through readPos, refilling only once readPos reaches decodedCount. Once the
 * wrapped stream ends, endOfStream stays set and every later read returns -1.
 */
package com.renrolio.phl.codec;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Base64InputStream extends FilterInputStream {

    /**
     * Bytes of the current group as values 0 to 255; only the first decodedCount entries are
     * valid, and readPos marks the next one to hand out.
     */
    private final int[] decoded = new int[3];
    private int readPos = 0;
    private boolean endOfStream;
    private int decodedCount = 0;

    public Base64InputStream(InputStream input) {
        super(input);
        if (input == null) {
            throw new NullPointerException();
        }
    }

    public int read() throws IOException {
        if (readPos >= decodedCount) {
            decodeGroup();
        }
        if (endOfStream) {
            return -1;
        } else {
            // The stored value is already masked to 0..255, so a data byte is never confused with
            // the -1 end marker.
            return decoded[readPos++];
        }
    }

    public int read(byte[] buff) throws IOException {
        return read(buff, 0, buff.length);
    }

    public int read(byte[] buff, int offset, int len) throws IOException {

        if (endOfStream) {
            return -1;
        }

        int bytesRead = 0;

        // First read whatever is left from the last decoding operation.
        while (bytesRead < len && readPos < decodedCount) {
            buff[offset + bytesRead++] = (byte) decoded[readPos++];
        }

        // Read from the stream while a whole group of three bytes still fits.
        while (len - bytesRead >= decoded.length) {
            // Earlier loops have drained decoded by now, so refilling it here overwrites no unread
            // byte.
            decodeGroup();

            if (endOfStream) {
                // A call that found only the end of the input reports it as -1.
                return bytesRead == 0 ? -1 : bytesRead;
            }

            while (readPos < decodedCount) {
                buff[offset + bytesRead++] = (byte) decoded[readPos++];
            }
        }

        // If there is a partial group left.
        if (!endOfStream) {
            // With less than three bytes of room, one more group is decoded and copied only as far
            // as len allows; the rest stay in decoded for the next call.
            if (readPos >= decodedCount) {
                decodeGroup();
            }

            while (!endOfStream && bytesRead < len && readPos < decodedCount) {
                buff[offset + bytesRead++] = (byte) decoded[readPos++];
            }
        }

        return bytesRead;
    }

    public boolean markSupported() {
        return false;
    }

    public int available() {
        throw new RuntimeException("Base64DecodeStream.available is not supported.");
    }

    public void reset() {
    }

    private void decodeGroup() throws IOException {
        // Reset the position in this frame.
        readPos = 0;

        // bits collects 6 bits per character, with the first character ending up highest.
        int charsFound = 0;
        int bits = 0;

        // A padding char ends the group.
        readLoop:
        while (charsFound < 4) {
            int ch = in.read();

            // decodedCount is left as it was; callers test endOfStream before touching decoded.
            if (ch == -1) {
                endOfStream = true;
                return;
            }

            int digit;
            switch (digit = decodeDigit(ch)) {
                case -1: {
                    continue;
                }
                case -2: {
                    // '=' is only accepted after two or three characters; after zero or one the
                    // group cannot hold a single byte, so the input is rejected.
                    if (charsFound == 2 || charsFound == 3) {
                        break readLoop;
                    }
                    throw new IOException("Invalid placement of '=' in the stream");
                }
                default: {
                    bits = bits << 6 | digit;
                    charsFound++;
                    break;
                }
            }
        }

        // Set the number of valid bytes left in the decoded frame.
        if (charsFound == 4) {
            // Four characters give 24 bits, split from low to high; "TWFu" gives 0x4D616E, that is
            // bytes 77, 97 and 110.
            decodedCount = 3;
            decoded[2] = bits & 0xff;
            bits >>= 8;
            decoded[1] = bits & 0xff;
            bits >>= 8;
            decoded[0] = bits & 0xff;
        } else if (charsFound == 2) {
            // Two characters hold 12 bits, of which the top 8 are data; "QQ==" gives 16<<6|16 =
            // 1040, and 1040>>4 = 65.
            decodedCount = 1;
            in.read();      // Discard the second padding char.
            decoded[0] = bits >> 4 & 0xff;
        } else {
            // Three characters hold 18 bits, the low 2 being padding; "TWE=" gives 79236, which
            // shifted by 2 is 19809, so bytes 77 and 97.
            decodedCount = 2;
            bits >>= 2;
            decoded[1] = bits & 0xff;
            bits >>= 8;
            decoded[0] = bits & 0xff;
        }
    }

    /**
     * Maps a character to its 6-bit value: 'A'-'Z' to 0-25, 'a'-'z' to 26-51, '0'-'9' to 52-61,
     * '+' to 62 and '/' to 63; '=' gives -2, and anything else gives -1, which decodeGroup skips.
     */
    private final int decodeDigit(final int value) {

        if (value >= 'A' && value <= 'Z') {
            return value - 'A';
        }
        if (value >= 'a' && value <= 'z') {
            return 26 + (value - 'a');
        }
        if (value >= '0' && value <= '9') {
            return 52 + (value - '0');
        }
        if (value == '+') {
            return 62;
        }
        if (value == '/') {
            return 63;
        }
        if (value == '=') {
            return -2;
        }
        return -1;
    }
}
