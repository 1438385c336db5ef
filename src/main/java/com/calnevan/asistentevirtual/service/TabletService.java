package com.calnevan.asistentevirtual.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;

import com.calnevan.asistentevirtual.configuracion.AsistenteVirtual;
import com.calnevan.asistentevirtual.model.IDataListener;
import com.calnevan.asistentevirtual.util.Log;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;

/**
 * Bound service that owns the fused location client and reports each fix as a broadcast. It does
 * not hand locations directly to the binding client.
 */
public class TabletService extends Service {

    /**
     * Clients get this same service instance through the binder, so they must be in the same
     * process.
     */
    private final IBinder mBinder = new RequestBinder();

    protected static final String TAG = "TabletService";

    public static final String ACTION_NOTIFI_GEOLOCATION_DISABLE = "ACTION_NOTIFI_GEOLOCATION_DISABLE";
    public static final String ACTION_NOTIFI_PERMISSION_DENIED = "ACTION_NOTIFI_PERMISSION_DENIED";
    public static final String ACTION_START_LOCATION_SERVICE = "ACTION_START_LOCATION_SERVICE";
    /**
     * Guards against registering mLocationCallback twice when startLocationUpdates is called
     * repeatedly.
     */
    private boolean isRequestingLocationUpdates;

    /**
     * Provides access to the Fused Location Provider API.
     */
    protected FusedLocationProviderClient mFusedLocationClient;
    /**
     * Stores parameters for requests to the FusedLocationProviderClient.
     */
    protected LocationRequest mLocationRequestHighAccuracy;

    protected LocationRequest mLocationRequestBalancedPowerAccuracy;
    /**
     * Stores the types of location services the client is interested in using.
     * Used for checking settings to determine if the device has optimal location settings.
     */
    protected LocationSettingsRequest.Builder mLocationSettingsRequestBuilder;

    /**
     * Receives location updates
     */
    protected LocationCallback mLocationCallback;

    public class RequestBinder extends Binder {
        public TabletService getService() {
            return TabletService.this;
        }
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "OnCreate()");
        super.onCreate();
        createLocationRequest();
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // One result can batch several fixes. Each one is forwarded in delivery order.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Si configuramos la posición del dispositivo móvil entra aqui, comprobando en cada nueva posicón que la fuente es el GPS del dispositivo.
                if (locationResult != null) {
                    for (Location location : locationResult.getLocations()) {
                        onLocationChanged(location);
                    }
                }
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding does not start updates. The client must call startLocationUpdates itself.
        Log.e(TAG, "onBind()");
        Log.d(TAG, "isRequestingLocationUpdates: " + isRequestingLocationUpdates);
        return mBinder;
    }
    
    @Override
    public void onDestroy() {
        Log.w(TAG, "onDestroy()");
        // Unregisters the callback so no fixes arrive after the service is gone.
        stopLocationUpdates();
        super.onDestroy();
    }

    /**
     * Uses a {@link com.google.android.gms.location.LocationSettingsRequest.Builder} to build
     * a {@link com.google.android.gms.location.LocationSettingsRequest} that is used for checking
     * if a device has the needed location settings.
     */
    public void validarRequerimientos(OnCompleteListener<LocationSettingsResponse> listener) {
        // Begin by checking if the device has the necessary location settings.
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        // Needs the builder set up in onCreate, so call this only after the service is created.
        settingsClient.checkLocationSettings(mLocationSettingsRequestBuilder.build())
                .addOnCompleteListener(listener);
    }

    /**
     * Sets up the location requests: a high accuracy request with a 1 second update
     * interval, and a balanced power accuracy request. Both are added to the settings
     * request builder used to check the device's location settings.
     */
    protected void createLocationRequest() {
        mLocationRequestHighAccuracy = new LocationRequest();
        mLocationRequestBalancedPowerAccuracy = new LocationRequest();
        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequestHighAccuracy.setInterval(1000L);
        mLocationRequestHighAccuracy.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // In this class the balanced request is only part of the settings check. Updates use the
        // high-accuracy request.
        mLocationRequestBalancedPowerAccuracy.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationSettingsRequestBuilder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequestHighAccuracy)
                .addLocationRequest(mLocationRequestBalancedPowerAccuracy);
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    public void startLocationUpdates() {
        Log.w(TAG, "startLocationUpdates()");
        Intent intent = new Intent();
        // Location updates need the fine location permission, so it is validated first
        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // A repeat call while already requesting skips registration, but it still sends the
            // start broadcast.
            if (!isRequestingLocationUpdates) {
                mFusedLocationClient.requestLocationUpdates(mLocationRequestHighAccuracy, mLocationCallback, null);
            }
            isRequestingLocationUpdates = true;
            intent.setAction(ACTION_START_LOCATION_SERVICE);
        } else {
            // Resetting the flag lets a later call with the permission granted register again.
            isRequestingLocationUpdates = false;
            Log.e(TAG, "ACCESS_FINE_LOCATION permission denied");
            intent.setAction(ACTION_NOTIFI_PERMISSION_DENIED);
        }
        // Sent on every call, with an action that tells granted from denied.
        sendBroadcast(intent);
    }

    public void stopLocationUpdates() {
        Log.w(TAG, "stopLocationUpdates()");
        // The flag is cleared so the next startLocationUpdates registers again.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        isRequestingLocationUpdates = false;
    }

    /**
     * Provides a simple way of getting a device's location and is well suited for
     * applications that do not require a fine-grained location and that do not need location
     * updates. Gets the best and most recent location currently available, which may be null
     * in rare cases when a location is not available.
     * <p>
     * Note: this method should be called after location permission has been granted.
     */
    public void getLastLocationFused(final IDataListener listener) {
        // A null last location is dropped, so the listener is not called at all in that case.
        mFusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
            if (location != null) {
                listener.transportData(location);
            }
        });
    }

    public void onLocationChanged(Location location) {
        // The preference is read on every fix, so a change applies from the next location onward.
        boolean fuenteTablet = AsistenteVirtual.getInstance().getPreferences().isFuenteTablet();
        Log.d(TAG, "Nueva posición tablet: fuente activa " + fuenteTablet);

        // Speed is in m/s, and multiplying by 3.6 gives km/h; for example, 10 m/s becomes 36 km/h.
        double speed = location.getSpeed() * 3.6; // km/h
        double lastLatitud = location.getLatitude();
        double lastLongitud = location.getLongitude();

        // When the tablet is not the active source, the fix is only logged and then discarded.
        if (fuenteTablet) {

            Intent intent = new Intent();
            intent.setAction("ACTION_NUEVA_LOCALIZACION");
            intent.putExtra("latitud", lastLatitud);
            intent.putExtra("longitud", lastLongitud);
            intent.putExtra("velocidad", speed);
            sendBroadcast(intent);
        }
    }


}
