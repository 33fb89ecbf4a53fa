// Stand-in for the Facebook SDK's AccessToken (not the real SDK): the token of a login, holding
// the user fields that the login result Intent carried ("id", "name", "email", "first_name",
// "last_name"), which the Graph "me" request stand-in hands back.
package com.facebook;

import android.os.Bundle;

public final class AccessToken {

    private final Bundle user;

    AccessToken(Bundle user) {
        this.user = user;
    }

    Bundle getUser() {
        return user;
    }
}
