package com.calnevan.asistentevirtual.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

/**
 * Incidente ocurrido durante una ruta (inicio, fin, exceso de velocidad, desvio, fuente de GPS,
 * cobertura). Se guarda en Realm y es tambien el cuerpo que se envia al servidor.
 */

public class Incidente extends RealmObject {

    @PrimaryKey
    private long incidenteId;

    private long dispositivoId;

    private long rutaId;

    /**
     * Momento del incidente en milisegundos.
     */
    private long fecha;

    /**
     * Codigo de TipoIncidente (key()).
     */
    private int tipoIncidente;

    /**
     * Texto que describe el incidente.
     */
    private String incidente;

    /**
     * Log de traza o ultima posicion en Base64; null cuando no aplica.
     */
    private String log;

    public Incidente() {
    }

    /**
     * One past the largest stored incidenteId, or 1 when there are none. Opens and closes its own
     * Realm instance.
     */
    public static long getNextKey() {
        Realm realm = Realm.getDefaultInstance();
        try {
            Incidente ultimo = realm.where(Incidente.class)
                    .sort("incidenteId", Sort.DESCENDING)
                    .findFirst();
            return ultimo != null ? ultimo.getIncidenteId() + 1 : 1;
        } finally {
            realm.close();
        }
    }

    public long getIncidenteId() {
        return incidenteId;
    }

    public void setIncidenteId(long incidenteId) {
        this.incidenteId = incidenteId;
    }

    public long getDispositivoId() {
        return dispositivoId;
    }

    public void setDispositivoId(long dispositivoId) {
        this.dispositivoId = dispositivoId;
    }

    public long getRutaId() {
        return rutaId;
    }

    public void setRutaId(long rutaId) {
        this.rutaId = rutaId;
    }

    public long getFecha() {
        return fecha;
    }

    public void setFecha(long fecha) {
        this.fecha = fecha;
    }

    public int getTipoIncidente() {
        return tipoIncidente;
    }

    public void setTipoIncidente(int tipoIncidente) {
        this.tipoIncidente = tipoIncidente;
    }

    public String getIncidente() {
        return incidente;
    }

    public void setIncidente(String incidente) {
        this.incidente = incidente;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

}
