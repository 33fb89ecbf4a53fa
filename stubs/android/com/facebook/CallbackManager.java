// Stand-in for the Facebook SDK's CallbackManager (not the real SDK; nobody is signed in by it):
// onActivityResult for the LoginButton's request code only hands on what the result Intent
// carries: RESULT_CANCELED -> onCancel; RESULT_OK with an "id" extra -> onSuccess with an
// AccessToken holding the Intent's "id", "name", "email", "first_name" and "last_name" extras;
// anything else -> onError.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.login.LoginResult;

public class CallbackManager {

    /** The request code the LoginButton stand-in starts its login screen with. */
    public static final int LOGIN_REQUEST_CODE = 0xface;

    private static final String[] USER_FIELDS = {"id", "name", "email", "first_name", "last_name"};

    private FacebookCallback<LoginResult> loginCallback;

    private CallbackManager() {
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Used by the LoginButton stand-in's registerCallback. */
    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            loginCallback.onCancel();
        } else if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("id") != null) {
            Bundle user = new Bundle();
            for (String field : USER_FIELDS) {
                user.putString(field, data.getStringExtra(field));
            }
            loginCallback.onSuccess(new LoginResult(new AccessToken(user)));
        } else {
            loginCallback.onError(new FacebookException("The login result carries no user"));
        }
        return true;
    }
}
