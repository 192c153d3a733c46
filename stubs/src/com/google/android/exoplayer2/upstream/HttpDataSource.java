// Stand-in for ExoPlayer's HttpDataSource (not served by any registry): only the members this app calls.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A DataSource that reads over HTTP and takes request headers. */
public interface HttpDataSource extends DataSource {

    /** Makes new HTTP sources. */
    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();

        /** Headers given to every source made from now on. */
        RequestProperties getDefaultRequestProperties();
    }

    /** A factory that hands its default request properties to each source it makes. */
    abstract class BaseFactory implements Factory {
        private final RequestProperties mDefaultRequestProperties = new RequestProperties();

        @Override
        public final HttpDataSource createDataSource() {
            return createDataSourceInternal(mDefaultRequestProperties);
        }

        @Override
        public final RequestProperties getDefaultRequestProperties() {
            return mDefaultRequestProperties;
        }

        protected abstract HttpDataSource createDataSourceInternal(RequestProperties defaultRequestProperties);
    }

    /** A thread-safe set of request headers; getSnapshot gives a fixed copy. */
    final class RequestProperties {
        private final Map<String, String> mProperties = new HashMap<>();
        private Map<String, String> mSnapshot;

        public synchronized void set(String name, String value) {
            mSnapshot = null;
            mProperties.put(name, value);
        }

        public synchronized void remove(String name) {
            mSnapshot = null;
            mProperties.remove(name);
        }

        public synchronized void clear() {
            mSnapshot = null;
            mProperties.clear();
        }

        public synchronized Map<String, String> getSnapshot() {
            if (mSnapshot == null) {
                mSnapshot = Collections.unmodifiableMap(new HashMap<>(mProperties));
            }
            return mSnapshot;
        }
    }

    /** A failure to open, read or close an HTTP source. */
    class HttpDataSourceException extends IOException {
        public static final int TYPE_OPEN = 1;
        public static final int TYPE_READ = 2;
        public static final int TYPE_CLOSE = 3;

        public final int type;
        public final DataSpec dataSpec;

        public HttpDataSourceException(String message, DataSpec dataSpec, int type) {
            super(message);
            this.dataSpec = dataSpec;
            this.type = type;
        }

        public HttpDataSourceException(IOException cause, DataSpec dataSpec, int type) {
            super(cause);
            this.dataSpec = dataSpec;
            this.type = type;
        }

        public HttpDataSourceException(String message, IOException cause, DataSpec dataSpec, int type) {
            super(message, cause);
            this.dataSpec = dataSpec;
            this.type = type;
        }
    }

    /** The server answered with a Content-Type the source refuses. */
    final class InvalidContentTypeException extends HttpDataSourceException {
        public final String contentType;

        public InvalidContentTypeException(String contentType, DataSpec dataSpec) {
            super("Invalid content type: " + contentType, dataSpec, TYPE_OPEN);
            this.contentType = contentType;
        }
    }

    /** The server answered with a status outside 2xx. The cause is left unset. */
    final class InvalidResponseCodeException extends HttpDataSourceException {
        public final int responseCode;
        public final Map<String, List<String>> headerFields;

        public InvalidResponseCodeException(int responseCode, Map<String, List<String>> headerFields, DataSpec dataSpec) {
            super("Response code: " + responseCode, dataSpec, TYPE_OPEN);
            this.responseCode = responseCode;
            this.headerFields = headerFields;
        }
    }

    @Override
    long open(DataSpec dataSpec) throws HttpDataSourceException;

    @Override
    int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException;

    @Override
    void close() throws HttpDataSourceException;

    @Override
    Uri getUri();

    /** Sets a header sent with every later request of this source. */
    void setRequestProperty(String name, String value);
}
