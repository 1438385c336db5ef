/*
 * Realm entity for a route: its primary key, description, version, ordered points and owning
 * Compania, plus two int fields. equalsId treats two routes as the same by id alone, while
 * equalsVersion requires both id and version to match. addPunto builds the point list lazily, and
 * calcularRadiosPuntos has every point run calcularLatitudes and then calcularLongitudes.
 */
package com.calnevan.asistentevirtual.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;

/**
 * Clase que representa a una ruta con sus puntos geograficos.
 */

public class Ruta extends RealmObject implements Serializable {

    /**
     * Primary key, so Realm keeps at most one stored Ruta per id.
     */
    @PrimaryKey
    private long rutaId;

    private String descripcion;

    private int version;

    private RealmList<Punto> puntos;

    private int validaGuia;

    private int estado;

    private Compania compania;

    public Ruta() {
    }

    public boolean equalsId(Ruta obj) {
        if (obj == null) return false;
        return this.rutaId == obj.getRutaId();
    }

    /**
     * Tells a newer copy of a stored route apart: the same id with a different version returns
     * false, while equalsId would return true. A null argument returns false.
     */
    public boolean equalsVersion(Ruta obj) {
        if (obj == null) return false;
        return this.rutaId == obj.getRutaId() && this.version == obj.getVersion();
    }

    public void addPunto(Punto punto) {
        // The list is created on first use, so a route built without points has a null list rather
        // than an empty one.
        if (this.puntos == null) {
            this.puntos = new RealmList<>();
        }
        this.puntos.add(punto);
    }

    public void calcularRadiosPuntos() {
        // Does nothing while the list is null.
        if (puntos != null) {
            for (Punto p : puntos) {
                p.calcularLatitudes();
                p.calcularLongitudes();
            }
        }
    }

    public long getRutaId() {
        return rutaId;
    }

    public void setRutaId(long rutaId) {
        this.rutaId = rutaId;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public RealmList<Punto> getPuntos() {
        return puntos;
    }

    public void setPuntos(RealmList<Punto> puntos) {
        this.puntos = puntos;
    }

    public int getValidaGuia() {
        return validaGuia;
    }

    public void setValidaGuia(int validaGuia) {
        this.validaGuia = validaGuia;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public Compania getCompania() {
        return compania;
    }

    public void setCompania(Compania compania) {
        this.compania = compania;
    }

}
