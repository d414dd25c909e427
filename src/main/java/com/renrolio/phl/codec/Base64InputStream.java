package com.renrolio.phl.codec;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The Base64InputStream will decode bytes fed in Base64 encoding, reading the
 * 4-byte frames and delivering the decoded 3 byte data frames. If the end of
 * stream has been reached, -1 is returned.
 * <p/>
 * All the read methods perform the same way as the superclass, except that the
 * bytes are decoded.
 * <p/>
 * If you wish to use the Base64Input/Output Streams in conjunction with a buffer,
 * please use a Java BufferedInput/OutputStream so that the efficiency can be
 * improved.
 *
 *
 * @see Base64OutputStream
 */
public class Base64InputStream extends FilterInputStream
{

  /** Decoded bytes of the current frame. */
  private final int[] decodeBuf = new int[3];

  /** Position in the decodeBuf array indicating the next byte to read. */
  private int bufPos = 0;

  /** Flag indicating whether or not the end of file has been reached. */
  private boolean eof;

  /** Position of the last byte in the decodeBuffer. */
  private int bufLimit = 0;

  /**
   * Constructor setting up the base64 decoding stream that links to InputStream
   * in.
   *
   * @param in is the InputStream link to the under laying data that needs to be
   *           decoded.
   */
  public Base64InputStream(InputStream in)
  {
    super(in);
    if ((in) == null)
      throw new NullPointerException();
  }

  /**
   * Read a byte from the decoding stream.
   *
   * @return the value (0-255) read from the stream, or -1 if there is no data
   *         left to decode (end of d stream).
   * @throws IOException if there is a problem with an under layin stream.
   */
  @Override
  public int read() throws IOException
  {
    /* Refill the buffer when it is exhausted. */
    if (bufPos >= bufLimit)
    {
      // fillBuffer may set eof instead of filling, which is checked next.
      fillBuffer();
    }

    /* Return the fetched byte from the buffer if there is one. */
    if (eof)
    {
      // Once eof is set, every read returns -1. Characters of an incomplete frame cut off by the
      // end of input are dropped.
      return -1;
    }
    else
    {
      return decodeBuf[bufPos++];
    }
  }

  /**
   * Reads multiple bytes from the Stream into the provided byte array.
   *
   * @param byteArray array to fill with bytes from the stream.
   * @return the number of bytes or -1 if the stream is at end of file.
   * @throws IOException if there is a problem reading from the stream.
   */
  @Override
  public int read(byte[] byteArray) throws IOException
  {
    return read(byteArray, 0, byteArray.length);
  }

  /**
   * Read up to <code>len</code> bytes storing them into the provided byte array
   * starting in the array's <code>offset</code> position.
   *
   * @param byteArray byte array to fill with bytes from the stream.
   * @param offset    position in the array to start inserting bytes.
   * @param len       max number of bytes to read from the stream.
   * @return the number of bytes read or -1 if the stream is at end of file.
   * @throws IOException if there is a problem reading from the stream.
   */
  @Override
  public int read(byte[] byteArray, int offset, int len) throws IOException
  {

    if (eof)
    {
      return -1;
    }
    int read = 0;

    /* Fill from current buffer */
    while (read < len && bufPos < bufLimit)
    {
      // Hands out bytes left in the current frame first.
      byteArray[offset + read++] = (byte) decodeBuf[bufPos++];
    }
    /*
    * Decode whole frames while there is room for a complete one, i.e. the
    * number of bytes still needed is at least decodeBuf.length = 3.
    */
    while ((len - read) >= decodeBuf.length && !eof)
    {
      // Frames are decoded straight into the array only while three bytes still fit. A padded
      // frame may add just one or two bytes.
      fillBuffer();
      if (eof)
        break;
      while (bufPos < bufLimit)
      {
        byteArray[offset + read++] = (byte) decodeBuf[bufPos++];
      }
    }

    /* handle incomplete at end of stream */
    if (!eof)
    {
      /* Decode the next frame if the buffer is exhausted */
      if (bufPos >= bufLimit)
      {
        // The next frame may hold more bytes than still fit; the rest stays buffered for the
        // following read.
        fillBuffer();
      }

      /* Copy what still fits */
      while (!eof)
      {
        if (read < len && bufPos < bufLimit)
        {
          byteArray[offset + read++] = (byte) decodeBuf[bufPos++];
        }
        else
        {
          break;
        }
      }
    }
    // A call that found only the end of the input reports it as -1, not as 0 bytes read.
    return (read == 0 && eof && len > 0) ? -1 : read;
  }

  /**
   * Returns true if the stream can support the mark and reset operations. This
   * stream does not support this operation, so the return value is false.
   *
   * @return true if reset and mark are supported; false otherwise.
   */
  @Override
  public boolean markSupported()
  {
    return false;
  }

  /**
   * The number of available bytes cannot be determined ahead of time, so this
   * method is not implemented and will throw a runtime exception.
   *
   * @return number of bytes available to read.
   * @throws RuntimeException if called.
   */
  @Override
  public int available()
  {
    throw new RuntimeException("Base64DecodeStream.available is not supported.");
  }

  /**
   * Operation is not meaningful for this type stream and will have no
   * side-effect.
   *
   * @see Base64InputStream#markSupported()
   */
  @Override
  public void reset()
  {
    // do nothing, cant reset the stream
  }

  /**
   * Fills the decoding buffer with the bytes of the next frame. This reads
   * until four Base64 characters have been read or a '=' padding character
   * ends the frame. If the underlying stream ends first, the eof flag is set.
   *
   * @throws IOException if there is a problem reading from the underlaying
   *                     stream.
   */
  private void fillBuffer() throws IOException
  {
    // bufLimit keeps the previous frame's value until a frame completes. If input ends first, eof
    // stops the stale bytes from being read.
    bufPos = 0;
    int b;
    int frame = 0;
    int pos = 0;

    decoding:
    while (pos < 4)
    {
      if ((b = in.read()) == -1)
      {
        eof = true;
        return;
      }
      switch (b = decodeChar(b))
      {
        /* '=' padding ends the frame */
        case -2:
          // '=' is accepted only after two or three data characters, as in "TQ==" or "TWE=".
          if (pos == 2 || pos == 3)
          {
            break decoding;
          }
          else
          {
            throw new IOException("Invalid placement of '=' in the stream");
          }
        // Skipping non-alphabet characters lets line-broken encoder output decode.
        case -1: //Not a Base64 character, ignore it
          break;
        default:
          // Appends six bits, so after four characters the frame holds 24 bits.
          frame = (frame << 6) | b;
          pos++;
      }
    }

    /* If we pulled out 4 pieces, we have a complete frame. */
    if (pos == 4)
    {
      bufLimit = 3;
      decodeBuf[2] = frame & 0xFF;
      frame >>= 8;
      decodeBuf[1] = frame & 0xFF;
      frame >>= 8;
      decodeBuf[0] = frame & 0xFF;
    }

    /* If we have only two pieces, then we have a partial frame. */
    else if (pos == 2)
    {
      bufLimit = 1;
      // The frame was "xx==". The first '=' ended the loop, and this read consumes the second. For
      // "TQ==", 0x4D0 shifted right by 4 gives 0x4D.
      in.read();
      frame >>= 4;
      decodeBuf[0] = frame & 0xFF;

    }
    /* Otherwise, we have a partial frame left. */
    else
    {
      /*
      * With three pieces, the frame holds two bytes of data.
      */
      bufLimit = 2;
      // Three characters are 18 bits, and dropping 2 leaves two bytes: "TWE=" gives 0x4D61.
      frame >>= 2;
      decodeBuf[1] = frame & 0xFF;
      frame >>= 8;
      decodeBuf[0] = frame & 0xFF;
    }
  }

  /**
   * Returns the integer value of the b64 encoded character. If the byte passed in
   * is not a legal Base64 character, -1 is returned so that formatting (i.e. a
   * line break) can be ignored. If it is the '=' character then -2 is returned,
   * signaling padding.
   *
   * @param c is the character to decode.
   * @return <code>int</code> representing 6-bit nibble.
   */
  private final int decodeChar(int c)
  {
    //The given character has an ascii range between 65 and 90 ('A'-'Z')
    if (c >= 65 && c <= 90)
    {
      // These ranges invert encodeTable; 'T' (84) gives 19.
      return c - 65;

      //The given character has an ascii range between 97 and 122 ('a'-'z')
    }
    else if (c >= 97 && c <= 122)
    {
      return (c - 97) + 26;

      //The given character has an ascii range between 48 and 57 ('0' to '9')
    }
    else if (c >= 48 && c <= 57)
    {
      return (c - 48) + 52;

      //The given character was a '+'
    }
    else if (c == 43)
    {
      return 62;

      //The given character was a '/'
    }
    else if (c == 47)
    {
      return 63;

      //The given character was an '='
    }
    else if (c == 61)
    {
      // '=' returns -2 so it can be told apart from skipped characters.
      return -2;

      //The given character is not a Base64 format character
    }
    else
    {
      return -1;
    }
  }
}
