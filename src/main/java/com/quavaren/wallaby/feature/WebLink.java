/*
 * Opens a configured URL, either in an outside app chosen by the system or in an in-app web
 * fragment tinted with the configured section colours. The URL and both colours are read once in
 * the constructor and passed to every WebLinkFragment it builds.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.WebLinkFragment;
import com.jacobsmedia.view.AlertDialogFragment;

import java.util.List;

@SuppressLint("ParcelCreator")
public class WebLink extends Feature {
    protected String _url;
    protected String _foregroundColor;
    protected String _backgroundColor;

    public WebLink(int id, String name, DisplayType displayType, String image, List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.WEB_LINK, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
        _url = getSettingString("url");
        // "section_text" becomes the foreground colour and "section_color" the background colour.
        _foregroundColor = getSettingString("section_text");
        _backgroundColor = getSettingString("section_color");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupportInterface) {
        // EXTERNAL hands the URL to another app; every other detail type shows the page inside
        // this app.
        if (_detailDisplayType == DetailDisplayType.EXTERNAL) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
            // resolveActivity returns null when no installed app can handle the URI, so
            // startActivity only runs when a target exists; otherwise a dialog reports the
            // problem.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                featureSupportInterface.showFeatureDialogFragment(this, AlertDialogFragment.newInstance(R.string.feature_web_link_no_activity, false));
            }
        } else {
            // newInstance takes the background colour before the foreground colour, the reverse of
            // the field order.
            featureSupportInterface.showFeatureFragment(this, WebLinkFragment.newInstance(_url, _backgroundColor, _foregroundColor));
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupportInterface, boolean isInScroller) {
        // Inside a scroller, an empty placeholder is returned instead of a WebLinkFragment.
        if (isInScroller) {
            return EmptyFeatureFragment.newInstance(this);
        } else {
            return WebLinkFragment.newInstance(_url, _backgroundColor, _foregroundColor);
        }
    }
}
