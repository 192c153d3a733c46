/*
 * Captures photos and videos by handing a FileProvider Uri for a new timestamped file to a camera
 * app, then lists the saved files with view or play and send buttons. capture stores the target in
 * _pendingFile before launching; onActivityResult takes it back, copies the data in if the app
 * returned a content Uri instead, keeps or deletes the file, trims by type and redraws.
 * _pendingFile passes through onSaveInstanceState and onCreate, so a result arriving after the
 * fragment is recreated still finds its file. Folder, naming, listing, trimming, styling and
 * sending come from RecordAudioFragment's static helpers.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.RecordMedia;
import com.jacobsmedia.activity.VideoPlayerActivity;
import com.jacobsmedia.view.AlertDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes photos and/or records videos through the camera apps, keeps the newest of each up to the
 * feature's counts, shows them beside the examples and sends one by email.
 */
public class RecordMediaFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = RecordMediaFragment.class.getSimpleName();
    /**
     * Separate request codes tell onActivityResult which type's count to trim by.
     */
    private static final int REQUEST_PHOTO = 7402;
    private static final int REQUEST_VIDEO = 7403;
    /**
     * Prefixes split the shared folder into the photo and video lists and decide a row's MIME type
     * and open action.
     */
    private static final String PHOTO_PREFIX = "photo_";
    private static final String VIDEO_PREFIX = "video_";

    /**
     * Stores the feature in the arguments so it survives recreation; onAttach throws without it.
     */
    public static RecordMediaFragment newInstance(RecordMedia feature) {
        RecordMediaFragment fragment = new RecordMediaFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        fragment.setArguments(args);
        return fragment;
    }

    private RecordMedia _feature;
    private VolleyProvider _volleyProvider;
    private File _directory;
    /**
     * The file the camera app was asked to write; kept across a recreated fragment.
     */
    private File _pendingFile;

    private LinearLayout _photos;
    private LinearLayout _videos;
    private TextView _status;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement VolleyProvider, or this cast throws ClassCastException
        // on attach.
        _volleyProvider = (VolleyProvider) context;
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        }
        // Same folder scheme as the audio screen; the photo and video prefixes keep the two lists
        // apart.
        _directory = RecordAudioFragment.getRecordingDirectory(context, _feature.getId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the capture target saved while the camera app was in front, in case this
        // fragment was recreated meanwhile.
        if (savedInstanceState != null && savedInstanceState.getString("com.quavaren.wallaby.PENDING_FILE") != null) {
            _pendingFile = new File(savedInstanceState.getString("com.quavaren.wallaby.PENDING_FILE"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_pendingFile != null) {
            outState.putString("com.quavaren.wallaby.PENDING_FILE", _pendingFile.getAbsolutePath());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record_media, container, false);
        view.setBackgroundColor(_feature.getBackgroundColor());
        int header = _feature.getHeaderColor();
        int foreground = _feature.getForegroundColor();

        RecordAudioFragment.setSection(view, R.id.recordMediaDirectionsHeader, R.id.recordMediaDirections,
                _feature.getDirections(), header, foreground);
        RecordAudioFragment.setSection(view, R.id.recordMediaDisclaimerHeader, R.id.recordMediaDisclaimer,
                _feature.getDisclaimer(), header, foreground);
        ((TextView) view.findViewById(R.id.recordMediaPhotoHeader)).setTextColor(header);
        ((TextView) view.findViewById(R.id.recordMediaVideoHeader)).setTextColor(header);
        _status = (TextView) view.findViewById(R.id.recordMediaStatus);
        _status.setTextColor(foreground);
        _photos = (LinearLayout) view.findViewById(R.id.recordMediaPhotos);
        _videos = (LinearLayout) view.findViewById(R.id.recordMediaVideos);

        // Sections for a media type the feature does not save are hidden, though their lists are
        // still filled.
        view.findViewById(R.id.recordMediaPhotoSection).setVisibility(_feature.savePhotos() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.recordMediaVideoSection).setVisibility(_feature.saveVideos() ? View.VISIBLE : View.GONE);

        NetworkImageView photoExample = (NetworkImageView) view.findViewById(R.id.recordMediaPhotoExample);
        if (TextUtils.isEmpty(_feature.getPhotoExample())) {
            photoExample.setVisibility(View.GONE);
        } else {
            // The example image loads through the host's shared ImageLoader.
            photoExample.setImageUrl(_feature.getPhotoExample(), _volleyProvider.getImageLoader());
        }

        // Top buttons carry a null tag; their branches in onClick never read it.
        setUpButton((Button) view.findViewById(R.id.recordMediaTakePhoto), null);
        setUpButton((Button) view.findViewById(R.id.recordMediaRecordVideo), null);
        Button videoExample = (Button) view.findViewById(R.id.recordMediaVideoExample);
        if (TextUtils.isEmpty(_feature.getVideoExample())) {
            videoExample.setVisibility(View.GONE);
        } else {
            setUpButton(videoExample, null);
        }

        updateLists();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Nulls the lists and status so results arriving without a view skip drawing.
        super.onDestroyView();
        _photos = null;
        _videos = null;
        _status = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.recordMediaTakePhoto) {
            capture(false);
        } else if (id == R.id.recordMediaRecordVideo) {
            capture(true);
        } else if (id == R.id.recordMediaVideoExample) {
            playVideo(Uri.parse(_feature.getVideoExample()));
        } else if (id == R.id.recordItemPlay) {
            File file = (File) v.getTag();
            // The prefix decides the action: videos go to the in-app player by file Uri, photos to
            // an outside viewer through the FileProvider.
            if (file.getName().startsWith(VIDEO_PREFIX)) {
                playVideo(Uri.fromFile(file));
            } else {
                viewPhoto(file);
            }
        } else if (id == R.id.recordItemSend) {
            File file = (File) v.getTag();
            // The MIME type follows the prefix, matching the .mp4 and .jpg suffixes capture gives.
            RecordAudioFragment.sendByEmail(this, file,
                    file.getName().startsWith(VIDEO_PREFIX) ? "video/mp4" : "image/jpeg",
                    _feature.getEmailAddress(), _feature.getEmailSubject(), _feature.getEmailMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A scrolling container hands every result to every child, so only our own codes with a
        // capture under way count.
        if ((requestCode != REQUEST_PHOTO && requestCode != REQUEST_VIDEO) || _pendingFile == null) {
            return;
        }
        // Cleared before handling so a repeated delivery of the same result is ignored.
        File file = _pendingFile;
        _pendingFile = null;

        // Some camera apps ignore EXTRA_OUTPUT and hand back a content Uri instead.
        if (resultCode == Activity.RESULT_OK && file.length() == 0 && data != null && data.getData() != null) {
            copy(data.getData(), file);
        }

        // Only a non-empty file is kept, after which older files of that type beyond the feature's
        // count are trimmed; a cancelled or empty capture deletes whatever is at the target.
        if (resultCode == Activity.RESULT_OK && file.length() > 0) {
            if (requestCode == REQUEST_PHOTO) {
                RecordAudioFragment.trimFiles(_directory, PHOTO_PREFIX, _feature.getPhotoCount());
            } else {
                RecordAudioFragment.trimFiles(_directory, VIDEO_PREFIX, _feature.getVideoCount());
            }
            setStatus(R.string.screens_record_saved);
        } else {
            file.delete();
        }
        updateLists();
    }

    /**
     * The Uri goes in EXTRA_OUTPUT and also in ClipData, because Intent grant flags apply to the
     * data and clip data, not to extras; without the clip the camera app may lack write access.
     */
    private void capture(boolean video) {
        File file = RecordAudioFragment.newFile(_directory, video ? VIDEO_PREFIX : PHOTO_PREFIX,
                video ? ".mp4" : ".jpg");
        Uri uri = RecordAudioFragment.getShareUri(getActivity(), file);
        Intent intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.setClipData(ClipData.newRawUri("", uri));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // EXTRA_DURATION_LIMIT is in seconds, so the feature duration passes through unconverted;
        // 0 or less sets no limit.
        if (video && _feature.getDuration() > 0) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, _feature.getDuration());
        }

        if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
            AlertDialogFragment.newInstance(R.string.screens_no_camera_app, false)
                    .show(getChildFragmentManager(), "alert");
            return;
        }
        // Set only after a camera app is found, so a failed launch leaves nothing pending.
        _pendingFile = file;
        // Started from the fragment so the result returns to this onActivityResult with the same
        // request code.
        startActivityForResult(intent, video ? REQUEST_VIDEO : REQUEST_PHOTO);
    }

    private void playVideo(Uri uri) {
        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
        intent.setData(uri);
        startActivity(intent);
    }

    private void viewPhoto(File file) {
        // Opens the photo in an outside viewer through a readable content Uri, or shows an alert
        // when no app can view images.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(RecordAudioFragment.getShareUri(getActivity(), file), "image/jpeg");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            AlertDialogFragment.newInstance(R.string.screens_no_activity, false)
                    .show(getChildFragmentManager(), "alert");
        }
    }

    /**
     * Streams the returned content into the target in 8 KB chunks; a null stream or an error
     * leaves the target empty or partly written, and the caller decides by its length.
     */
    private void copy(Uri source, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getActivity().getContentResolver().openInputStream(source);
            if (in == null) {
                return;
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Unable to copy " + source + ": " + e.getMessage(), e);
        } finally {
            // Both streams are closed here on every path; a failed close is ignored.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    private void setStatus(int resId) {
        if (_status != null) {
            _status.setText(resId);
        }
    }

    /**
     * Styles a button, stores its file (or null) as the tag onClick reads, and sends clicks to
     * this fragment.
     */
    private void setUpButton(Button button, File file) {
        RecordAudioFragment.styleButton(button, _feature.getButtonBackgroundDrawable(),
                _feature.getDefaultButtonBackgroundColor(), _feature.getButtonTextColor());
        button.setTag(file);
        button.setOnClickListener(this);
    }

    private void updateLists() {
        // _photos stands for all view fields: when it is null the view is gone and nothing is
        // drawn.
        if (_photos == null) {
            return;
        }
        fillList(_photos, PHOTO_PREFIX, R.string.screens_view);
        fillList(_videos, VIDEO_PREFIX, R.string.screens_play);
    }

    /**
     * Rebuilds one list from disk, newest first; only photo rows get a thumbnail, and the open
     * button reuses the recordItemPlay id so onClick handles it.
     */
    private void fillList(LinearLayout list, String prefix, int openText) {
        list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        SimpleDateFormat format = new SimpleDateFormat("MMM d, h:mm:ss a", Locale.getDefault());
        boolean photos = PHOTO_PREFIX.equals(prefix);
        for (File file : RecordAudioFragment.listFiles(_directory, prefix)) {
            View row = inflater.inflate(R.layout.record_item, list, false);
            TextView name = (TextView) row.findViewById(R.id.recordItemName);
            name.setText(format.format(new Date(file.lastModified())));
            name.setTextColor(_feature.getForegroundColor());
            if (photos) {
                ImageView thumb = (ImageView) row.findViewById(R.id.recordItemThumb);
                Bitmap bitmap = decodeThumbnail(file);
                // A photo that cannot be decoded leaves the thumbnail view as the layout has it.
                if (bitmap != null) {
                    thumb.setImageBitmap(bitmap);
                    thumb.setVisibility(View.VISIBLE);
                }
            }
            Button open = (Button) row.findViewById(R.id.recordItemPlay);
            open.setText(openText);
            setUpButton(open, file);
            setUpButton((Button) row.findViewById(R.id.recordItemSend), file);
            list.addView(row);
        }
    }

    /**
     * Decodes a photo at about thumbnail size (64dp) to keep memory low.
     */
    private Bitmap decodeThumbnail(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, so no pixels are loaded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // The target is 64dp in pixels; the sample size doubles while halving once more still
        // leaves both sides at least that big. Example: density 2 gives 128, and a 4000x3000 photo
        // stops at sample 16, since 32 would make the width 125, decoding near 250x187.
        int target = (int) (64 * getResources().getDisplayMetrics().density);
        int sample = 1;
        // An unreadable file reports a width of -1, so the loop never runs and the second decode
        // returns null.
        while (options.outWidth / (sample * 2) >= target && options.outHeight / (sample * 2) >= target) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
