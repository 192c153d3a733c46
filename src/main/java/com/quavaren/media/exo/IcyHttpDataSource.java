package com.quavaren.media.exo;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Predicate;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A {@link HttpDataSource} that uses OkHttp for networking with ICY metadata support.
 * <p>
 * <h3>Reporting ICY metadata to a {@link Handler}</h3>
 * <p>
 * In order to propagate ICY metadata to a {@link Handler} for processing, pass that
 * {@link Handler} and an {@link IcyInputStream.IcyMetadataListener} to the
 * constructor.
 */
public class IcyHttpDataSource implements HttpDataSource, IcyInputStream.IcyMetadataListener {
    private final OkHttpClient okHttpClient;
    private final String userAgent;
    private final Predicate<String> contentTypePredicate;
    private final TransferListener<? super IcyHttpDataSource> listener;
    private final CacheControl cacheControl;
    private final RequestProperties defaultRequestProperties;
    private final RequestProperties requestProperties;
    private final IcyInputStream.IcyMetadataListener _metadataListener;
    private final Handler _handler;

    private DataSpec dataSpec;
    private Response response;
    private InputStream responseByteStream;
    private boolean opened;

    private long bytesToSkip;
    private long bytesSkipped;
    private long bytesToRead;
    private long bytesRead;


  /**
   * @param client The {@link OkHttpClient} for making requests.
   * @param userAgent The User-Agent string that should be used.
   * @param contentTypePredicate An optional {@link Predicate}. If a content type is rejected by the
   *     predicate then a {@link HttpDataSource.InvalidContentTypeException} is thrown from {@link
   *     #open(DataSpec)}.
   * @param listener An optional listener.
   * @param cacheControl An optional {@link CacheControl} for setting the Cache-Control header.
   * @param handler A {@link Handler} for posting ICY metadata events.
   * @param metadataListener A {@link IcyInputStream.IcyMetadataListener} for processing metadata.
   * @param defaultRequestProperties The default request properties to be sent to the server as HTTP
   *     headers.
   */
  public IcyHttpDataSource(
      OkHttpClient client,
      String userAgent,
      Predicate<String> contentTypePredicate,
      TransferListener<? super IcyHttpDataSource> listener,
      CacheControl cacheControl,
      Handler handler,
      IcyInputStream.IcyMetadataListener metadataListener,
      RequestProperties defaultRequestProperties) {
    this.okHttpClient = Assertions.checkNotNull(client);
    this.userAgent = Assertions.checkNotEmpty(userAgent);
    this.contentTypePredicate = contentTypePredicate;
    this.listener = listener;
    this.cacheControl = cacheControl;
    this.defaultRequestProperties = defaultRequestProperties;
    this.requestProperties = new RequestProperties();
    _handler = handler;
    _metadataListener = metadataListener;
  }

  @Override
  public Uri getUri() {
    return response == null ? null : Uri.parse(response.request().url().toString());
  }

  @Override
  public void setRequestProperty(String name, String value) {
    Assertions.checkNotNull(name);
    Assertions.checkNotNull(value);
    requestProperties.set(name, value);
  }

  @Override
  public long open(DataSpec dataSpec) throws HttpDataSource.HttpDataSourceException {
    this.dataSpec = dataSpec;
    this.bytesRead = 0;
    this.bytesSkipped = 0;

    Request request = null;
    ResponseBody responseBody = null;

    // Two attempts in total, each with a freshly built request. An IOException on the first
    // attempt is logged and retried, and on the second it becomes a TYPE_OPEN exception. Setting
    // numTries to 0 on success ends the loop.
    int numTries = 2;
    while (numTries > 0) {
      request = makeRequest(dataSpec);
      try {
        response = okHttpClient.newCall(request).execute();
        int icyMetaInt = 0;
        try {
          // A missing icy-metaint header defaults to "0" and an unparsable one is treated as 0, so
          // in both cases the body is read without metadata handling.
          icyMetaInt = Integer.parseInt(response.header("icy-metaint", "0"));
        } catch (NumberFormatException e) {
          icyMetaInt = 0;
        }
        responseBody = response.body();
        if (responseBody == null) {
          throw new IOException("Empty response body.");
        }
        // Only a positive interval wraps the stream in IcyInputStream, which takes out the
        // metadata block after every icyMetaInt bytes and reports it back through
        // onMetadataReceived on this object.
        if (icyMetaInt > 0) {
          this.responseByteStream = new IcyInputStream(responseBody.byteStream(), this, icyMetaInt);
        } else {
          this.responseByteStream = responseBody.byteStream();
        }
        numTries = 0;
      } catch (IOException e) {
        Log.i(
            IcyHttpDataSource.class.getSimpleName(),
            "Unable to connect to " + dataSpec.uri.toString() + " (retry " + numTries + ")",
            e);
        if (--numTries == 0) {
          throw new HttpDataSource.HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(), e, dataSpec,
              HttpDataSource.HttpDataSourceException.TYPE_OPEN);
        }
      }
    }

    if (responseBody == null) {
      throw new HttpDataSource.HttpDataSourceException("Empty response body.", dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN);
    }

    // Check for a valid response code.
    int responseCode = response.code();
    if (!response.isSuccessful()) {
      // Headers are copied first because closeConnectionQuietly clears response.
      Map<String, List<String>> headers = response.headers().toMultimap();
      closeConnectionQuietly();
      HttpDataSource.InvalidResponseCodeException exception = new HttpDataSource.InvalidResponseCodeException(responseCode, headers, dataSpec);
      // 416 means the requested range starts past the end of the resource. The cause marks it as
      // POSITION_OUT_OF_RANGE so callers can tell it apart from other failures.
      if (responseCode == 416) {
        exception.initCause(new DataSourceException(DataSourceException.POSITION_OUT_OF_RANGE));
      }
      throw exception;
    }

    // Check for a valid content type.
    MediaType mediaType = responseBody.contentType();
    String contentType = mediaType != null ? mediaType.toString() : null;
    // With no Content-Type the predicate receives null. With no predicate every type is accepted.
    if ( contentTypePredicate != null && !contentTypePredicate.evaluate(contentType)) {
      closeConnectionQuietly();
      throw new HttpDataSource.InvalidContentTypeException(contentType, dataSpec);
    }

    // If we requested a range starting from a non-zero position and received a 200 rather than a
    // 206, then the server does not support partial requests. We'll need to manually skip to the
    // requested position.
    this.bytesToSkip = responseCode == 200 && dataSpec.position != 0 ? dataSpec.position : 0;

    // Determine the length of the data to be read, after skipping.
    long contentLength = responseBody.contentLength();
    // An explicit length in the spec wins. Otherwise the content length is used, minus any bytes
    // still to skip. For example, a 200 answer with Content-Length 5000 for position 1000 gives
    // bytesToSkip 1000 and bytesToRead 4000. If both are unknown, reading goes on until the stream
    // ends.
    this.bytesToRead = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
        : contentLength != C.LENGTH_UNSET ? (contentLength - bytesToSkip) : C.LENGTH_UNSET;

    // Set only after every check passes, so close() sends onTransferEnd only for a transfer whose
    // onTransferStart was sent.
    opened = true;
    if (listener != null) {
      listener.onTransferStart(this, dataSpec);
    }

    return bytesToRead;
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws HttpDataSource.HttpDataSourceException {
    try {
      // Any pending skip is finished before the first read, so the caller never receives bytes
      // from before dataSpec.position.
      skipInternal();
      return readInternal(buffer, offset, readLength);
    } catch (IOException e) {
      throw new HttpDataSource.HttpDataSourceException(e, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_READ);
    }
  }

  @Override
  public void close() throws HttpDataSource.HttpDataSourceException {
    if (opened) {
      opened = false;
      if (listener != null) {
        listener.onTransferEnd(this);
      }
      closeConnectionQuietly();
    }
  }

  @Override
  public void onMetadataReceived(final String metaKey, final Map<String, String> metaContent) {
    // Metadata is parsed on the reading thread and posted to _handler, so the listener runs on the
    // handler's thread. A non-null listener needs a non-null handler.
    if (_metadataListener != null) {
      _handler.post(new Runnable() {
        @Override
        public void run() {
          _metadataListener.onMetadataReceived(metaKey, metaContent);
        }
      });
    }
  }

  /**
   * Creates an OkHttp {@link Request} for a given {@link DataSpec}.
   *
   * @param dataSpec The request's data specification.
   * @return The request.
   */
  private Request makeRequest(DataSpec dataSpec) {
    long position = dataSpec.position;
    long length = dataSpec.length;
    boolean allowGzip = (dataSpec.flags & DataSpec.FLAG_ALLOW_GZIP) != 0;

    HttpUrl requestUrl = HttpUrl.parse(dataSpec.uri.toString());
    // icy-metadata: 1 asks the server to interleave metadata. Servers that do so answer with the
    // icy-metaint header read in open.
    Request.Builder builder = new Request.Builder().url(requestUrl).addHeader("icy-metadata", "1");

    // Set Cache-Control header.
    if (cacheControl != null) {
      builder.cacheControl(cacheControl);
    }

    if (defaultRequestProperties != null) {
      for (Map.Entry<String, String> property : defaultRequestProperties.getSnapshot().entrySet()) {
        builder.header(property.getKey(), property.getValue());
      }
    }

    // Instance properties come after the defaults, and builder.header replaces any earlier value,
    // so an instance property wins over a default with the same name.
    for (Map.Entry<String, String> property : requestProperties.getSnapshot().entrySet()) {
      builder.header(property.getKey(), property.getValue());
    }

    // Set "Range" header.
    if (position != 0 || length != C.LENGTH_UNSET) {
      // Position 100 with length 50 gives "bytes=100-149". Position 100 with an unset length gives
      // "bytes=100-".
      String rangeRequest = "bytes=" + position + "-";
      if (length != C.LENGTH_UNSET) {
        rangeRequest += (position + length - 1);
      }
      builder.addHeader("Range", rangeRequest);
    }

    // Set "User-Agent" header and set "Accept-Encoding" header to "identity" (i.e. request
    // uncompressed data) if gzip is not allowed.
    builder.addHeader("User-Agent", userAgent);
    if (!allowGzip) {
      // Setting Accept-Encoding here keeps OkHttp from adding its own gzip request header.
      builder.addHeader("Accept-Encoding", "identity");
    }

    // Set request body, if there is one.
    if (dataSpec.postBody != null) {
      builder.post(RequestBody.create(null, dataSpec.postBody));
    }

    return builder.build();
  }

  /**
   * Attempts to skip the specified number of bytes in full.
   *
   * @throws IOException If the skip fails.
   */
  private void skipInternal() throws IOException {
    if (bytesSkipped == bytesToSkip) {
      return;
    }

    // Acquire the shared skip buffer.
    byte[] skipBuffer = skipBufferReference.getAndSet(null);
    if (skipBuffer == null) {
      skipBuffer = new byte[4096];
    }

    while (bytesSkipped != bytesToSkip) {
      // The cast is safe because min caps the value at the buffer length of 4096.
      int readLength = (int) Math.min(bytesToSkip - bytesSkipped, skipBuffer.length);
      int read = responseByteStream.read(skipBuffer, 0, readLength);
      if (Thread.interrupted()) {
        throw new InterruptedIOException();
      }
      if (read == -1) {
        throw new EOFException();
      }
      // Skipped bytes were still received over the network, so they are reported as transferred.
      bytesSkipped += read;
      if (listener != null) {
        listener.onBytesTransferred(this, read);
      }
    }

    // Release the shared skip buffer.
    skipBufferReference.set(skipBuffer);
  }

  /**
   * Reads up to {@code length} bytes of data and stores them into {@code buffer}, starting at
   * index {@code offset}.
   * <p>
   * This method blocks until at least one byte of data can be read, the end of the opened range is
   * detected, or an exception is thrown.
   *
   * @param buffer The buffer into which the read data should be stored.
   * @param offset The start offset into {@code buffer} at which data should be written.
   * @param readLength The maximum number of bytes to read.
   * @return The number of bytes read, or {@link C#RESULT_END_OF_INPUT} if the end of the opened
   *     range is reached.
   * @throws IOException If an error occurs reading from the input.
   */
  private int readInternal(byte[] buffer, int offset, int readLength) throws IOException {
    if (bytesToRead != C.LENGTH_UNSET) {
      long bytesRemaining = bytesToRead - bytesRead;
      // For example, bytesToRead 4000, bytesRead 3990 and readLength 4096 give 10.
      readLength = (int) Math.min(readLength, bytesRemaining);
    }
    if (readLength == 0) {
      // We've read all of the requested data.
      return -1;
    }

    int read = responseByteStream.read(buffer, offset, readLength);
    if (read == -1) {
      // With a known length, an early end of stream is an error. With an unknown length it is a
      // normal end.
      if (bytesToRead != C.LENGTH_UNSET && bytesToRead != bytesRead) {
        // The server closed the connection having not sent sufficient data.
        throw new EOFException();
      }
      // Closed, end of input.
      return -1;
    }

    bytesRead += read;
    if (listener != null) {
      listener.onBytesTransferred(this, read);
    }
    return read;
  }

  /**
   * Closes the current connection quietly.
   */
  private void closeConnectionQuietly() {
    // Requires a non-null response. Clearing response also makes getUri return null afterwards.
    ResponseBody body = response.body();
    if (body != null) {
      body.close();
    }
    response = null;
    responseByteStream = null;
  }

  /**
   * A reference to a shared skip buffer.
   */
  private static final AtomicReference<byte[]> skipBufferReference = new AtomicReference<>();

}
