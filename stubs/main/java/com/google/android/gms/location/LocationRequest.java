// Stand-in for Play services' LocationRequest: what a client asks of the fused location provider.
package com.google.android.gms.location;

/**
 * The stand-in provider hands on every GPS fix as it comes, so interval and priority change nothing.
 */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

}
