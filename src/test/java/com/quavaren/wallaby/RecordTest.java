/*
 * Robolectric tests of the recording screens: audio recordings are kept to a fixed count, photos
 * from a camera app are listed, and both can be sent by email through a chooser. Each test
 * launches the app against the stub server and registers fake handler activities with the shadow
 * package manager so that the app's implicit intents resolve. It then drives the screen with
 * clicks and reads the started intents to check what would be sent. The test itself creates the
 * files the recorder or camera would write, at the paths the app asked for.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // FileProvider keeps its roots for the process; each Robolectric test has a new files dir.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Installs an app that handles the action. */
    private static void install(String action, String type) throws Exception {
        // The package and class of the fake handler only need to be unique per action, so the
        // action string doubles as the class name.
        ComponentName app = new ComponentName("org.example", action);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents started with startActivity only match filters that carry
        // CATEGORY_DEFAULT, so without it the app would find no handler.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) {
            filter.addDataType(type);
        }
        // The activity must be known to the shadow package manager before a filter can be attached
        // to it.
        shadowOf(getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private static void write(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A few bytes make the file exist and be non-empty, which is all the screens check.
            out.write(new byte[] { 1, 2, 3 });
        }
    }

    /** Taps Send on the first row and returns the attachment of the email offered to the chooser. */
    private static Uri send(MainActivity activity, ViewGroup list, String subject, String text) {
        list.getChildAt(0).findViewById(R.id.recordItemSend).performClick();
        // The app starts a chooser, so the email itself is the chooser's EXTRA_INTENT.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "studio@example.com" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(subject, email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(text, email.getStringExtra(Intent.EXTRA_TEXT));
        // Returns the attachment URI so each test can compare it with the file it expects.
        return email.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void recordingsAreKeptToTheSaveCountAndSentByEmail() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        // Granting RECORD_AUDIO up front lets the record button start a recording instead of
        // asking for the permission.
        shadowOf(getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        install(Intent.ACTION_SEND, "audio/*");
        Fragment record = AlarmTest.open(activity, "Record a Message");
        View button = record.getView().findViewById(R.id.recordAudioRecordButton);
        File first = null, newest = null;
        for (int i = 0; i < 4; i++) {
            button.performClick();
            // The recorder is read from the fragment's field after each start, because a new one
            // may be created per recording.
            MediaRecorder recorder = ReflectionHelpers.getField(record, "_recorder");
            newest = new File(shadowOf(recorder).getOutputPath());
            first = first == null ? newest : first;
            write(newest); // what the microphone gave
            // The pause keeps the four recordings apart in time.
            Thread.sleep(5);
            button.performClick();
        }
        ViewGroup list = (ViewGroup) record.getView().findViewById(R.id.recordAudioRecordings);
        // Four recordings were made but only three rows remain: the save count is three here.
        assertEquals(3, list.getChildCount());
        assertFalse("the oldest is dropped", first.exists());
        // Row 0 is the newest recording, so the attachment sent is the share URI of the last file
        // written.
        assertEquals(RecordAudioFragment.getShareUri(activity, newest), send(activity, list, "Listener message", "Recorded in the app"));
    }

    @Test
    public void aCapturedPhotoIsListedAndSentByEmail() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        install(MediaStore.ACTION_IMAGE_CAPTURE, null);
        install(Intent.ACTION_SEND, "image/*");
        Fragment media = AlarmTest.open(activity, "Send a Photo");
        media.getView().findViewById(R.id.recordMediaTakePhoto).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app chooses the output location; the test reads it back from the capture intent.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes the photo where it was asked to.
        write(new File(RecordAudioFragment.getRecordingDirectory(activity, 27), output.getLastPathSegment()));
        // Returning RESULT_OK with no data is enough, since the photo is already at the requested
        // path.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        ViewGroup photos = (ViewGroup) media.getView().findViewById(R.id.recordMediaPhotos);
        assertEquals(1, photos.getChildCount());
        assertEquals(output, send(activity, photos, "Listener photo", "Sent from the app"));
    }
}
