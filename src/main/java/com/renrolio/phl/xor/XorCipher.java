package com.renrolio.phl.xor;

public class XorCipher {

    private final int[] key;

    public XorCipher(int[] key) {
        this.key = key;
    }

    // XORs each byte with the low byte of the key, repeating the key as needed
    public byte[] xorBytes(byte[] src) {
        final int srcLength = src.length;
        final int keyLength = key.length;

        byte[] cipherText = new byte[srcLength];

        for (int i = 0, j = 0; i < srcLength; i++, j++) {
            if (j >= keyLength) {
                j = 0;
            }
            int x = src[i] ^ (key[j] & 0xFF);
            cipherText[i] = (byte) (x & 0xFF);
        }

        return cipherText;
    }

    public byte[] process(byte[] src) {
        return xorBytes(src);
    }

}
