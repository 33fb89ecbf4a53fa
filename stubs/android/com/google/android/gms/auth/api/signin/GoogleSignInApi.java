// Stand-in for Google Play services' GoogleSignInApi (not the real SDK; no Google account is
// used): getSignInIntent makes an Intent (action com.google.android.gms.auth.GOOGLE_SIGN_IN,
// limited to the app's own package, so nothing outside the app opens), and
// getSignInResultFromIntent only hands on what the result Intent carries: success when it has
// both "displayName" and "email" extras, otherwise a failure (SIGN_IN_CANCELLED without data,
// SIGN_IN_FAILED otherwise). Nobody is signed in by the stand-in itself.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent(GoogleApiClient client) {
        Intent intent = new Intent(ACTION_SIGN_IN);
        if (client != null && client.getContext() != null) {
            intent.setPackage(client.getContext().getPackageName());
        }
        return intent;
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return new GoogleSignInResult(null, new Status(12501, "SIGN_IN_CANCELLED"));
        }
        String displayName = data.getStringExtra("displayName");
        String email = data.getStringExtra("email");
        if (TextUtils.isEmpty(displayName) || TextUtils.isEmpty(email)) {
            return new GoogleSignInResult(null, new Status(12500, "SIGN_IN_FAILED"));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(displayName, email), new Status(0, "SUCCESS"));
    }
}
