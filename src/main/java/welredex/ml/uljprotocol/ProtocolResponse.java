package welredex.ml.uljprotocol;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Represents an Sybase MobileLink protocol response. An instance of
 * {@link ProtocolResponse} knows how to parse a raw stream and make
 * its contents available to calling code in the form of a raw byte
 * array (see {@link #getBody() getBody()} ) or as type-specific fields
 * (see {@code readString()}, other {@code readXXX()} methods, etc).
 *
 * @see ProtocolStream
 *
 */
public class ProtocolResponse {

  /**
   * Constant that represents the MLRESP_NULL response type.
   * <p>
   * A {@code MLRESP_NULL} is a value that is never expected to be read.
   */
  public static final int MLRESP_NULL = 0x00;

  /**
   * Constant that represents the MLRESP_ERROR response type.
   * <p>
   * A response of {@code MLRESP_ERROR} indicates that an error occurred
   * while processing a command.
   */
  public static final int MLRESP_ERROR = 0x01;

  /**
   * Constant that represents the MLRESP_OK response type.
   * <p>
   * A response of {@code MLRESP_OK} indicates there was no error.
   */
  public static final int MLRESP_OK = 0x02;

  /**
   * Constant that represents the MLRESP_RECONNECT_ID response type.
   */
  public static final int MLRESP_RECONNECT_ID = 0x03;

  /**
   * Constant that represents the MLRESP_SERV_INFO response type.
   * <p>
   * A response of {@code MLRESP_SERV_INFO} associates the current
   * conversation with a MobileLink server.
   */
  public static final int MLRESP_SERV_INFO = 0x04;

  /**
   * Constant that represents the MLRESP_AUTH response type.
   * <p>
   * A response of {@code MLRESP_AUTH} is sent when a nonce is needed for
   * authentication purposes.
   */
  public static final int MLRESP_AUTH = 0x05;

  /**
   * Constant that represents the MLRESP_RESTART response type.
   */
  public static final int MLRESP_RESTART = 0x06;

  /**
   * Constant that represents the MLRESP_BAD_STATE response type.
   * <p>
   * A response of {@code MLRESP_BAD_STATE} is sent when a command is
   * received while the {@link ProtocolStream} is not in an appropriate
   * state.
   */
  public static final int MLRESP_BAD_STATE = 0x07;

  /**
   * Constant that represents the MLRESP_SUB_MISMATCH response type.
   */
  public static final int MLRESP_SUB_MISMATCH = 0x08;

  /**
   * Constant that represents the MLRESP_UPLOAD response type.
   */
  public static final int MLRESP_UPLOAD = 0x09;

  /**
   * Constant that represents the MLRESP_ROWPACK_DOWNLOAD response type.
   */
  public static final int MLRESP_ROWPACK_DOWNLOAD = 0x0A;

  /**
   * Constant that represents the MLRESP_TIMEOUT response type.
   * <p>
   * The response of {@code MLRESP_TIMEOUT} indicates that a particular
   * operation has exceeded its timeout period.
   */
  public static final int MLRESP_TIMEOUT = 0x0B;

  /**
   * Constant that represents the MLRESP_ECHO response type.
   * <p>
   * A response of {@code MLRESP_ECHO} is sent immediately after an
   * {@code MLCMD ECHO} command is received.
   */
  public static final int MLRESP_ECHO = 0x0C;

  /**
   * Constant that represents the MLRESP_SUB_MAX_MISMATCH response type.
   */
  public static final int MLRESP_SUB_MAX_MISMATCH = 0x0D;

  /**
   * Constant that represents the MLRESP_DOWNLOAD_FILE_INFO response type.
   */
  public static final int MLRESP_DOWNLOAD_FILE_INFO = 0x0E;

  /**
   * Constant that represents the MLRESP_XFER response type.
   * <p>
   * A MLRESP_XFER response is used to start or end data transmission mode.
   */
  public static final int MLRESP_XFER = 0x0F;

  /**
   * Constant that represents the MLRESP_MONITOR_INFO response type.
   */
  public static final int MLRESP_MONITOR_INFO = 0x10;

  /**
   * Constant that represents the MLRESP_XFER_AUTH response type.
   */
  public static final int MLRESP_XFER_AUTH = 0x11;

  /**
   * Constant that represents the MLRESP_SIS response type.
   */
  public static final int MLRESP_SIS = 0x12;

  /**
   * Constant that represents the MLRESP_WARNING response type.
   */
  public static final int MLRESP_WARNING = 0x13;

  /**
   * Constant that represents the MLRESP_E2EE response type.
   */
  public static final int MLRESP_E2EE = 0x14;

  /**
   * Constant that represents the MLRESP_BLACKBOARD_VAL response type
   */
  public static final int MLRESP_BLACKBOARD_VAL = 0x15;

  /**
   * Constant that represents the MLRESP_BLACKBOARD_STR response type.
   */
  public static final int MLRESP_BLACKBOARD_STR = 0x16;

  /**
   * Constant that represents the MLRESP_MONITOR_EVENTS response type.
   */
  public static final int MLRESP_MONITOR_EVENTS = 0x17;

  /**
   * Constant that represents the MLRESP_NO_SCHEMA response type
   */
  public static final int MLRESP_NO_SCHEMA = 0x1A;

  /**
   * Constant that represents the MLRESP_AUTH2 response type.
   * <p>
   * A response of {@code MLRESP_AUTH2} is sent when a MobileLink server
   * is setup to authenticate using a shared common secret.
   */
  public static final int MLRESP_AUTH2 = 0x20;

  //  Auth2 status response codes
  public static final int MLRESP_AUTH_SUCCEEDED = 0x01;
  public static final int MLRESP_AUTH_SUCCEEDED_PASS_EXP_SOON = 0x02;
  public static final int MLRESP_AUTH_FAILED_PASS_EXP = 0x03;
  public static final int MLRESP_AUTH_FAILED = 0x04;
  public static final int MLRESP_AUTH_FAILED_USER_BUSY = 0x05;

  /**
   * The MobileLink command originator type: the original requestor
   */
  public static final int MLRESP_CMD = 0x01;

  /**
   * The MobileLink command originator type: the server
   */
  public static final int MLRESP_LST = 0x02;

  /**
   * The MobileLink server reported some number of invalid rows during an upload.
   */
  public static final int MLRESP_UPLOAD_WARNING_IGNORED_ROWS = 0x01;

  /**
   * Creates a new instance of a {@link ProtocolResponse} object. This is called by
   * {@link ProtocolStream} for each response parsed by the stream.
   *
   * @param    protocolStream      The stream producing the response
   * @param    in                  The raw input stream from which the
   *                               response is being parsed.
   * @param    handle              The expected handle number for the
   *                               response. The handle is the unique
   *                               identifier that allows a response
   *                               to be matched to a particular
   *                               request.
   * @param    timeout             Not used.
   * @remarks                      Any response chunk whose handle does not
   *                               match the expected handle is passed to
   *                               the protocol stream for processing.
   */
  ProtocolResponse(ProtocolStream protocolStream, InputStream in, long handle, int timeout)
      throws IOException {
    _protocolStream = protocolStream;
    _stream = in;
    // The constructor consumes the header of the first chunk carrying this handle, so the body can
    // be read straight away.
    readChunk(handle);
  }

  /**
   * Reads a {@code byte} from the response stream.
   */
  public byte readByte() throws IOException {
    // Every fixed-size read shares _fixedSizedBuffer, so each read overwrites the bytes returned
    // by the read before it.
    this.readBytes(1, _fixedSizedBuffer);

    return _fixedSizedBuffer[0];
  }

  /**
   * Reads an unsigned {@code byte} from the response stream.
   * The {@code byte} is returned as an {@code int}.
   */
  public int readUInt8() throws IOException {
    byte value = readByte();

    return ProtocolUInt8.convertByteToInt(value);
  }

  /**
   * Reads an unsigned two-byte value from the raw
   * byte stream.
   */
  public int readUInt16() throws IOException {
    byte[] bytes = this.readBytes(2, _fixedSizedBuffer);

    // Values arrive low byte first, so bytes 0x34 0x12 give 0x1234.
    return ProtocolUInt8.convertBytesToUInt16(bytes[1], bytes[0]);
  }

  /**
   * Reads an four-byte integer from the raw
   * byte stream.  This value may be cast to
   * a {@code long}, in order to produce an
   * unsigned value.
   *
   * @see      #readUInt32()
   */
  public int readInt32() throws IOException {
    byte[] bytes = this.readBytes(4, _fixedSizedBuffer);

    return ProtocolUInt8.convertBytesToInt32(bytes[3], bytes[2], bytes[1], bytes[0]);
  }

  /**
   * Reads an unsigned four-byte value from the raw
   * byte stream.  This value will be returned as {@code long}
   * in order to use the additional bit.
   *
   * @see      #readInt32()
   */
  public long readUInt32() throws IOException {
    byte[] bytes = this.readBytes(4, _fixedSizedBuffer);

    return ProtocolUInt8.convertBytesToUInt32(bytes[3], bytes[2], bytes[1], bytes[0]);
  }

  /**
   * Reads an 8-byte binary value from the raw byte stream and
   * returns it as a byte array that can be passed to
   * the {@link ProtocolUInt64} constructor or to avoid
   * the penalty of converting a byte array into a {@code long}.
   */
  public byte[] readUInt64_b() throws IOException {
    // The returned array is the shared 8-byte buffer. Copy it before the next fixed-size read,
    // because that read overwrites it.
    byte[] bytes = this.readBytes(8, _fixedSizedBuffer);

    return bytes;
  }

  /**
   * Reads an 8-byte binary value from the raw byte stream.  This value
   * will be returned as a {@code long} in order to use the
   * full range of bits.
   */
  public long readUInt64() throws IOException {
    byte[] bytes = this.readBytes(8, _fixedSizedBuffer);

    return ProtocolUInt8.convertBytesToUInt64(bytes[7], bytes[6], bytes[5], bytes[4], bytes[3], bytes[2], bytes[1], bytes[0]);
  }

  /**
   * Reads in a string that is preceded by a very small
   * string prefix (1 byte).
   */
  public String readVerySmallString() throws IOException {
    // A 1-byte prefix limits these strings to between 0 and 255 bytes.
    short length = (short)readUInt8();

    return readString(length);
  }


  /**
   * Reads in a string that is preceded by a small string
   * prefix (2 bytes)
   */
  public String readSmallString() throws IOException {
    int length = readUInt16();

    return readString(length);
  }

  /**
   * Reads in a string that is preceded by a normal string
   * prefix (4 bytes)
   */
  public String readString() throws IOException {
    int length = (int)readUInt32();

    return readString(length);
  }


  /**
   * Reads in a binary chunk that is preceded by a
   * binary data prefix (4 bytes)
   */
  public byte[] readBinary() throws IOException {
    int length = (int)readUInt32();

    return readBytes(length);
  }

  /**
   * Reads in a binary chunk that is preceded by a small binary
   * prefix (2 bytes)
   */
  public byte[] readSmallBinary() throws IOException {
    int length = readUInt16();

    return readBytes(length);
  }

  /**
   * Gets the length of the response body in bytes
   *
   * @returns                 The length of the response body.
   */
  public int getBodyLength() {
    // chunk length minus the handle (2), flags (1) and id (2) header fields
    return (_length - 2 - 1 - 2);
  }

  /**
   * Gets the body of the raw response.
   *
   * @remarks All of the response body must be consumed by this method.
   * @returns
   *   An array containing the raw byte stream for the
   *   requested response. This value will be shorter than the
   *   body in the case that the response is already partially
   *   read.
   */
  public byte[] getBody() throws IOException {
    byte[] ret = null;

    while (true) {
      // Takes whatever is left of the current chunk, then follows further chunks with the same
      // handle until the last-chunk flag is seen.
      byte[] tmpBytes = this.readBytes(_remainingLen);
      if (ret != null) {
        byte[] b = new byte[ret.length + tmpBytes.length];
        System.arraycopy((Object)ret, 0, (Object)b, 0, ret.length);
        System.arraycopy((Object)tmpBytes, 0, (Object)b, ret.length, tmpBytes.length);
        ret = b;
      } else {
        ret = tmpBytes;
      }

      if (lastChunk()) {
        break;
      }
      readChunk(_handle);
    }
    return ret;
  }

  /**
   * Gets the message ID for the first response chunk.  This will not
   * return an ID unless the first response chunk has been read.
   */
  public int getId() {
    return _id;
  }

  /**
   * Gets the handle for this response.
   */
  public long getHandle() {
    return _handle;
  }

  /**
   * Returns the flags field for the raw response.
   */
  public byte getFlags() {
    return _flags;
  }

  /**
   * Consumes all the response body and throws it away.  It is important
   * that all the response data is read, so the stream stays intact.
   */
  public void consumeBody() throws IOException {
    while (true) {
      int len = this._remainingLen;
      // Body bytes are read and discarded so that the next chunk header lines up in the stream.
      this.readBytes(len);

      if (!this.lastChunk()) {
        //  not the last chunk
        this.readChunk(this._handle);
      } else {
        //  last chunk
        return;
      }
    }
  }

  /**
   * Reads the header information for a response chunk.  This will continue
   * to read new chunks until it finds one whose handle matches
   * the passed-in value.
   *
   * @remarks after exiting this method you are free to read the chunk
   *          data.
   * @assumptions the stream is positioned at the start of the
   *              chunk.
   */
  private void readChunk(long handle) throws IOException {
    while (true) {
      // readBytes never reads past _remainingLen, so it is set to 2 just to let the length field
      // itself be read.
      _remainingLen = 2;
      _length = (int)readUInt16();

      // The length counts the header fields after it, and each header read subtracts from it.
      // After a first-chunk header _remainingLen is _length - 5; after any other chunk header it
      // is _length - 7.
      _remainingLen = _length;
      _handle = (long)readUInt16();
      _flags = readByte();
      // Flag bit 0 marks a first chunk, which carries a 2-byte id. Every other chunk carries a
      // 4-byte chunk index instead.
      if (firstChunk()) {
        _id = readUInt16();
        _chunkIndex = 0;
      } else {
        _chunkIndex = readUInt32();
      }

      // check validity of this chunk
      if (_handle == handle) {
        return;
      }

      // A chunk for another handle is handed to the stream through this same object. When it
      // returns, the loop reads the next header from the current stream position.
      _protocolStream.processAnyOrder(this);
    }
  }

  /**
   * Gets a value indicating whether the current response
   * chunk is the last in a multi-part response.
   * @returns a bool indicating whether this is the last chunk of the
   * response.
   */
  private boolean lastChunk() {
    return ((_flags & 0x2) != 0);
  }

  /**
   * Gets a value indicating whether the current response chunk is the
   * first chunk of a multi-part response.
   */
  private boolean firstChunk() {
    return ((_flags & 0x1) != 0);
  }

  /**
   * Reads the specified number of bytes from the response body.
   * This will allocate a new byte array for the buffer.
   * @see #readBytes(int,byte[])
   */
  public byte[] readBytes(int len) throws IOException {
    return readBytes(0, len, null); //allocate a new buffer
  }

  /**
   * Reads the specified number of bytes from the response body
   * and writes them at the beginning of the buffer.
   * This method allows the client to reuse the same buffer
   * to read lots of data without needing to allocate lots of memory.<br>
   * <pre>
   * byte[] readBuf = null;
   * ...
   * readBuf = resp.readBytes(172, readBuf);
   * ...
   * </pre>
   * @param len the number of bytes to read
   * @param buffer the buffer to read the bytes into
   * @return len bytes are read into buffer and the buffer is returned;
   *         if buffer is null, a new buffer is created.
   * @throws IOException if that many bytes can not be read.
   * @see #readBytes(int)
   */
  public byte[] readBytes(int len, byte[] buffer) throws IOException {
    return readBytes(0, len, buffer);
  }

  /**
   * Reads the specified number of bytes from the response body
   * and writes them at the specified offset in the buffer.
   * This method allows the client to reuse the same buffer
   * to read lots of data without needing to allocate lots of memory.<br>
   * <pre>
   * byte[] readBuf = null;
   * ....
   * readBuf = resp.readBytes(0, 172, readBuf);
   * ....
   * </pre>
   * @param offset the offset within the buffer to write the bytes
   * @param len the number of bytes to read
   * @param buffer the buffer to read the bytes into
   * @return len bytes are read into buffer starting at offset and the
   *         buffer is returned; if buffer is null, a new buffer is created.
   * @throws IOException if that many bytes can not be read.
   * @see #readBytes(int, byte[])
   */
  public byte[] readBytes(int offset, int len, byte[] buffer) throws IOException {

    _protocolStream.checkSentException();

    // A caller-supplied buffer is never resized, so it must hold offset + len bytes. The same
    // array is returned.
    byte[] data = (buffer == null) ? new byte[len] : buffer;

    int read = 0;
    int dataPtr = offset;
    int dataRem = len;

    //  keep reading until we have read all of the data
    while (dataRem > 0) {
      //  check to see if we have read all of this chunk.
      //  if we have, and it's not the last chunk, we should
      //  read the next chunk.
      if ((_remainingLen == 0) && !lastChunk()) {
        // This reads the next chunk header in the middle of a read, so a value may span a chunk
        // boundary.
        readChunk(_handle);
      }

      // busy is set only while a read blocks and is cleared in finally, so it is reset even when
      // the read throws.
      synchronized (_protocolStream.busy_monitor) {
        _protocolStream.busy = true;
      }

      try {
        synchronized (_protocolStream.readLock()) {
          // A read is capped at the rest of the current chunk so it never consumes the next
          // header. It may return fewer bytes, and the loop continues until len bytes are in.
          read = _stream.read(data, dataPtr, dataRem < _remainingLen ? dataRem : _remainingLen);
          // Thread.interrupted also clears the interrupt flag. An interrupt is then reported as
          // ServerDownException.
          if (Thread.interrupted()) {
            throw new InterruptedException();
          }
          this._protocolStream.updateLastTime();
        }
      } catch (InterruptedException e) {
        // An interrupted read is reported as the server being down.
        throw new ServerDownException();
      } finally {
        synchronized (_protocolStream.busy_monitor) {
          _protocolStream.busy = false;
        }
      }

      // -1 means the input ended before the requested bytes arrived.
      if (read < 0) {
        throw new EOFException();
      }

      dataPtr += read;
      dataRem -= read;
      _remainingLen -= read;
    }

    return data;
  }

  /**
   * Reads a string from the raw byte stream.
   */
  private String readString(int len) throws IOException {
    byte[] bytes = this.readBytes(len);

    return new String(bytes, 0, bytes.length);
  }

  /**
   * Returns an {@link InputStream} that represents this
   * response's contents, so the body can be processed in a
   * streaming fashion instead of being read into memory as
   * a large byte buffer.
   */
  public InputStream getResponseInputStream() {
    return new ResponseInputStream();
  }

  //  helper class for getResponseInputStream()
  private class ResponseInputStream extends InputStream implements SyncBlobInputStream {
    ResponseInputStream() {
    }

    public int read() throws IOException {
      // The end of stream is reported only once the last chunk is used up. An empty non-last chunk
      // still leads on to the next one.
      if (_remainingLen == 0 && lastChunk()) {
        return -1;
      }
      int b = readByte();
      // Maps the signed byte into 0..255, as InputStream requires, leaving -1 for end of stream;
      // byte -1 becomes 255.
      return b < 0 ? b + 256 : b;
    }

    public int getChunkLength() throws IOException {
      //  The two bytes of the length are swapped.
      int readUInt16 = readUInt16();
      // Swaps the two bytes of the value, so 0x1234 becomes 0x3412.
      return ((readUInt16 & 0x0000FF00) >>> 8) | ((readUInt16 & 0x000000FF) << 8);
    }

    public int read(byte[] b, int off, int len) throws IOException {
      //  If the remaining length of the last chunk is zero it's the end of the stream.
      if (_remainingLen == 0 && lastChunk()) {
        return -1;
      }

      //  The current chunk is used up: reading one byte loads the next
      //  chunk's header first.
      int bytesRead = 0;
      if (_remainingLen == 0 && !lastChunk()) {
        ProtocolResponse.this.readBytes(off, 1, b);
        bytesRead++;
        --len;
        ++off;
      }

      // After the one-byte read, _remainingLen refers to the new chunk. The result can be shorter
      // than len, which InputStream allows.
      int temp = _remainingLen < len ? _remainingLen : len;

      // When len was 1 and the single byte above used it up, the second read is skipped.
      if (len != 0) {
        ProtocolResponse.this.readBytes(off, temp, b);
        bytesRead += temp;
      }

      return bytesRead;
    }
  } //end private class ResponseInputStream

  //  Store the prefix length for the body.
  protected int _length;

  //  Store the number of bytes of the body that hasn't been read.
  protected int _remainingLen;

  //  Store the body's handle.
  protected long _handle;

  //  Store the body's ID.
  protected int _id;

  //  Store the chunk index.
  protected long _chunkIndex;

  //  Store the body's flag value
  protected byte _flags;

  //  A buffer for various things
  protected byte[] _fixedSizedBuffer = new byte[8];

  //  The stream that represents this response.
  protected InputStream _stream;

  //  The protocol stream that created this response.
  protected ProtocolStream _protocolStream;

};
