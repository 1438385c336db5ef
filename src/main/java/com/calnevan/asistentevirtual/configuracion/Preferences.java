package com.calnevan.asistentevirtual.configuracion;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept between starts: the route in progress and its last point, the device, the company,
 * the active GPS source and the paired Bluetooth device. apply() updates the in-memory values at
 * once, so the next get already reads them.
 */
public class Preferences {

    private static final String NOMBRE = "asistente_virtual_preferences";

    private static final String RUTA_ID = "rutaId";
    private static final String ORDEN = "orden";
    private static final String DISPOSITIVO_ID = "dispositivoId";
    private static final String COMPANIA = "compania";
    private static final String FUENTE_TABLET = "fuenteTablet";
    private static final String DEVICE_ADDRESS = "deviceAddress";
    private static final String DEVICE_NAME = "deviceName";

    private final SharedPreferences preferences;

    public Preferences(Context context) {
        preferences = context.getSharedPreferences(NOMBRE, Context.MODE_PRIVATE);
    }

    /**
     * 0 when no route is in progress.
     */
    public long getRutaId() {
        return preferences.getLong(RUTA_ID, 0);
    }

    public void setRutaId(long rutaId) {
        preferences.edit().putLong(RUTA_ID, rutaId).apply();
    }

    public void removeRutaId() {
        preferences.edit().remove(RUTA_ID).apply();
    }

    /**
     * orden of the last point reached, 0 when none.
     */
    public int getOrden() {
        return preferences.getInt(ORDEN, 0);
    }

    public void setOrden(int orden) {
        preferences.edit().putInt(ORDEN, orden).apply();
    }

    public void removeOrden() {
        preferences.edit().remove(ORDEN).apply();
    }

    public long getDispositivoId() {
        return preferences.getLong(DISPOSITIVO_ID, 0);
    }

    public void setDispositivoId(long dispositivoId) {
        preferences.edit().putLong(DISPOSITIVO_ID, dispositivoId).apply();
    }

    /**
     * Company name, "" when none.
     */
    public String getCompania() {
        return preferences.getString(COMPANIA, "");
    }

    public void setCompania(String compania) {
        preferences.edit().putString(COMPANIA, compania).apply();
    }

    /**
     * True while the tablet's own GPS is the position source, which is the default.
     */
    public boolean isFuenteTablet() {
        return preferences.getBoolean(FUENTE_TABLET, true);
    }

    public void setIsFuenteTablet(boolean fuenteTablet) {
        preferences.edit().putBoolean(FUENTE_TABLET, fuenteTablet).apply();
    }

    /**
     * Address of the paired Bluetooth GPS, null when none.
     */
    public String getDeviceAddress() {
        return preferences.getString(DEVICE_ADDRESS, null);
    }

    public void setDeviceAddress(String deviceAddress) {
        preferences.edit().putString(DEVICE_ADDRESS, deviceAddress).apply();
    }

    public void removeDeviceAddress() {
        preferences.edit().remove(DEVICE_ADDRESS).apply();
    }

    public String getDeviceName() {
        return preferences.getString(DEVICE_NAME, null);
    }

    public void setDeviceName(String deviceName) {
        preferences.edit().putString(DEVICE_NAME, deviceName).apply();
    }

    public void removeDeviceName() {
        preferences.edit().remove(DEVICE_NAME).apply();
    }

}
