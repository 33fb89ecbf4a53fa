// Stand-in for the Facebook SDK's ShareDialog (not the real SDK; Facebook is never reached):
// link content can always be shown, and show() hands the link to the system share sheet as an
// ACTION_SEND text/plain Intent (EXTRA_SUBJECT = title, EXTRA_TEXT = description, plus the URL
// when the description does not already hold it). Nothing happens when no app can take it.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return ShareLinkContent.class.equals(contentType);
    }

    public void show(ShareLinkContent content) {
        String text = content.getContentDescription() != null ? content.getContentDescription() : "";
        if (content.getContentUrl() != null && !text.contains(content.getContentUrl().toString())) {
            text = text.isEmpty() ? content.getContentUrl().toString() : text + " " + content.getContentUrl();
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle());
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app on the device takes shared text.
        }
    }
}
