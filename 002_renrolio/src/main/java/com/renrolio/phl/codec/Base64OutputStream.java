/*
 * Encodes bytes written to it as Base64 text on the wrapped stream. Incoming bytes are shifted
 * into buffer while groupLength counts them, and every third byte turns the 24 collected bits into
 * four characters through ENCODE_TABLE. lineLength tracks the characters on the current line, so a
 * line separator can follow each 76. Bytes that do not fill a group wait in buffer until close
 * pads them with '=' into a last block, so close must be called for the output to be complete.
 */
package com.renrolio.phl.codec;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends FilterOutputStream {

    /**
     * When false, no separator is written, but lineLength still wraps to 0 at 76.
     */
    private boolean lineBreaks = true;
    private boolean flushPending = false;
    private int groupLength = 0;
    private int buffer = 0;
    private int lineLength = 0;
    /**
     * The index is the 6-bit value; the final '=' is never reached by the 0x3f masks used here.
     */
    public static final byte[] ENCODE_TABLE = {
        (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E',
        (byte) 'F', (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J',
        (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O',
        (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T',
        (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y',
        (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd',
        (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i',
        (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n',
        (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's',
        (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x',
        (byte) 'y', (byte) 'z', (byte) '0', (byte) '1', (byte) '2',
        (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
        (byte) '8', (byte) '9', (byte) '+', (byte) '/', (byte) '='
    };
    /**
     * Taken from the platform, so with lineBreaks on the encoded text differs between systems.
     */
    private byte[] lineSeparator = System.getProperty("line.separator").getBytes();
    private byte[] encoded = new byte[4];

    public Base64OutputStream(OutputStream output) {
        super(output);

        if (output == null) {
            throw new NullPointerException();
        }
    }

    public void write(final int ch) throws IOException {
        // Earlier bytes move up 8 bits per call, so after the third call the first byte sits in
        // bits 16 to 23.
        buffer = buffer << 8 | ch & 0xff;
        groupLength++;

        if (groupLength == 3) {
            encodeGroup();
        }
    }

    public void write(byte[] buff, int offset, int len) throws IOException {

        // Complete the pending group first.
        while (groupLength < 3 && len > 0) {
            buffer = buffer << 8 | buff[offset++] & 0xff;
            groupLength++;
            len--;
        }

        if (groupLength == 3) {
            encodeGroup();
        }

        // Main loop writing groups of 3.
        while (len >= 3) {
            buffer = buffer << 8 | buff[offset++] & 0xff;
            buffer = buffer << 8 | buff[offset++] & 0xff;
            buffer = buffer << 8 | buff[offset++] & 0xff;

            encoded[3] = ENCODE_TABLE[buffer & 0x3f];
            buffer >>= 6;
            encoded[2] = ENCODE_TABLE[buffer & 0x3f];
            buffer >>= 6;
            encoded[1] = ENCODE_TABLE[buffer & 0x3f];
            buffer >>= 6;
            encoded[0] = ENCODE_TABLE[buffer & 0x3f];
            out.write(encoded);
            lineLength += 4;

            // lineLength grows by 4 and 76 is a multiple of 4, so the equality test is met after
            // every 19 blocks.
            if (lineLength == 76) {
                if (lineBreaks) {
                    out.write(lineSeparator);
                }
                lineLength = 0;
            }
            len -= 3;
        }

        // Keep the remaining bytes for the next group.
        while (groupLength < 3 && len > 0) {
            buffer = buffer << 8 | buff[offset++] & 0xff;
            groupLength++;
            len--;
        }
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void flush() throws IOException {
        // A partial group is padded here only when flushPending is set; otherwise flush passes
        // straight to the wrapped stream and buffered bytes wait for close.
        if (flushPending) {
            encodePadding();
            groupLength = 0;
            buffer = 0;
            lineLength = 0;
        }
        out.flush();
    }

    public void close() throws IOException {
        // Writes the padded last block when one or two bytes are pending, before the wrapped
        // stream is closed.
        encodePadding();
        out.close();
    }

    public void setLineBreaks(boolean lineBreaksP) {
        lineBreaks = lineBreaksP;
    }

    /**
     * Reads buffer as three bytes, most significant first, and emits one character per 6 bits from
     * the top; bytes 77, 97 and 110 form 0x4D616E and encode as "TWFu". Clearing groupLength and
     * buffer starts the next group empty.
     */
    private void encodeGroup() throws IOException {
        encoded[3] = ENCODE_TABLE[buffer & 0x3f];
        buffer >>= 6;
        encoded[2] = ENCODE_TABLE[buffer & 0x3f];
        buffer >>= 6;
        encoded[1] = ENCODE_TABLE[buffer & 0x3f];
        buffer >>= 6;
        encoded[0] = ENCODE_TABLE[buffer & 0x3f];

        groupLength = 0;
        buffer = 0;

        // write the 4 char block
        out.write(encoded);
        lineLength += 4;

        if (lineLength == 76) {
            if (lineBreaks) {
                out.write(lineSeparator);
            }

            lineLength = 0;
        }
    }

    private void encodePadding() throws IOException {
        switch (groupLength) {
            case 0: {
                return;      // No pending group bits.
            }
            // One byte has 8 bits; shifting left by 4 makes 12, which is two characters followed
            // by two '='. Byte 65 gives 1040, so characters 16 and 16, giving "QQ==".
            case 1: {
                buffer <<= 4;
                encoded[2] = (byte) '=';
                encoded[1] = ENCODE_TABLE[buffer & 0x3f];
                buffer >>= 6;
                encoded[0] = ENCODE_TABLE[buffer & 0x3f];
                break;
            }
            // Two bytes give 16 bits; shifting by 2 makes 18, which is three characters and one
            // '='. Bytes 77 and 97 give 79236, so characters 19, 22 and 4, giving "TWE=".
            case 2: {
                buffer <<= 2;
                encoded[2] = ENCODE_TABLE[buffer & 0x3f];
                buffer >>= 6;
                encoded[1] = ENCODE_TABLE[buffer & 0x3f];
                buffer >>= 6;
                encoded[0] = ENCODE_TABLE[buffer & 0x3f];
                break;
            }
        }
        // Always write with padding.
        encoded[3] = (byte) '=';
        // Write the last block
        out.write(encoded);
        lineLength += 4;
        if (lineLength == 76) {
            if (lineBreaks) {
                out.write(lineSeparator);
            }
            lineLength = 0;
        }
        // With the group cleared, a second close writes no further block.
        groupLength = 0;
        buffer = 0;
    }
}
