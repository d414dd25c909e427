package com.renrolio.phl.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Base64Codec
{
  /**
   * Encodes an array of bytes into a Base64 String representation
   *
   * @param binaryData array of bytes (binary data) to be encoded.
   * @return returns a String which is the Base64 encoded data.
   */
  public static String encode(byte[] binaryData)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Base64OutputStream enc_out = new Base64OutputStream(out);
    // Encodes without line breaks so the result is a single line.
    enc_out.setLineBreaks(false);
    try
    {
      enc_out.write(binaryData);
      // close() writes the padded final block, so converting the output to a string before it
      // would drop up to two trailing bytes.
      enc_out.close();
      out.close();
    }
    catch (IOException e)
    { /* Should never happen */}
    // Encoded output consists only of ASCII characters from encodeTable.
    return out.toString();
  }


  /**
   * Decodes an encoded String of base64 characters into the original byte data.
   *
   * @param base64String is a String of characters that holds encoded data.
   * @return returns the original binary data.
   */
  public static byte[] decode(String base64String)
  {
    // Characters outside the Base64 alphabet, such as line separators, are skipped by the decoder.
    ByteArrayInputStream in = new ByteArrayInputStream(base64String.getBytes());
    Base64InputStream dec_in = new Base64InputStream(in);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      int cData = dec_in.read();
      while (cData != -1)
      {
        out.write(cData);
        cData = dec_in.read();
      }
    }
    catch (IOException e)
    { /* Invalid input ends decoding */}
    // Invalid input ends decoding quietly, and the bytes decoded up to that point are returned.
    return out.toByteArray();
  }
}
