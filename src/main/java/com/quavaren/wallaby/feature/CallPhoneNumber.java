/*
 * Makes a feature whose selection hands the configured number to the dialer, or shows an alert
 * when no app can dial. As an EmptyFeature it has no screen of its own.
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
 * Selecting it opens the dialer with the number from the "phone_number" setting.
 */
@SuppressLint("ParcelCreator")
public class CallPhoneNumber extends EmptyFeature {

    protected String _phoneNumber;

    public CallPhoneNumber(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
            String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.CALL_PHONE_NUMBER, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
        _phoneNumber = getSettingString("phone_number");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // ACTION_DIAL needs no permission: the user still confirms the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + _phoneNumber));
        // resolveActivity is null when no installed app handles ACTION_DIAL. Starting the intent
        // then would throw ActivityNotFoundException, so an alert is shown instead.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            fsi.showFeatureDialogFragment(this, AlertDialogFragment.newInstance(R.string.feature_call_phone_no_activity, false));
        }
    }
}
