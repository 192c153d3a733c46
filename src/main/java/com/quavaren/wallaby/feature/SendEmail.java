/*
 * Opens the user's email apps with a preset address, subject and body taken from settings when the
 * feature is selected. It shows no screen of its own.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.R;

import java.util.List;

@SuppressLint("ParcelCreator")
public class SendEmail extends EmptyFeature {

    protected String _address;
    protected String _subject;
    protected String _message;

    public SendEmail(int id, String name, DisplayType displayType, String image, List<String> deepLinks, String userLevel,
            int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.SEND_EMAIL, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);

        _address = getSettingString("email");
        _subject = getSettingString("subject");
        _message = getSettingString("message");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // ACTION_SENDTO with a "mailto:" URI limits handlers to apps that accept that scheme.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + _address));

        // Subject and body extras are added only when set, so missing settings leave those fields
        // empty in the email app.
        if (_subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, _subject);
        }

        if (_message != null) {
            intent.putExtra(Intent.EXTRA_TEXT, _message);
        }

        // A chooser with a localized title is shown on each selection instead of opening a default
        // app.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.feature_send_email_choose)));
    }

}
