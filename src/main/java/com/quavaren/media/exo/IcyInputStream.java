package com.quavaren.media.exo;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * ICY stream reader that notifies listeners when new metadata is detected.
 */
public class IcyInputStream extends InputStream {

  /**
   * Implement this interface to receive metadata update callbacks.
   */
  public interface IcyMetadataListener {
    /**
     * Called when new metadata has been detected.
     *
     * @param metaKey     The "StreamTitle" value of the metadata, or null if it has none.
     * @param metaContent The content detected in the stream.
     */
    void onMetadataReceived(String metaKey, Map<String, String> metaContent);
  }

  /**
   * The number of remaining bytes before metadata.
   */
  private int _bytesToMetadata = -1;

  /**
   * The listener for updating receiving metadata updates.
   */
  private final IcyMetadataListener _listener;

  /**
   * The stream to read.
   */
  private final InputStream _inputStream;

  /**
   * The number of bytes to read before a new metadata packet.
   */
  private final int _metaInt;

  /**
   * Instantiate a new stream.
   *
   * @param stream The stream to read.
   * @param metaInt Bytes between metadata intervals.
   */
  public IcyInputStream(InputStream stream, IcyMetadataListener listener, int metaInt) throws IOException {
    _listener = listener;
    _inputStream = stream;
    _metaInt = metaInt;
    // The first metadata block follows metaInt audio bytes.
    _bytesToMetadata = metaInt;
  }

  @Override
  public int read() throws IOException {
    if (_metaInt <= 0) {
      // No metadata, so just read and return.
      return _inputStream.read();
    }

    if (_bytesToMetadata > 0) {
      // Just read and decrement bytes left.
      int ret = _inputStream.read();
      // Only bytes actually read count toward the interval, so end of stream leaves the count
      // unchanged.
      if (ret >= 0) {
        _bytesToMetadata--;
      }
      return ret;
    } else {
      // At a metadata packet, read and notify.
      // Read the metadata packet, then try to read again.
      readMetadata();
      // readMetadata has reset the count, so this call reads audio again.
      return read();
    }
  }

  @Override
  public int read(byte[] buffer) throws IOException {
    return read(buffer, 0, buffer.length);
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    if (_metaInt <= 0) {
      return _inputStream.read(buffer, offset, length);
    }

    if (_bytesToMetadata > 0) {
      // No read crosses a metadata boundary. With 100 bytes left before the block, a 4096-byte
      // request returns at most 100, so the block always starts a later read.
      int maxToRead = Math.min(_bytesToMetadata, length);
      int read = _inputStream.read(buffer, offset, maxToRead);
      if (read >= 0) {
        _bytesToMetadata -= read;
      }
      return read;
    }

    // At a metadata packet, read and notify.
    // Read the metadata packet, then try to read again.
    readMetadata();
    return read(buffer, offset, length);
  }

  @Override
  public void close() throws IOException {
    if (_inputStream != null) {
      _inputStream.close();
    }
  }

  @Override
  public String toString() {
    return " BytesToMeta[" + _bytesToMetadata + "] MetaInt[" + _metaInt + "]";
  }

  /**
   * Parse metadata and call {@link IcyMetadataListener#onMetadataReceived(String, Map)}.
   *
   * @throws IOException If reading from the stream fails.
   */
  private void readMetadata() throws IOException {
    // Reset before the block is read, so an empty or truncated block still returns to audio.
    _bytesToMetadata = _metaInt;
    // The length byte counts 16-byte units: 2 means 32 bytes. 0 means no new metadata, and end of
    // stream gives -16; both return here.
    int metaLen = _inputStream.read() * 16;

    if (metaLen <= 0) {
      return;
    }

    byte[] metaBuf = new byte[metaLen];

    for (int off = 0; off < metaLen; ) {
      int read = _inputStream.read(metaBuf, off, metaLen - off);
      // A truncated block is dropped without notifying the listener.
      if (read < 0) {
        return;
      }
      off += read;
    }

    // Trailing zero padding is stripped before decoding.
    while (metaLen > 0 && metaBuf[metaLen - 1] == 0) {
      metaLen--;
    }

    String meta = new String(metaBuf, 0, metaLen, "UTF-8");
    Map<String, String> metaMap = new HashMap<>();

    // Parses key='value'; pairs, so StreamTitle='A - B'; maps StreamTitle to "A - B". Parsing
    // stops at the first incomplete pair and keeps the pairs already read.
    while (meta.length() > 0) {
      int nameEnd = meta.indexOf("='");
      if (nameEnd < 0) {
        break;
      }

      String name = meta.substring(0, nameEnd);
      meta = meta.substring(nameEnd + 2);
      int valueEnd = meta.indexOf("';");
      if (valueEnd < 0) {
        break;
      }

      String value = meta.substring(0, valueEnd);
      meta = meta.substring(valueEnd + 2);
      metaMap.put(name, value);
    }

    // The listener is called only when at least one pair was parsed. metaKey is null if no
    // StreamTitle was present.
    if (_listener != null && !metaMap.isEmpty()) {
      String metaKey = metaMap.get("StreamTitle");
      _listener.onMetadataReceived(metaKey, metaMap);
    }
  }
}
