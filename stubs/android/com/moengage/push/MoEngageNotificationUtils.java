// Stand-in for the MoEngage SDK's MoEngageNotificationUtils (not the real SDK): reads the
// MoEngage push payload keys — a MoEngage message carries "push_from" = "moengage", its title in
// "gcm_title".
package com.moengage.push;

import android.os.Bundle;

public final class MoEngageNotificationUtils {

    private MoEngageNotificationUtils() {
    }

    public static boolean isFromMoEngagePlatform(Bundle extras) {
        return extras != null && "moengage".equals(extras.getString("push_from"));
    }

    public static String getNotificationTitleIfAny(Bundle extras) {
        return extras == null ? null : extras.getString("gcm_title");
    }
}
