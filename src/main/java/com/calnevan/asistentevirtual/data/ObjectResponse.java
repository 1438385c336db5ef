package com.calnevan.asistentevirtual.data;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * Envelope of every back end answer: the result and a message.
 */
public class ObjectResponse<T> {

    private T resultado;

    private String mensaje;

    public ObjectResponse() {
    }

    /**
     * Reads an error body. An unreadable body gives an empty response, whose mensaje is null.
     */
    public static ObjectResponse fromResponseBody(ResponseBody responseBody) {
        try {
            ObjectResponse objectResponse = new Gson().fromJson(responseBody.string(), ObjectResponse.class);
            return objectResponse != null ? objectResponse : new ObjectResponse();
        } catch (IOException | RuntimeException e) {
            return new ObjectResponse();
        }
    }

    public T getResultado() {
        return resultado;
    }

    public void setResultado(T resultado) {
        this.resultado = resultado;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

}
