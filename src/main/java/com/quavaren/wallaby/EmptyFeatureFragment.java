/*
 * Shows a tile for a Feature in its colours, with its name and, when possible, its image. onAttach
 * reads the feature from the arguments and keeps the host as FeatureSupportInterface if it is one.
 * onClick later passes both to the feature's onSelected.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

/**
 * Stands in for a feature that has no content of its own in a container: a tile in the feature's
 * colours with its image and name. A tap selects the feature, which starts its action.
 */
public class EmptyFeatureFragment extends Fragment implements View.OnClickListener {

    private Feature _feature;
    private FeatureSupportInterface _featureSupport;

    /**
     * The feature travels in the arguments under the key onAttach reads.
     */
    public static EmptyFeatureFragment newInstance(Feature feature) {
        EmptyFeatureFragment fragment = new EmptyFeatureFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        // Hosts without feature support still show the tile; it just does nothing when tapped.
        _featureSupport = context instanceof FeatureSupportInterface ? (FeatureSupportInterface) context : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty_feature, container, false);
        FeatureColors colors = _feature.getColors();
        view.setBackgroundColor(colors.getBackground());
        view.setOnClickListener(this);

        TextView title = (TextView) view.findViewById(R.id.emptyFeatureTitle);
        title.setText(_feature.getName());
        title.setTextColor(colors.getForeground());

        NetworkImageView image = (NetworkImageView) view.findViewById(R.id.emptyFeatureImage);
        // The image is hidden when there is no URL, or when the activity is not a VolleyProvider,
        // since the image loader comes from the activity.
        if (TextUtils.isEmpty(_feature.getImage()) || !(getActivity() instanceof VolleyProvider)) {
            image.setVisibility(View.GONE);
        } else {
            image.setImageUrl(_feature.getImage(), ((VolleyProvider) getActivity()).getImageLoader());
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        if (_featureSupport != null) {
            // The activity is passed as the context for whatever action the feature starts.
            _feature.onSelected(getActivity(), _featureSupport);
        }
    }
}
