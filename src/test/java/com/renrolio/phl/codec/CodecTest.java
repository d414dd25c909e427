/*
 * Checks Base64Codec against java.util.Base64 for one-line output and decoding, Base64OutputStream
 * for 76-character lines whose breaks the decoder skips, and XorCipher for giving the input back
 * when applied twice.
 */
package com.renrolio.phl.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renrolio.phl.cipher.XorCipher;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class CodecTest {

    /**
     * Byte i holds i cast to byte, so 256 bytes hold each byte value once.
     */
    private static byte[] allBytes(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) i;
        }
        return data;
    }

    @Test
    void base64RoundTripsOnOneLineLikeTheStandard() {
        // Lengths 0 to 3 cover every padding case: a remainder of 0, 1 or 2 bytes gives no "=",
        // "==" or "=".
        for (int length : new int[] {0, 1, 2, 3, 100, 256}) {
            byte[] data = allBytes(length);
            String encoded = Base64Codec.encode(data);
            assertEquals(Base64.getEncoder().encodeToString(data), encoded);
            assertArrayEquals(data, Base64Codec.decode(encoded));
        }
    }

    @Test
    void streamBreaksLinesAt76AndTheDecoderSkipsTheBreaks() throws Exception {
        byte[] data = allBytes(200);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Base64OutputStream encoder = new Base64OutputStream(out);
        encoder.write(data);
        encoder.close();
        // 200 bytes make 67 groups of 4 characters, 268 in all, so the stream writes lines of 76,
        // 76, 76 and 40; the split accepts "\n" or "\r\n".
        String[] lines = out.toString("US-ASCII").split("\r?\n");
        assertEquals(76, lines[0].length());
        assertEquals(76, lines[1].length());
        assertEquals(Base64.getEncoder().encodeToString(data), String.join("", lines));
        assertArrayEquals(data, Base64Codec.decode(out.toString("US-ASCII")));
    }

    @Test
    void xorTwiceGivesTheDataBack() {
        // The three key values repeat along the data, so bytes 0 and 3 both use the first one; XOR
        // with the same key twice restores each byte.
        XorCipher cipher = new XorCipher(new int[] {0x5a, 0x13, 0xff});
        byte[] line = "url=http://127.0.0.1:8080\n".getBytes();
        byte[] enciphered = cipher.xor(line);
        assertEquals((byte) ('u' ^ 0x5a), enciphered[0]);
        assertEquals((byte) ('=' ^ 0x5a), enciphered[3]);
        assertArrayEquals(line, cipher.apply(enciphered));
    }
}
