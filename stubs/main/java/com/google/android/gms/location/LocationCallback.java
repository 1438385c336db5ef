// Stand-in for Play services' LocationCallback: receives the fused provider's fixes.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public abstract void onLocationResult(LocationResult locationResult);

}
