/*
 * Runs each download on its own DownloadTask thread and sends every result back to the main thread
 * through _handler. All of _downloads, the listeners and the DownloadManager records are updated
 * there. onStartCommand looks up the record DownloadManager saved, registers a task and starts it;
 * the task then posts progress and one final result. onProgress and onFinished act only if that
 * task is still the one registered for its file, so cancelling a task first unregisters it and its
 * later posts are dropped. After every start, cancel or finish, stopIfIdle stops the service if no
 * task remains.
 */
package com.quavaren.wallaby;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Downloads episodes, one thread each, into a ".part" file that is renamed once complete. Bound
 * listeners hear of starts, progress (whole percents), completion and cancellation on the main
 * thread. A failed download counts as cancelled and its record is dropped. The service stops
 * itself when nothing is left to download.
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";

    private static final String ACTION_DOWNLOAD = "com.quavaren.wallaby.action.DOWNLOAD";
    private static final String EXTRA_FILE_NAME = "com.quavaren.wallaby.extra.FILE_NAME";

    /**
     * All callbacks run on the main thread: start and cancel from the calls that cause them,
     * progress and completion from the task's posts.
     */
    public interface DownloadServiceListener {
        void onFileProgressUpdate(String fileName, int percent);

        void onFileDownloadStarted(String fileName);

        void onFileDownloadComplete(String fileName);

        void onFileDownloadCanceled(String fileName);
    }

    /**
     * For in-process binding: a bound client gets the service object itself and can add listeners
     * or cancel downloads.
     */
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    private final IBinder _binder = new LocalBinder();
    /**
     * Listeners are always called over a copy of this list, so a listener may remove itself during
     * a callback.
     */
    private final List<DownloadServiceListener> _listeners = new ArrayList<>();
    /** Active downloads by file name; touched on the main thread only. */
    private final Map<String, DownloadTask> _downloads = new HashMap<>();
    private Handler _handler;
    private DownloadManager _downloadManager;
    /**
     * stopSelf with this id stops the service only if no newer start request has arrived, so a
     * download requested while the last one ends keeps it running.
     */
    private int _lastStartId;

    static Intent createDownloadIntent(Context context, DownloadManager.Download download) {
        return new Intent(context, DownloadService.class)
                .setAction(ACTION_DOWNLOAD)
                .putExtra(EXTRA_FILE_NAME, download.fileName);
    }

    /**
     * DownloadManager uses the same naming, so both find and delete the same partial file.
     */
    static File getPartialFile(File file) {
        return new File(file.getPath() + ".part");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A main-looper handler, so the task threads never touch _downloads or the listeners
        // directly.
        _handler = new Handler(Looper.getMainLooper());
        _downloadManager = DownloadManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Saved first, so stopIfIdle below uses this request's id.
        _lastStartId = startId;
        if (intent != null && ACTION_DOWNLOAD.equals(intent.getAction())) {
            String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
            DownloadManager.Download download = _downloadManager.getDownload(fileName);
            // A request for a missing record, or for a file already downloading, starts nothing
            // but still falls through to stopIfIdle.
            if (download != null && !_downloads.containsKey(fileName)) {
                DownloadTask task = new DownloadTask(download);
                _downloads.put(fileName, task);
                for (DownloadServiceListener listener : new ArrayList<>(_listeners)) {
                    listener.onFileDownloadStarted(fileName);
                }
                task.start();
            }
        }
        stopIfIdle();
        // START_NOT_STICKY: if the process is killed, the service is not restarted and unfinished
        // downloads are not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancelling only sets a flag and interrupts; a cancelled task posts no result, so nothing
        // reaches the listeners afterwards.
        for (DownloadTask task : _downloads.values()) {
            task.cancel();
        }
        _downloads.clear();
        super.onDestroy();
    }

    public void addDownloadServiceListener(DownloadServiceListener listener) {
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void removeDownloadServiceListener(DownloadServiceListener listener) {
        _listeners.remove(listener);
    }

    /** File names of the downloads in progress. */
    public Set<String> getActiveDownloads() {
        // A copy, so callers cannot change the map and can keep it after downloads start or end.
        return new HashSet<>(_downloads.keySet());
    }

    /** Stops the download and deletes its partial file; the record is left to DownloadManager. */
    public void cancelDownload(String fileName) {
        // The task is removed before it is cancelled, so any posts it has already queued find no
        // match in onProgress or onFinished and are ignored.
        DownloadTask task = _downloads.remove(fileName);
        if (task != null) {
            task.cancel();
            for (DownloadServiceListener listener : new ArrayList<>(_listeners)) {
                listener.onFileDownloadCanceled(fileName);
            }
        }
        stopIfIdle();
    }

    private void stopIfIdle() {
        if (_downloads.isEmpty()) {
            stopSelf(_lastStartId);
        }
    }

    private void onProgress(DownloadTask task, int percent) {
        // The identity check, not just the key, keeps a cancelled task from reporting into a newer
        // task for the same file.
        if (_downloads.get(task._download.fileName) == task) {
            _downloadManager.setPercent(task._download.fileName, percent);
            for (DownloadServiceListener listener : new ArrayList<>(_listeners)) {
                listener.onFileProgressUpdate(task._download.fileName, percent);
            }
        }
    }

    private void onFinished(DownloadTask task, boolean success) {
        String fileName = task._download.fileName;
        if (_downloads.get(fileName) != task) {
            return;
        }
        _downloads.remove(fileName);
        if (success) {
            // The record is marked complete here, because the task never posts 100.
            _downloadManager.setPercent(fileName, 100);
        } else {
            // On failure the record and any files are removed, and DownloadManager broadcasts the
            // deletion.
            _downloadManager.deleteDownload(fileName);
        }
        for (DownloadServiceListener listener : new ArrayList<>(_listeners)) {
            if (success) {
                listener.onFileDownloadComplete(fileName);
            } else {
                listener.onFileDownloadCanceled(fileName);
            }
        }
        stopIfIdle();
    }

    private class DownloadTask extends Thread {
        private final DownloadManager.Download _download;
        /**
         * Volatile because cancel writes it on the main thread while run reads it on this thread.
         */
        private volatile boolean _isCanceled;

        DownloadTask(DownloadManager.Download download) {
            super("Download " + download.fileName);
            _download = download;
        }

        void cancel() {
            _isCanceled = true;
            interrupt();
        }

        @Override
        public void run() {
            File file = new File(_download.filePath);
            File partial = getPartialFile(file);
            boolean success = false;
            HttpURLConnection connection = null;
            try {
                File directory = file.getParentFile();
                // The download folder is created when it does not exist yet, for example on the
                // first download.
                if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Cannot create " + directory);
                }
                connection = (HttpURLConnection) new URL(_download.mediaLink).openConnection();
                // Any status outside 2xx fails the download: 404 / 100 is 4.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("Response " + connection.getResponseCode() + " for " + _download.mediaLink);
                }
                // getContentLength gives -1 when the length is unknown; then no progress is posted
                // at all.
                long length = connection.getContentLength();
                long done = 0;
                int lastPercent = -1;
                byte[] buffer = new byte[8192];
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partial);
                try {
                    int read;
                    while (!_isCanceled && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        if (length > 0) {
                            // The product is taken as a long, so it cannot overflow for large
                            // files. For example, 4096 bytes done of 8192 gives 50. A post happens
                            // only when the whole percent changes and stays below 100, so there
                            // are at most 100 posts.
                            final int percent = (int) (100 * done / length);
                            if (percent != lastPercent && percent < 100) {
                                lastPercent = percent;
                                _handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onProgress(DownloadTask.this, percent);
                                    }
                                });
                            }
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // Success needs both a finished stream without cancellation and a successful
                // rename; a failed rename counts as failure.
                success = !_isCanceled && partial.renameTo(file);
            } catch (IOException e) {
                Log.w(TAG, "Download of " + _download.mediaLink + " failed", e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // After a failure or cancellation the partial file is removed; after success it
                // has already been renamed away.
                if (!success && partial.exists() && !partial.delete()) {
                    Log.w(TAG, "Could not delete " + partial);
                }
            }

            // A cancelled task stays silent because cancelDownload or onDestroy has already dealt
            // with it.
            if (!_isCanceled) {
                final boolean result = success;
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFinished(DownloadTask.this, result);
                    }
                });
            }
        }
    }
}
