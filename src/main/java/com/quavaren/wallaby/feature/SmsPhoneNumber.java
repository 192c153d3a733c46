/*
 * Reads the phone number and optional message from settings at construction, then builds an SMS
 * intent when selected. If no installed activity can take the intent, an alert is shown through
 * the host instead, so startActivity is never called without a receiver.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.jacobsmedia.view.AlertDialogFragment;
import com.quavaren.wallaby.R;

import java.util.List;

/**
 * Selecting it opens a text message to the "phone_number" setting, prefilled with "message" when
 * that is set.
 */
@SuppressLint("ParcelCreator")
public class SmsPhoneNumber extends EmptyFeature {

    protected String _phoneNumber;
    protected String _message;

    public SmsPhoneNumber(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
            String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.SMS_PHONE_NUMBER, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
        // Both values are read once here, so later reads of the settings don't affect them.
        _phoneNumber = getSettingString("phone_number");
        _message = getSettingString("message");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // ACTION_SENDTO with an smsto URI limits the candidates to messaging apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + _phoneNumber));
        // sms_body is the extra that messaging apps read as prefilled text; a null message leaves
        // the body empty.
        if (_message != null) {
            intent.putExtra("sms_body", _message);
        }
        // resolveActivity returns null when nothing handles the intent, for example on a device
        // with no messaging app.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            fsi.showFeatureDialogFragment(this, AlertDialogFragment.newInstance(R.string.feature_sms_phone_no_activity, false));
        }
    }
}
