package com.calnevan.asistentevirtual.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;

/**
 * Dispositivo (tablet) autorizado por el servidor, identificado por su IMEI. Se guarda en Realm
 * para poder autorizar un inicio sin conexion.
 */

public class Dispositivo extends RealmObject implements Serializable {

    @PrimaryKey
    private long dispositivoId;

    private String imei;

    /**
     * Nombre de la compania a la que pertenece el dispositivo.
     */
    private String compania;

    private Long companiaId;

    /**
     * Sin un contrato vigente el dispositivo no se autoriza sin conexion.
     */
    private boolean contratoVigente;

    public Dispositivo() {
    }

    public long getDispositivoId() {
        return dispositivoId;
    }

    public void setDispositivoId(long dispositivoId) {
        this.dispositivoId = dispositivoId;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getCompania() {
        return compania;
    }

    public void setCompania(String compania) {
        this.compania = compania;
    }

    public Long getCompaniaId() {
        return companiaId;
    }

    public void setCompaniaId(Long companiaId) {
        this.companiaId = companiaId;
    }

    public boolean isContratoVigente() {
        return contratoVigente;
    }

    public void setContratoVigente(boolean contratoVigente) {
        this.contratoVigente = contratoVigente;
    }

}
