// Stand-in for Google Play services base: why a GoogleApiClient failed to connect (never made,
// as the stand-in client always connects).
package com.google.android.gms.common;

public final class ConnectionResult {
}
