// Stand-in for Play services' ResolvableApiException: a failure the user can fix on a system screen.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ResolvableApiException extends ApiException {

    private final Intent resolucion;

    /**
     * The resolution is the intent of the screen where the user fixes it.
     */
    public ResolvableApiException(int statusCode, Intent resolucion) {
        super(statusCode);
        this.resolucion = resolucion;
    }

    /**
     * Opens the resolution screen; its answer comes to the activity's onActivityResult.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startActivityForResult(resolucion, requestCode);
    }

}
