// Stand-in for Google Play services' Api (not the real SDK): an API added to a GoogleApiClient
// together with its options type.
package com.google.android.gms.common.api;

public final class Api<O> {
}
