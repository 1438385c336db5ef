package com.calnevan.asistentevirtual.model;

import io.realm.RealmObject;

import java.io.Serializable;

/**
 * Clase que representa a una compania/proveedora que tiene 1..N rutas.
 */

public class Compania extends RealmObject implements Serializable {

    /**
     * Boxed, so it is null when unset. It is not a primary key, so several objects can share the
     * same id.
     */
    private Long companiaId;

    public Compania() {
    }

    public Long getCompaniaId() {
        return companiaId;
    }

    public void setCompaniaId(Long companiaId) {
        this.companiaId = companiaId;
    }

}
