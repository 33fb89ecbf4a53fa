// Stand-in for Google Play services' ConnectionResult (not the real SDK): the error handed to
// GoogleApiClient.OnConnectionFailedListener. The GoogleApiClient stand-in never fails to connect,
// so it is never handed out.
package com.google.android.gms.common;

public class ConnectionResult {
}
