package com.calnevan.asistentevirtual.model;

import io.realm.RealmObject;

import java.io.Serializable;

/**
 * Punto geografico de una ruta: un centro con un radio, y la caja (latitud1..latitud2,
 * longitud1..longitud2) que se calcula a partir de ellos para ubicar cada posicion.
 */

public class Punto extends RealmObject implements Serializable {

    /**
     * Metros que abarca un grado de latitud (y de longitud en el ecuador).
     */
    private static final double METROS_POR_GRADO = 111320.0;

    /**
     * Posicion del punto en la ruta; los puntos se recorren en orden ascendente.
     */
    private int orden;

    /**
     * Centro del punto en grados decimales.
     */
    private double latitud;

    private double longitud;

    /**
     * Radio en metros alrededor del centro.
     */
    private double radio;

    /**
     * Limites de la caja: los campos "1" son los inferiores (sur y oeste) y los "2" los
     * superiores, tambien con coordenadas negativas.
     */
    private double latitud1;

    private double latitud2;

    private double longitud1;

    private double longitud2;

    /**
     * "G" guia (nunca se muestra), "A" aviso, "B" base (la ultima base termina la ruta) y
     * "T" tramo.
     */
    private String tipoPunto;

    private String desde;

    private String hasta;

    /**
     * Limite de velocidad en km/h.
     */
    private int velocidadMaxima;

    /**
     * Id de TipoAviso; 0 es sin aviso.
     */
    private int tipoAviso;

    /**
     * True en la ultima base de la ruta.
     */
    private boolean ultimaBase;

    public Punto() {
    }

    /**
     * The radius in degrees of latitude, on both sides of the centre.
     */
    public void calcularLatitudes() {
        double delta = radio / METROS_POR_GRADO;
        latitud1 = latitud - delta;
        latitud2 = latitud + delta;
    }

    /**
     * A degree of longitude shrinks with the cosine of the latitude, so the span is widened by
     * dividing by it.
     */
    public void calcularLongitudes() {
        double delta = radio / (METROS_POR_GRADO * Math.cos(Math.toRadians(latitud)));
        longitud1 = longitud - delta;
        longitud2 = longitud + delta;
    }

    public boolean esAviso() {
        return "A".equalsIgnoreCase(tipoPunto);
    }

    /**
     * True when there is no current point or this one lies ahead of it.
     */
    public boolean esNuevoPunto(Punto actual) {
        return actual == null || orden > actual.getOrden();
    }

    public boolean esUltimaBase() {
        return ultimaBase && "B".equalsIgnoreCase(tipoPunto);
    }

    /**
     * Only a speed strictly above the limit is an excess.
     */
    public boolean esExcesoVelocidad(int velocidad) {
        return velocidad > velocidadMaxima;
    }

    public String getVelocidadMaximaToString() {
        return String.valueOf(velocidadMaxima);
    }

    @Override
    public String toString() {
        return "Punto{orden=" + orden
                + ", tipoPunto=" + tipoPunto
                + ", desde=" + desde
                + ", hasta=" + hasta
                + ", latitud1=" + latitud1
                + ", latitud2=" + latitud2
                + ", longitud1=" + longitud1
                + ", longitud2=" + longitud2
                + "}";
    }

    public int getOrden() {
        return orden;
    }

    public void setOrden(int orden) {
        this.orden = orden;
    }

    public double getLatitud() {
        return latitud;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    public double getRadio() {
        return radio;
    }

    public void setRadio(double radio) {
        this.radio = radio;
    }

    public double getLatitud1() {
        return latitud1;
    }

    public void setLatitud1(double latitud1) {
        this.latitud1 = latitud1;
    }

    public double getLatitud2() {
        return latitud2;
    }

    public void setLatitud2(double latitud2) {
        this.latitud2 = latitud2;
    }

    public double getLongitud1() {
        return longitud1;
    }

    public void setLongitud1(double longitud1) {
        this.longitud1 = longitud1;
    }

    public double getLongitud2() {
        return longitud2;
    }

    public void setLongitud2(double longitud2) {
        this.longitud2 = longitud2;
    }

    public String getTipoPunto() {
        return tipoPunto;
    }

    public void setTipoPunto(String tipoPunto) {
        this.tipoPunto = tipoPunto;
    }

    public String getDesde() {
        return desde;
    }

    public void setDesde(String desde) {
        this.desde = desde;
    }

    public String getHasta() {
        return hasta;
    }

    public void setHasta(String hasta) {
        this.hasta = hasta;
    }

    public int getVelocidadMaxima() {
        return velocidadMaxima;
    }

    public void setVelocidadMaxima(int velocidadMaxima) {
        this.velocidadMaxima = velocidadMaxima;
    }

    public int getTipoAviso() {
        return tipoAviso;
    }

    public void setTipoAviso(int tipoAviso) {
        this.tipoAviso = tipoAviso;
    }

    public boolean isUltimaBase() {
        return ultimaBase;
    }

    public void setUltimaBase(boolean ultimaBase) {
        this.ultimaBase = ultimaBase;
    }

}
