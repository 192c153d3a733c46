/*
 * shareItem builds a plain-text ACTION_SEND intent through createShareIntent and opens it in a
 * chooser titled with data_share_via. The three-argument overload first shows a two-item dialog
 * that offers a custom handler alongside the ordinary share. Subject and text are trimmed, and
 * converted from HTML first when the item marks its text as HTML.
 */
package com.quavaren.wallaby.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;

import com.quavaren.wallaby.R;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.data.Shareable;

/**
 * Sends a Shareable to another app through the system chooser (ACTION_SEND, plain text): the
 * subject goes in EXTRA_SUBJECT, and the text followed by the link in EXTRA_TEXT.
 */
public class ShareUtil {

    /**
     * Runs the app's own share action for an item, such as a favourite on the item's site.
     */
    public interface CustomShareHandler {
        void onShareItem(Shareable item);
    }

    /**
     * Used to start the chooser and as the dialog's context, so it must still be a live activity
     * when a share method runs.
     */
    private final Activity _activity;

    /**
     * @param twitter the configured Twitter api, or null. Sharing goes through the apps on the
     *                device, so none of its keys are needed here.
     */
    public ShareUtil(Activity activity, Twitter twitter) {
        _activity = activity;
    }

    public void shareItem(Shareable item) {
        Intent chooser = Intent.createChooser(createShareIntent(item), _activity.getString(R.string.data_share_via));
        _activity.startActivity(chooser);
    }

    /**
     * Offers customLabel next to the ordinary share. Picking it calls the handler with the item;
     * the other choice opens the chooser. Without a label or handler this is shareItem(item).
     */
    public void shareItem(final Shareable item, String customLabel, final CustomShareHandler customShareHandler) {
        if (TextUtils.isEmpty(customLabel) || customShareHandler == null) {
            shareItem(item);
            return;
        }

        CharSequence[] choices = new CharSequence[] {
                customLabel,
                _activity.getString(R.string.data_share_other)
        };
        new AlertDialog.Builder(_activity)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is customLabel, as placed in choices; any other index (only 1
                        // exists) runs the ordinary share.
                        if (which == 0) {
                            customShareHandler.onShareItem(item);
                        } else {
                            shareItem(item);
                        }
                    }
                })
                .show();
    }

    /**
     * The link is left out of the text when the text already holds it, and is the whole text when
     * there is no text.
     */
    static Intent createShareIntent(Shareable item) {
        // The subject is read with the text's HTML flag, because the shown Shareable methods offer
        // no separate flag for the subject.
        String subject = toPlainText(item.getShareSubject(), item.isShareTextHtml());
        String text = toPlainText(item.getShareText(), item.isShareTextHtml());
        String link = item.getShareLink();

        if (!TextUtils.isEmpty(link)) {
            if (TextUtils.isEmpty(text)) {
                text = link;
            } else if (!text.contains(link)) {
                text = text + " " + link;
            }
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (!TextUtils.isEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        // With no text and no link, an empty string is put, so EXTRA_TEXT is always present.
        intent.putExtra(Intent.EXTRA_TEXT, text != null ? text : "");
        return intent;
    }

    private static String toPlainText(String text, boolean isHtml) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // Html.fromHtml drops tags and decodes entities, so "<b>Hi</b> &amp; bye" becomes "Hi &
        // bye"; trim then removes the trailing newlines that block elements leave behind.
        return isHtml ? Html.fromHtml(text).toString().trim() : text.trim();
    }
}
