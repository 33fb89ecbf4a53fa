// Stand-in for the Facebook SDK's GraphRequest (not the real SDK; the Graph API is never
// reached): newMeRequest answers with a JSON "me" object built only from the user fields the
// AccessToken carries (from the login result), and executeAsync hands it to the callback on the
// main thread. A token without a user id gets an error response and a null object.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static final String[] ME_FIELDS = {"id", "name", "email", "first_name", "last_name"};

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = null;
                FacebookRequestError error = null;
                if (accessToken == null || accessToken.getUser().getString("id") == null) {
                    error = new FacebookRequestError("No user in the access token");
                } else {
                    me = new JSONObject();
                    Bundle user = accessToken.getUser();
                    try {
                        for (String field : ME_FIELDS) {
                            if (user.getString(field) != null) {
                                me.put(field, user.getString(field));
                            }
                        }
                    } catch (JSONException e) {
                        // Field names and string values are always valid JSON.
                    }
                }
                if (callback != null) {
                    callback.onCompleted(me, new GraphResponse(error));
                }
            }
        });
    }
}
