// Stand-in for Google Play services' Api (not the real SDK): names an API added to a
// GoogleApiClient together with its options type.
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
