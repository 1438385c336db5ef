// Stand-in for Play services' LocationSettingsStates: which location providers are usable.
package com.google.android.gms.location;

public class LocationSettingsStates {

    private final boolean gps;
    private final boolean network;

    LocationSettingsStates(boolean gps, boolean network) {
        this.gps = gps;
        this.network = network;
    }

    /**
     * True when either provider is usable.
     */
    public boolean isLocationUsable() {
        return gps || network;
    }

    public boolean isGpsUsable() {
        return gps;
    }

    public boolean isNetworkLocationUsable() {
        return network;
    }

}
