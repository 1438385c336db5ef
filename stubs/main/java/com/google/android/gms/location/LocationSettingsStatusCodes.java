// Stand-in for Play services' LocationSettingsStatusCodes: status codes of a settings check.
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {

    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;

    private LocationSettingsStatusCodes() {
    }

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SUCCESS:
                return "SUCCESS";
            case RESOLUTION_REQUIRED:
                return "RESOLUTION_REQUIRED";
            // Only these two codes get a name here, while Play services also names common ones
            // such as NETWORK_ERROR (7).
            default:
                return "unknown status code: " + statusCode;
        }
    }

}
