package com.renrolio.phl.codec;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A Base64 Encoding FilterOutputStream.
 * <p/>
 * Write to this stream to have it encode the bytes it receives to OutputStream
 * out in Base64 encoded characters.
 * <p/>
 * Note: You must close() this stream in order to ensure that all bytes are
 * flushed out.
 */
public class Base64OutputStream extends FilterOutputStream
{
  /** Flag determining whether or not to break encoded data up in to 76 character lines */
  private boolean lineBreaks = true;

  /** Flag to determine whether we should flush or not. */
  private boolean flushPending = false;

  /** Number of bytes in the buffer waiting to be encoded */
  private int pendingBytes = 0;

  /** Buffer for bytes less than three that need to be encoded */
  private int buffer = 0;

  /** current encoded line length */
  private int lineLength = 0;

  /** Mapping table from 6-bit nibbles to Base64 characters. */
  public static final byte[] encodeTable =
          {
                  (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F',
                  (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L',
                  (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R',
                  (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X',
                  (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd',
                  (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j',
                  (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p',
                  (byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v',
                  (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0', (byte) '1',
                  (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
                  (byte) '8', (byte) '9', (byte) '+', (byte) '/', (byte) '='
          };
  /** Line separator for encoded documents. */
  private byte[] lineSeparator = System.getProperty("line.separator").getBytes();
  /** Output buffer */
  private byte[] outBuf = new byte[4];

  /**
   * Constructor creates a Base64OutputStream, linking to an OutputStream which
   * is the destination for the encoded output.
   *
   * @param out OutputStream to place encoded output
   */
  public Base64OutputStream(OutputStream out)
  {
    super(out);
    // Fails at construction instead of at the first write.
    if ((out) == null)
      throw new NullPointerException();
  }

  /**
   * Writes a byte to the wrapped stream. The byte is stored in a buffer until
   * there are enough to encode a block. Then the frame is encoded, placed on the
   * under laying stream, and the encoding counters are reset.
   *
   * @param byte_val <code>int</code> byte to write to the stream.
   * @throws IOException if there is a problem with the underlaying stream.
   */
  @Override
  public void write(int byte_val) throws IOException
  {
    // Put the next byte in the buffer
    buffer = buffer << 8 | (byte_val & 0xFF);

    // Bytes are packed high-order first. After three bytes the low 24 bits hold one frame, such as
    // "Man" = 0x4D616E, which encodes as "TWFu".
    pendingBytes++;

    /* If there are 3 bytes, it's time to encode */
    if (pendingBytes == 3)
    {
      encodeBlock();
    }

  }


  /**
   * Writes an array of bytes to an underlaying feed.
   * <p/>
   * The current implementation is optimized to avoid more memory allocations
   * than necessary.
   *
   * @param bytes Array of bytes to be written to the stream
   * @throws IOException if there is a problem with the under laying stream.
   */
  @Override
  public void write(byte[] bytes) throws IOException
  {
    write(bytes, 0, bytes.length);
  }


  /**
   * Writes a subset of an array of bytes to the Stream.
   * <p/>
   * The current implementation is optimized to avoid more memory allocations
   * than necessary.
   *
   * @param bytes  Array of bytes to be written to the stream
   * @param offset Start position of the byte sequence to write.
   * @param length Number of bytes to write.
   * @throws IOException if there is a problem with the under laying stream
   */
  @Override
  public void write(byte[] bytes, int offset, int length) throws IOException
  {
    /* First, get any pending bytes written to boundary if possible */
    while (pendingBytes < 3 && length > 0)
    {
      // Completes a frame left over from earlier writes first, so the output keeps the input's
      // byte order.
      buffer = (buffer << 8) | (bytes[offset++] & 0xFF);
      pendingBytes++;
      length--;
    }

    /* If there are three bytes, encode them */
    if (pendingBytes == 3)
      encodeBlock();

    /*
    * The buffer is empty now if there were pending bytes.
    * Now, encode any complete frames we might have
    */
    while (length >= 3)
    {
      // This repeats encodeBlock inline but never clears buffer. Because each character takes only
      // the low 6 bits, bits left above bit 24 never reach the output, here or later.
      buffer = (buffer << 8) | (bytes[offset++] & 0xFF);
      buffer = (buffer << 8) | (bytes[offset++] & 0xFF);
      buffer = (buffer << 8) | (bytes[offset++] & 0xFF);
      outBuf[3] = encodeTable[buffer & 0x3f];
      buffer >>= 6;
      outBuf[2] = encodeTable[buffer & 0x3f];
      buffer >>= 6;
      outBuf[1] = encodeTable[buffer & 0x3f];
      buffer >>= 6;
      outBuf[0] = encodeTable[buffer & 0x3f];
      out.write(outBuf);
      length = length - 3;

      // Every block adds 4 characters and 76 is 19 blocks, so the count always lands exactly on
      // 76.
      if ((lineLength += 4) == 76)
      {
        // The count is reset even without line breaks; it only affects output when lineBreaks is
        // true.
        if (lineBreaks)
          out.write(lineSeparator);
        lineLength = 0;
      }
    }

    /* Any bytes left over? */
    while (pendingBytes < 3 && length > 0)
    {
      // At most two bytes remain here. They wait for the next write or for close() to pad them.
      buffer = (buffer << 8) | (bytes[offset++] & 0xFF);
      pendingBytes++;
      length--;
    }
  }

  /**
   * Flushes the stream itself; pending bytes are only encoded first when
   * flushPending is set.
   *
   * @throws IOException if there is a problem with the underlaying stream.
   */
  @Override
  public void flush() throws IOException
  {
    // Pending bytes are padded out only when flushPending is set. Otherwise up to two bytes stay
    // buffered and only close() writes them.
    if (flushPending)
    {
      finishEncoding();
      pendingBytes = 0;
      buffer = 0;
      lineLength = 0;
    }
    out.flush();
  }

  /**
   * Flushes the stream after encoding pending bytes, and also closes the
   * underlaying stream as well.
   *
   * @throws IOException if there is a problem flushing to or closing the
   *                     underlaying stream.
   */
  @Override
  public void close() throws IOException
  {
    // The padded final block must reach out before it is closed.
    finishEncoding();
    out.close();
  }

  /**
   * Sets whether a line separator is written after every 76 encoded
   * characters.
   *
   * @param lineBreaks is a boolean value that should be <code>true</code> if you
   *                   want newlines to be inserted.
   */
  public void setLineBreaks(boolean lineBreaks)
  {
    this.lineBreaks = lineBreaks;
  }


  /**
   * Writes a block of encoded characters to the output stream from the input
   * buffer. This is an internal method used exclusively by write() when there
   * are three bytes in the input buffer ready for encoding. After encoding these
   * values, the buffer and counter are reset. This method will insert line
   * breaks.
   *
   * @throws IOException if there is a problem writing to the under laying
   *                     stream.
   */
  private void encodeBlock() throws IOException
  {

    // Characters are taken from the low end, so the last output character comes first.
    outBuf[3] = encodeTable[buffer & 0x3f];
    buffer >>= 6;
    outBuf[2] = encodeTable[buffer & 0x3f];
    buffer >>= 6;
    outBuf[1] = encodeTable[buffer & 0x3f];
    buffer >>= 6;
    outBuf[0] = encodeTable[buffer & 0x3f];

    /* Reset the counters */
    pendingBytes = 0;
    // Clears the state so the next three bytes start a fresh frame.
    buffer = 0;

    /* write the encoded block */
    out.write(outBuf);

    if ((lineLength += 4) == 76)
    {
      if (lineBreaks)
        out.write(lineSeparator);
      lineLength = 0;
    }
  }

  /**
   * Called at the end of writing in order to make sure all the bytes in the
   * buffer are encoded and written to the under laying stream. This procedure
   * differs from encodeBlock() -- only the required padding characters are
   * included, and the buffer and pending count is reset at the end.
   *
   * @throws IOException if there is a problem writing to the under laying
   *                     feed.
   */
  private void finishEncoding() throws IOException
  {
    byte padding = (byte) '=';
    switch (pendingBytes)
    {
      /* On 1, we have two characters and two padding symbols. */
      case 1:
        // One byte is 8 bits. Shifting by 4 gives 12 bits, which is two characters: 'M' 0x4D
        // becomes 0x4D0, which encodes as "TQ==".
        buffer <<= 4;
        outBuf[2] = padding;
        outBuf[1] = encodeTable[buffer & 0x3f];
        buffer >>= 6;
        outBuf[0] = encodeTable[buffer & 0x3f];
        break;

        /* On 2, we have three characters and one padding symbol. */
      case 2:
        // Two bytes are 16 bits. Shifting by 2 gives 18 bits, which is three characters: "Ma"
        // encodes as "TWE=".
        buffer <<= 2;
        outBuf[2] = encodeTable[buffer & 0x3f];
        buffer >>= 6;
        outBuf[1] = encodeTable[buffer & 0x3f];
        buffer >>= 6;
        outBuf[0] = encodeTable[buffer & 0x3f];
        break;

        /* On 0, there is nothing to write. */
      case 0:
        // With no pending bytes, nothing is written, not even padding.
        return;
    }

    /* write the actual block */
    outBuf[3] = padding;
    out.write(outBuf);
    if ((lineLength += 4) == 76)
    {
      if (lineBreaks)
        out.write(lineSeparator);
      lineLength = 0;
    }

    /*
    * Reset the counters.
    */
    pendingBytes = 0;
    buffer = 0;
  }
}
