/*
 * Lists incident types, each pairing the numeric code exposed by key with the string resource that
 * describes it. The codes run from 1 to 9.
 */
package com.calnevan.asistentevirtual.enums;

import com.calnevan.asistentevirtual.R;

public enum TipoIncidente {

    INICIO_RUTA(1, R.string.prompt_incidente_inicio),
    FIN_RUTA(2, R.string.prompt_incidente_fin),
    EXCESO_VELOCIDAD(3, R.string.prompt_incidente_exceso),
    DESVIO(4, R.string.prompt_incidente_desvio),
    CONEXION_GPS_TABLET(5, R.string.prompt_incidente_tablet),
    CONEXION_GPS_BLUETOOTH(6, R.string.prompt_incidente_bluetooth),
    CONEXION_GPS_USB(7, R.string.prompt_incidente_usb),
    SIN_COBERTURA_GPS(8, R.string.prompt_incidente_sin_cobertura_gps),
    COBERTURA_GPS(9, R.string.prompt_incidente_cobertura_gps_disponible);

    private final int id;
    private final int descripcion;

    TipoIncidente(int id, int descripcion) {
        this.id = id;
        this.descripcion = descripcion;
    }

    /**
     * Does a linear scan that returns the string resource for a code; for example, 3 gives
     * prompt_incidente_exceso. Unknown codes, including 0, return 0.
     */
    public static int getValorById(int id) {
        for(TipoIncidente e : values()) {
            if(e.id == id) return e.descripcion;
        }
        return 0;
    }

    /**
     * Gives the code of this incident, the reverse of getValorById's lookup.
     */
    public int key() {
        return id;
    }

    public int value() {
        return descripcion;
    }

}
