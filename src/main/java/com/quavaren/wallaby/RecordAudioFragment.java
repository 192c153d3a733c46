/*
 * Records microphone audio into timestamped .m4a files in a per-feature folder, lists the saved
 * ones with play and send buttons, and plays either a recording or the feature's example through
 * one MediaPlayer. The record button runs startRecordingWithPermission, which may go through the
 * permission request before startRecording. A repeating timer and the recorder's max-duration
 * callback both end in stopRecording, which keeps or deletes the file, trims old ones and redraws.
 * At most one of _recorder and _player is active: starting a recording stops playback, and row
 * buttons are disabled while recording. The static helpers at the end also serve the photo and
 * video screen.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavaren.wallaby.feature.RecordAudio;
import com.jacobsmedia.util.Formats;
import com.jacobsmedia.view.AlertDialogFragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Records audio from the microphone up to the feature's duration, keeps the newest recordings up
 * to its save count, plays them or the example back, and sends one by email.
 */
public class RecordAudioFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = RecordAudioFragment.class.getSimpleName();
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to pick
     * out this fragment's own permission request.
     */
    private static final int REQUEST_RECORD_AUDIO = 7401;
    /**
     * Name prefix of every recording; listFiles and trimFiles select files by it, so changing it
     * hides recordings already on disk.
     */
    private static final String PREFIX = "audio_";

    /**
     * Stores the feature in the arguments Bundle so it survives the fragment being recreated;
     * onAttach reads it back and throws without it.
     */
    public static RecordAudioFragment newInstance(RecordAudio feature) {
        RecordAudioFragment fragment = new RecordAudioFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        fragment.setArguments(args);
        return fragment;
    }

    private RecordAudio _feature;
    /**
     * Per-feature folder from getRecordingDirectory, set in onAttach; all naming, listing and
     * trimming happens inside it.
     */
    private File _directory;
    /**
     * View references are set in onCreateView and nulled in onDestroyView; each method that
     * touches them checks for null first.
     */
    private Button _recordButton;
    private Button _exampleButton;
    private TextView _status;
    private LinearLayout _recordings;

    /**
     * Non-null exactly while a recording is under way; onClick, updateViews and stopRecording use
     * it as the recording flag.
     */
    private MediaRecorder _recorder;
    /**
     * Output file of the current recording; deleted if the recording ends with no data.
     */
    private File _recordingFile;
    /**
     * Wall-clock start time in milliseconds, read by the timer to compute elapsed time.
     */
    private long _recordingStart;
    /**
     * Single player shared by the example and all recordings; togglePlay releases the old one
     * before creating a new one.
     */
    private MediaPlayer _player;
    /**
     * The file path or example URL being played, or null.
     */
    private String _playing;

    /**
     * Bound to the thread that creates the fragment, so the timer's view updates run on that
     * thread.
     */
    private final Handler _handler = new Handler();

    /**
     * Ticks every 250 ms while recording: stops once the feature's duration has passed, otherwise
     * shows elapsed time, plus the limit when there is one. Example: duration 30 gives limit
     * 30000, so once elapsed reaches 30000 it calls stopRecording instead of rescheduling. A
     * duration of 0 or less means no limit.
     */
    private final Runnable _timerRunnable = new Runnable() {
        @Override
        public void run() {
            long elapsed = System.currentTimeMillis() - _recordingStart;
            int limit = _feature.getDuration() * 1000;
            if (limit > 0 && elapsed >= limit) {
                stopRecording();
                return;
            }
            if (_status != null) {
                _status.setText(limit > 0 ?
                        getString(R.string.screens_recording_limit_format, Formats.formatTime(elapsed), Formats.formatTime(limit)) :
                        getString(R.string.screens_recording_format, Formats.formatTime(elapsed)));
            }
            // Reposts itself; stopRecording removes this callback, which ends the loop.
            _handler.postDelayed(this, 250);
        }
    };

    /**
     * Loads the feature and its folder before any view exists, since onCreateView and every
     * handler rely on both.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        }
        _directory = getRecordingDirectory(context, _feature.getId());
    }

    /**
     * Colours and fills the screen from the feature, wires the buttons to this listener and draws
     * the list of saved recordings.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record_audio, container, false);
        view.setBackgroundColor(_feature.getBackgroundColor());

        int header = _feature.getHeaderColor();
        int foreground = _feature.getForegroundColor();
        // Directions and disclaimer sections disappear entirely when the feature has no text for
        // them.
        setSection(view, R.id.recordAudioDirectionsHeader, R.id.recordAudioDirections,
                _feature.getDirections(), header, foreground);
        setSection(view, R.id.recordAudioDisclaimerHeader, R.id.recordAudioDisclaimer,
                _feature.getDisclaimer(), header, foreground);
        ((TextView) view.findViewById(R.id.recordAudioRecordingsHeader)).setTextColor(header);

        _status = (TextView) view.findViewById(R.id.recordAudioStatus);
        _status.setTextColor(foreground);
        _recordings = (LinearLayout) view.findViewById(R.id.recordAudioRecordings);

        _recordButton = (Button) view.findViewById(R.id.recordAudioRecordButton);
        styleButton(_recordButton, _feature.getButtonBackgroundDrawable(),
                _feature.getDefaultButtonBackgroundColor(), _feature.getButtonTextColor());
        _recordButton.setOnClickListener(this);

        _exampleButton = (Button) view.findViewById(R.id.recordAudioExampleButton);
        // Without an example URL the button is hidden and never gets a listener, so the example
        // branch in onClick cannot fire.
        if (TextUtils.isEmpty(_feature.getExampleUrl())) {
            _exampleButton.setVisibility(View.GONE);
        } else {
            styleButton(_exampleButton, _feature.getButtonBackgroundDrawable(),
                    _feature.getDefaultButtonBackgroundColor(), _feature.getButtonTextColor());
            _exampleButton.setOnClickListener(this);
        }

        // Builds the recordings list from the files already on disk.
        updateViews();
        return view;
    }

    /**
     * Leaving the screen ends any recording, keeping what was captured, and releases the player,
     * so neither runs in the background.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopRecording();
        stopPlaying();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _recordButton = null;
        _exampleButton = null;
        _status = null;
        _recordings = null;
    }

    /**
     * Row buttons carry their File in the view tag set by updateViews; the record button toggles
     * on whether a recorder exists.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.recordAudioRecordButton) {
            if (_recorder != null) {
                stopRecording();
            } else {
                startRecordingWithPermission();
            }
        } else if (id == R.id.recordAudioExampleButton) {
            togglePlay(_feature.getExampleUrl());
        } else if (id == R.id.recordItemPlay) {
            togglePlay(((File) v.getTag()).getAbsolutePath());
        } else if (id == R.id.recordItemSend) {
            // Recordings are sent as audio/mp4, matching the MPEG-4 container startRecording
            // writes.
            sendByEmail(this, (File) v.getTag(), "audio/mp4", _feature.getEmailAddress(),
                    _feature.getEmailSubject(), _feature.getEmailMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked because exactly one permission is requested; an empty
        // array, as returned for an interrupted request, counts as a refusal.
        if (requestCode == REQUEST_RECORD_AUDIO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else if (_status != null) {
                _status.setText(R.string.screens_record_permission_needed);
            }
        }
    }

    /**
     * Records at once when the permission is already held; otherwise the answer arrives in
     * onRequestPermissionsResult, which starts recording if granted.
     */
    private void startRecordingWithPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        } else {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        }
    }

    /**
     * Configures the recorder in the order MediaRecorder requires: source, format, encoder, file,
     * then prepare and start. Any failure releases it and deletes the new file, so no recorder or
     * empty file is left behind.
     */
    private void startRecording() {
        // Stops playback first so the player and recorder never run together.
        stopPlaying();
        _recordingFile = newFile(_directory, PREFIX, ".m4a");
        _recorder = new MediaRecorder();
        try {
            _recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            _recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            _recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            _recorder.setOutputFile(_recordingFile.getAbsolutePath());
            // The recorder's own limit is in milliseconds; it backs up the timer's check, and
            // whichever fires first ends the recording.
            if (_feature.getDuration() > 0) {
                _recorder.setMaxDuration(_feature.getDuration() * 1000);
            }
            _recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopRecording();
                    }
                }
            });
            _recorder.prepare();
            _recorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to record: " + e.getMessage(), e);
            _recorder.release();
            _recorder = null;
            _recordingFile.delete();
            _recordingFile = null;
            if (_status != null) {
                _status.setText(R.string.screens_record_failed);
            }
            return;
        }
        // Start time and timer are set only after start succeeds, so a failed attempt leaves no
        // timer running.
        _recordingStart = System.currentTimeMillis();
        _handler.post(_timerRunnable);
        updateViews();
    }

    /**
     * May be reached several times for one recording, from the timer, the max-duration listener,
     * the button and onStop; after the first call the null recorder makes the rest return early.
     */
    private void stopRecording() {
        // Removed before the null check so a pending tick is cancelled even when no recorder
        // exists.
        _handler.removeCallbacks(_timerRunnable);
        if (_recorder == null) {
            return;
        }
        boolean saved = true;
        try {
            _recorder.stop();
        } catch (RuntimeException e) {
            // Stopping straight after starting leaves no valid file.
            Log.w(TAG, "Recording stopped without data: " + e.getMessage());
            saved = false;
        }
        _recorder.release();
        _recorder = null;
        // A zero-length file is deleted even when stop succeeded, so no empty file stays in the
        // folder.
        if (!saved || _recordingFile.length() == 0) {
            _recordingFile.delete();
            saved = false;
        }
        _recordingFile = null;
        // Runs after every stop, even a failed one, keeping only the newest recordings up to the
        // feature's save count.
        trimFiles(_directory, PREFIX, _feature.getSaveCount());
        if (_status != null) {
            _status.setText(saved ? R.string.screens_record_saved : R.string.screens_record_failed);
        }
        updateViews();
    }

    /**
     * Pressing the control of whatever is playing only stops it; pressing any other source stops
     * the current one and starts that one. Example: while A plays, toggling A stops it; toggling B
     * stops A and prepares B.
     */
    private void togglePlay(String source) {
        boolean wasPlaying = source.equals(_playing);
        stopPlaying();
        if (wasPlaying) {
            updateViews();
            return;
        }
        _player = new MediaPlayer();
        try {
            _player.setDataSource(source);
            _player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            _player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlaying();
                    updateViews();
                }
            });
            // Prepares in the background, which suits a remote example URL; the prepared listener
            // then starts playback.
            _player.prepareAsync();
            // Set only after setup succeeds, so a failed source never shows as playing.
            _playing = source;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to play " + source + ": " + e.getMessage(), e);
            stopPlaying();
        }
        updateViews();
    }

    /**
     * Clears _playing too, so every button shows its play label on the next updateViews.
     */
    private void stopPlaying() {
        if (_player != null) {
            _player.release();
            _player = null;
        }
        _playing = null;
    }

    /**
     * Shows the record/stop state and rebuilds the recording rows, newest first.
     */
    private void updateViews() {
        // No view exists, before onCreateView or after onDestroyView, so there is nothing to
        // update.
        if (_recordButton == null) {
            return;
        }
        _recordButton.setText(_recorder != null ? R.string.screens_stop : R.string.screens_record);
        // The example shows Stop only while its URL is the one playing; a null URL never matches.
        _exampleButton.setText(_feature.getExampleUrl() != null && _feature.getExampleUrl().equals(_playing) ?
                R.string.screens_stop : R.string.screens_play_example);

        // Rows are rebuilt from the disk listing on each call, so new, trimmed and deleted files
        // show up without extra bookkeeping.
        _recordings.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        SimpleDateFormat format = new SimpleDateFormat("MMM d, h:mm:ss a", Locale.getDefault());
        for (File file : listFiles(_directory, PREFIX)) {
            View row = inflater.inflate(R.layout.record_item, _recordings, false);
            TextView name = (TextView) row.findViewById(R.id.recordItemName);
            name.setText(format.format(new Date(file.lastModified())));
            name.setTextColor(_feature.getForegroundColor());
            Button play = (Button) row.findViewById(R.id.recordItemPlay);
            play.setText(file.getAbsolutePath().equals(_playing) ? R.string.screens_stop : R.string.screens_play);
            Button send = (Button) row.findViewById(R.id.recordItemSend);
            for (Button button : new Button[]{play, send}) {
                styleButton(button, _feature.getButtonBackgroundDrawable(),
                        _feature.getDefaultButtonBackgroundColor(), _feature.getButtonTextColor());
                button.setTag(file);
                button.setOnClickListener(this);
                // Play and send are disabled while recording, keeping playback off during capture.
                button.setEnabled(_recorder == null);
            }
            _recordings.addView(row);
        }
    }

    // ---------- Helpers shared with RecordMediaFragment ------------------------------------------

    static void setSection(View root, int headerId, int textId, String text, int headerColor, int textColor) {
        // Shows a header and body pair in the given colours, or hides both when the text is null
        // or empty.
        TextView header = (TextView) root.findViewById(headerId);
        TextView body = (TextView) root.findViewById(textId);
        if (TextUtils.isEmpty(text)) {
            header.setVisibility(View.GONE);
            body.setVisibility(View.GONE);
        } else {
            header.setTextColor(headerColor);
            body.setTextColor(textColor);
            body.setText(text);
        }
    }

    @SuppressWarnings("deprecation")
    static void styleButton(Button button, Drawable background, int defaultBackground,
                            android.content.res.ColorStateList textColor) {
        // Uses the feature's drawable if present, else a flat colour; text falls back to white
        // when no colour list is given.
        button.setBackgroundDrawable(background != null ? background : new ColorDrawable(defaultBackground));
        if (textColor != null) {
            button.setTextColor(textColor);
        } else {
            button.setTextColor(Color.WHITE);
        }
    }

    /**
     * The folder for one feature's files, under the FileProvider's "recordings" path.
     */
    static File getRecordingDirectory(Context context, int featureId) {
        // Path is files/recordings/<featureId>, so each feature id gets its own folder, and files
        // inside are told apart by prefix.
        File directory = new File(new File(context.getFilesDir(), "recordings"), String.valueOf(featureId));
        // A failed mkdirs is only logged; listFiles then gets a null listing and returns an empty
        // list.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            Log.w(TAG, "Unable to create " + directory);
        }
        return directory;
    }

    static File newFile(File directory, String prefix, String suffix) {
        // Locale.US keeps the digits ASCII, and the fixed-width, year-first stamp makes name order
        // match creation order, which listFiles relies on.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(directory, prefix + stamp + suffix);
    }

    /**
     * The files starting with prefix, newest first (the names carry their creation time).
     */
    static List<File> listFiles(File directory, String prefix) {
        // Zero-length files are skipped, so a capture that wrote nothing never shows as a row.
        List<File> result = new ArrayList<>();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(prefix) && file.length() > 0) {
                    result.add(file);
                }
            }
        }
        // Reverse order by File's path comparison; with one prefix and newFile's fixed-width
        // stamps this puts the newest file first.
        Collections.sort(result, Collections.reverseOrder());
        return result;
    }

    /**
     * Deletes the oldest files beyond keep; at least the newest one is always kept.
     */
    static void trimFiles(File directory, String prefix, int keep) {
        List<File> files = listFiles(directory, prefix);
        // Starts at max(1, keep): with keep 3 and five files, indexes 3 and 4, the two oldest, are
        // deleted; keep 0 or less still starts at 1.
        for (int i = Math.max(1, keep); i < files.size(); i++) {
            if (!files.get(i).delete()) {
                Log.w(TAG, "Unable to delete " + files.get(i));
            }
        }
    }

    static Uri getShareUri(Context context, File file) {
        // The authority is the package name plus .fileprovider and must match the app's declared
        // provider; getUriForFile throws IllegalArgumentException for a file outside that
        // provider's paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Offers the file to an email app, addressed and worded as the feature says.
     */
    static void sendByEmail(Fragment fragment, File file, String mimeType, String address,
                            String subject, String message) {
        Context context = fragment.getActivity();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        if (!TextUtils.isEmpty(address)) {
            // EXTRA_EMAIL takes a String array, so the single address is wrapped.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (message != null) {
            intent.putExtra(Intent.EXTRA_TEXT, message);
        }
        intent.putExtra(Intent.EXTRA_STREAM, getShareUri(context, file));
        // Lets the chosen app read the content Uri, which points into the app's private files.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Checking for a handler first avoids ActivityNotFoundException and shows an alert
        // instead.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.screens_send_email_choose)));
        } else {
            AlertDialogFragment.newInstance(R.string.screens_no_email_app, false)
                    .show(fragment.getChildFragmentManager(), "alert");
        }
    }
}
