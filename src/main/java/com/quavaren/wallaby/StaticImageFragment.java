/*
 * Displays one image feature as a full fragment, with the image sized, aligned and scaled from the
 * feature's settings, and opens the feature's link when the image is tapped. Construction goes
 * through newInstance, which packs the feature and a fallback height into arguments. onAttach
 * unpacks them and takes the image loader and event tracker from the host context. onCreateView
 * applies the settings to the image's layout params. A tap goes through onClick to openLink, which
 * picks an email, dialer, video player, audio viewer, external viewer or in-app web page from the
 * link's form.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.StaticImage;
import com.jacobsmedia.activity.VideoPlayerActivity;
import com.jacobsmedia.view.AlertDialogFragment;

import java.util.Locale;

public class StaticImageFragment extends Fragment implements View.OnClickListener {

    private VolleyProvider _volleyProvider;
    private StaticImage _feature;
    private EventTrackerInterface _eventTracker;
    /**
     * Pixel height used for size 3; it starts as the height given to newInstance and is replaced
     * in onAttach when the parent fragment can report its content area height.
     */
    private int _fullHeight;


    /**
     * Everything is stored in the arguments Bundle rather than in fields, so the values survive
     * when the system recreates the fragment through the empty constructor and onAttach reads them
     * back.
     */
    public static StaticImageFragment newInstance(StaticImage feature,
                                                  int fullHeight) {

        StaticImageFragment fragment = new StaticImageFragment();

        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putInt("com.quavaren.wallaby.FULL_HEIGHT", fullHeight);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments must keep a public no-argument constructor so the framework can recreate them;
     * state comes back only through the arguments set in newInstance.
     */
    public StaticImageFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement both VolleyProvider and EventTrackerInterface, or these
        // casts throw ClassCastException at attach time.
        _volleyProvider = (VolleyProvider) context;
        _eventTracker = (EventTrackerInterface) context;
        Bundle args = getArguments();
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        _fullHeight = args.getInt("com.quavaren.wallaby.FULL_HEIGHT");
        
        
		// A FeatureContainerFragment parent overrides the height passed in newInstance, so a
		// full-size image matches the container's current content area rather than the value
		// captured at construction.
		Fragment parent = getParentFragment();
		if (parent instanceof FeatureContainerFragment) {
			FeatureContainerFragment featureParent = (FeatureContainerFragment) parent;
			_fullHeight = featureParent.getContentAreaHeight();
		}
        
        
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_static_image, container, false);
        
        // Disable deep child touch
		view.setOnTouchListener(new View.OnTouchListener() {

			// Every event reaching this listener is reported as consumed, and only the finger lift
			// is turned into performClick, so a whole press counts as one click.
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					view.performClick();
				}
				return true;
			}
		});

		view.setBackgroundColor(_feature.getColors().getBackground());
        NetworkImageView image = (NetworkImageView) view.findViewById(R.id.staticImageImage);

        // The cast requires the image's parent in the layout to be a FrameLayout, because only
        // FrameLayout.LayoutParams carry the gravity set below.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) image.getLayoutParams();

        // Size: 1 = small, 2 = medium, 3 = full, 4 = between
        switch (_feature.getSize()) {
            // A size outside 1 to 4 matches no case and leaves the height from the inflated layout
            // unchanged; for example, size 3 with a content area of 900 px sets the height to 900.
            case 1: {
                params.height = getResources().getDimensionPixelSize(R.dimen.feature_static_image_size_small);
                break;
            }
            case 2: {
                params.height = getResources().getDimensionPixelSize(R.dimen.feature_static_image_size_medium);
                break;
            }
            case 3: {
                params.height = _fullHeight;
                break;
            }
            case 4:{
            	params.height = getResources().getDimensionPixelSize(R.dimen.feature_static_image_size_between);
                break;
            }
        }

        // Align: 1 = top, 2 = middle, 3 = bottom
        switch (_feature.getAlign()) {
            // An align value outside 1 to 3 leaves the gravity from the layout; every case keeps
            // the image centred horizontally and varies only its vertical position.
            case 1: {
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                break;
            }
            case 2: {
                params.gravity = Gravity.CENTER;
                break;
            }
            case 3: {
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                break;
            }
        }

        image.setLayoutParams(params);
        // Fill crops the image to cover the whole view, while the other setting fits it entirely
        // inside the view with empty margins.
        image.setScaleType(_feature.isScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);

        // The listener is attached only when the image link is non-empty; onClick then acts on the
        // separate destination link.
        if (!TextUtils.isEmpty(_feature.getImageLink())) {
            image.setOnClickListener(this);
        }

        image.setImageUrl(_feature.getImageLink(), _volleyProvider.getImageLoader());
        return view;
    }

    @Override
    public void onClick(View v) {

        // An empty destination link makes the tap do nothing, and nothing is logged either.
        if (!TextUtils.isEmpty(_feature.getLink())) {
            openLink(_feature.getLink());
        }
    }

    private void openLink(String link) {

        // The click is logged before the link is examined, so it is recorded even when no app can
        // handle the link afterwards.
        _eventTracker.logEvent(EventTrackerInterface.EventType.IMAGE_CLICK, _feature.getName());

        // Recipient and CC are wrapped in one-element arrays because the email extras expect
        // string arrays, and each is added only when the mailto link contains it.
        if (MailTo.isMailTo(link)) {

            MailTo mailto = MailTo.parse(link);

            Intent email = new Intent(Intent.ACTION_SEND);

            if (mailto.getTo() != null) {
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{mailto.getTo()});
            }

            email.putExtra(Intent.EXTRA_TEXT, mailto.getBody());
            email.putExtra(Intent.EXTRA_SUBJECT, mailto.getSubject());

            if (mailto.getCc() != null) {
                email.putExtra(Intent.EXTRA_CC, new String[]{mailto.getCc()});
            }

            // The RFC 822 message type narrows the chooser to apps that send email.
            email.setType("message/rfc822");

            // With no matching app, the email, dial and audio branches do nothing, without showing
            // any alert.
            if (email.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(email);
            }
        }

        // Handle tel: links
        else if (link.startsWith("tel:")) {

            Intent phone = new Intent(Intent.ACTION_DIAL, Uri.parse(link));

            if (phone.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(phone);
            }
        }

        else {
        	
        	// The MIME type is inferred from the link's file extension alone; a link without a
        	// known extension yields null and skips both media branches.
        	MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        	String fileExtension = MimeTypeMap.getFileExtensionFromUrl(link);
            String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);
            
            if (mimeType != null) {
            	
            	// Video opens in the in-app player through an explicit intent, so no resolve check
            	// is needed, and return stops the web handling below.
            	if (mimeType.startsWith("video/")) {
            		// Play embedded
            		Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                    intent.setData(Uri.parse(link));
                    startActivity(intent);
                    return;
            	}
            	
            	if (mimeType.startsWith("audio/")) {
            		Intent audio = new Intent(Intent.ACTION_VIEW);
            		// The type is normalized first so parameters or capital letters from the
            		// mapping do not stop audio apps from matching the intent.
            		audio.setDataAndType(Uri.parse(link), normalizeMimeType(mimeType));
            		
            		if (audio.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(audio);
                    }
                    return;
            	}
            }
            
            
            // A case-insensitive "http" prefix also covers https, so only web links outside
            // EXTERNAL mode and without the jav4- prefix reach the in-app branch below.
            if (_feature.getContentDisplayType() == Feature.DetailDisplayType.EXTERNAL ||
                link.startsWith("jav4-") ||
                !link.toLowerCase(Locale.US).startsWith("http")) {
                
                Intent external = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                if (external.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(external);
                    
                } else {
                    // Unlike the other branches, a failed external open tells the user through a
                    // dialog shown in the child fragment manager.
                    AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.feature_banner_ad_no_activity, false);
                    alert.show(getChildFragmentManager(), "alert");
                }
            }

            else {
                // The host activity must implement FeatureSupportInterface; the web page is shown
                // with the feature's own colors in its chosen display mode.
                FeatureColors colors =_feature.getColors();
                ((FeatureSupportInterface) getActivity()).showFeatureContentFragment(_feature, _feature.getContentDisplayType(),
                    WebLinkFragment.newInstance(link, colors.getBackground(), colors.getForeground()));
            }
        }
    }

    /**
     * From API 16 the platform normalizer is used; older versions repeat its core steps by hand.
     */
    private static String normalizeMimeType(String type) {
    	if (Build.VERSION.SDK_INT >= 16) {
            return Intent.normalizeMimeType(type);
        }

        if (type == null) {
            return null;
        }

        // For example, " Audio/MPEG;charset=x " is trimmed and lower-cased to
        // "audio/mpeg;charset=x", then cut at the semicolon to "audio/mpeg".
        type = type.trim().toLowerCase(Locale.getDefault());

        final int semicolonIndex = type.indexOf(';');
        if (semicolonIndex != -1) {
            type = type.substring(0, semicolonIndex);
        }
        return type;
    }
}
