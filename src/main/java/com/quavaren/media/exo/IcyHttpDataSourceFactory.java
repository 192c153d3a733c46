package com.quavaren.media.exo;

import android.os.Handler;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;

/**
 * A {@link HttpDataSource.Factory} that produces {@link IcyHttpDataSource} instances that use
 * OkHttp for networking with ICY metadata support.
 * <p>
 * <h3>Reporting ICY metadata to a {@link Handler}</h3>
 * <p>
 * In order to propagate ICY metadata to a {@link Handler} for processing, pass that
 * {@link Handler} and an {@link IcyInputStream.IcyMetadataListener} to the
 * constructor.
 */
public final class IcyHttpDataSourceFactory extends HttpDataSource.BaseFactory {
  private final OkHttpClient client;
  private final String userAgent;
  private final TransferListener<? super DataSource> transferListener;
  private final CacheControl cacheControl;
  private final Handler _handler;
  private final IcyInputStream.IcyMetadataListener _metadataListener;

  /**
   * @param userAgent The User-Agent string that should be used when requesting remote data.
   * @param transferListener An optional listener.
   * @param handler A {@link Handler} for posting ICY metadata events.
   * @param metadataListener A {@link IcyInputStream.IcyMetadataListener} for processing metadata.
   */
  public IcyHttpDataSourceFactory(OkHttpClient client, String userAgent, TransferListener<? super DataSource> transferListener, Handler handler, IcyInputStream.IcyMetadataListener metadataListener) {
    // Delegates with a null CacheControl, so no Cache-Control header is set on requests.
    this(client, userAgent, transferListener, null, handler, metadataListener);
  }

  /**
   * @param userAgent The User-Agent string that should be used when requesting remote data.
   * @param transferListener An optional listener.
   * @param cacheControl An optional {@link CacheControl} for setting the Cache-Control header.
   * @param handler A {@link Handler} for posting ICY metadata events.
   * @param metadataListener A {@link IcyInputStream.IcyMetadataListener} for processing metadata.
   */
  public IcyHttpDataSourceFactory(
      OkHttpClient client,
      String userAgent,
      TransferListener<? super DataSource> transferListener,
      CacheControl cacheControl,
      Handler handler,
      IcyInputStream.IcyMetadataListener metadataListener) {
    // Stored unchecked. A null client or an empty user agent fails only when a source is created,
    // through IcyHttpDataSource's assertions.
    this.client = client;
    this.userAgent = userAgent;
    this.transferListener = transferListener;
    this.cacheControl = cacheControl;
    _handler = handler;
    _metadataListener = metadataListener;
  }

  @Override
  protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
    // Every source shares this factory's client, listeners and handler, and gets the factory's
    // default request properties. A null predicate means no content type is rejected.
    return new IcyHttpDataSource(client, userAgent, null, transferListener, cacheControl, _handler, _metadataListener, defaultRequestProperties);
  }

}
