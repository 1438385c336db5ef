/*
 * Retrofit interface describing the remote endpoints for device authorization and lookup, incident
 * reporting and route queries. AsistenteVirtual creates the single proxy the app uses. Each method
 * returns a Call whose body is wrapped in ObjectResponse, and nothing is sent until the caller
 * executes or enqueues it.
 */
package com.calnevan.asistentevirtual.data;

import com.calnevan.asistentevirtual.model.Dispositivo;
import com.calnevan.asistentevirtual.model.Incidente;
import com.calnevan.asistentevirtual.model.Ruta;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Every path starts with a slash, so Retrofit resolves it against the host of the base URL and
 * ignores any path segment in that URL.
 */
public interface CalnevanApi {

    // Autorizar
    @POST("/tasks/asistente-virtual/dispositivos/autorizar")
    Call<ObjectResponse<Dispositivo>> autorizar(
            @Body RequestBody requestBody,
            @Header("aplicacion") String aplicacion,
            @Header("so") String so,
            @Header("token") String token);

    // Dispositivo
    @Headers({"Content-Type: application/json"})
    @GET("/tasks/asistente-virtual/dispositivos/{imei}")
    Call<ObjectResponse<Dispositivo>> obtenerDispositivo(
            @Path("imei") String imei);

    // Incidentes
    @Headers({"Content-Type: application/json"})
    @POST("/tasks/asistente-virtual/incidentes")
    Call<ObjectResponse<Incidente>> registrarIncidente(
            @Body Incidente incidente);

    // Rutas
    @Headers({"Content-Type: application/json"})
    @POST("/tasks/ruta-controlada/rutas/consultar")
    Call<ObjectResponse<ArrayList<Ruta>>> consultarRutas(
            @Body HashMap body);

    /**
     * rutaId fills the {rutaId} path segment, while the map is sent as the JSON body.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/tasks/ruta-controlada/rutas/{rutaId}/obtener-full")
    Call<ObjectResponse<Ruta>> obtenerRuta(
                @Path("rutaId") Long rutaId,
                @Body HashMap body);

}
