/*
 * XORs each input byte with the key, restarting the key from its first entry when it runs out;
 * applying it twice restores the data.
 */
package com.renrolio.phl.cipher;

public class XorCipher {

	private final int[] _key;

	public XorCipher(final int[] key) {
		_key = key;

	}// XorCipher

	public byte[] xor(final byte[] data) {
		final int datasize = data.length;
		final int keysize = _key.length;
		int i = 0;
		int r = 0;
		final byte[] res = new byte[datasize];

		while (i < datasize) {
			if (r >= keysize) {
				r = 0;
			}
			// Only the low eight bits of each key int are used.
			res[i] = (byte) (((data[i] ^ (0x00FF & _key[r])) & 0x00FF));
			i++;
			r++;
		}

		return res;
	}// xor

	public byte[] apply(final byte[] data) {
		return xor(data);
	}// apply
}
