// Stand-in for the back end (CalnevanApi's server, which cannot be reached here): a small HTTP server.
package com.calnevan.asistentevirtual.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the back end behind CalnevanApi: an HTTP server on 127.0.0.1 (any free port) that
 * answers the five endpoints from the data in backend.json. The caller may change {@link #datos}
 * between requests, directly or through the helpers below, and read the requests received.
 */
public class ServidorBackend {

    private static final Pattern DISPOSITIVO = Pattern.compile("/tasks/asistente-virtual/dispositivos/([^/]+)");
    private static final Pattern OBTENER_RUTA = Pattern.compile("/tasks/ruta-controlada/rutas/(\\d+)/obtener-full");

    /** One request as received. Header names are lower case; repeated values are joined by ",". */
    public static class Peticion {
        public final String metodo;
        public final String ruta;
        public final Map<String, String> headers;
        public final String cuerpo;

        Peticion(String metodo, String ruta, Map<String, String> headers, String cuerpo) {
            this.metodo = metodo;
            this.ruta = ruta;
            this.headers = headers;
            this.cuerpo = cuerpo;
        }
    }

    /** {"compania": {companiaId, nombre}, "dispositivos": [...], "rutas": [... with puntos]}. */
    public final JsonObject datos;
    public final List<Peticion> peticiones = new CopyOnWriteArrayList<>();
    /** Incidents received, as sent, each with its incidenteId. */
    public final List<JsonObject> incidentes = new CopyOnWriteArrayList<>();
    /** Token and headers of the last autorizar. */
    public volatile String ultimoToken;
    public volatile Map<String, String> ultimosHeaders;

    /** Errors with no body and no Content-Type (as from a proxy) instead of JSON. */
    public volatile boolean errorSinCuerpo;
    /** Every request is closed without an answer. */
    public volatile boolean sinRespuesta;

    private final Map<Long, Integer> fallos = new ConcurrentHashMap<>();
    private HttpServer server;

    public ServidorBackend() {
        datos = cargar();
    }

    /** Loads backend.json, next to this class. */
    private static JsonObject cargar() {
        try (Reader reader = new InputStreamReader(
                ServidorBackend.class.getResourceAsStream("backend.json"), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Back to backend.json's data, with no requests, incidents, failures or modes. */
    public synchronized void reiniciar() {
        for (Map.Entry<String, JsonElement> e : cargar().entrySet()) datos.add(e.getKey(), e.getValue());
        peticiones.clear();
        incidentes.clear();
        fallos.clear();
        ultimoToken = null;
        ultimosHeaders = null;
        errorSinCuerpo = false;
        sinRespuesta = false;
    }

    public ServidorBackend start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::atender);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** "http://127.0.0.1:PORT/", for the system property soa.url. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The route in {@link #datos} (live, with its points), or null. */
    public synchronized JsonObject getRuta(long rutaId) {
        for (JsonElement e : datos.getAsJsonArray("rutas")) {
            if (e.getAsJsonObject().get("rutaId").getAsLong() == rutaId) return e.getAsJsonObject();
        }
        return null;
    }

    public synchronized void setVersion(long rutaId, int version) {
        getRuta(rutaId).addProperty("version", version);
    }

    public synchronized void quitarRuta(long rutaId) {
        datos.getAsJsonArray("rutas").remove(getRuta(rutaId));
    }

    /** The IMEI is no longer known: autorizar answers 401 and obtenerDispositivo 404. */
    public synchronized void revocarDispositivo(String imei) {
        JsonArray dispositivos = datos.getAsJsonArray("dispositivos");
        for (JsonElement e : dispositivos) {
            if (e.getAsJsonObject().get("imei").getAsString().equals(imei)) {
                dispositivos.remove(e);
                return;
            }
        }
    }

    /** obtener-full of this route answers status (with a JSON mensaje); 0 makes it work again. */
    public void fallarDescarga(long rutaId, int status) {
        if (status == 0) fallos.remove(rutaId);
        else fallos.put(rutaId, status);
    }

    private void atender(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            headers.put(h.getKey().toLowerCase(), String.join(",", h.getValue()));
        }
        Peticion p = new Peticion(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                Collections.unmodifiableMap(headers), leer(exchange.getRequestBody()));
        peticiones.add(p);
        if (sinRespuesta) {
            exchange.close();
            return;
        }
        try {
            synchronized (this) {
                responder(exchange, p);
            }
        } catch (RuntimeException e) {
            error(exchange, 500, e.toString());
        }
    }

    private void responder(HttpExchange exchange, Peticion p) throws IOException {
        Matcher m;
        if (p.metodo.equals("POST") && p.ruta.equals("/tasks/asistente-virtual/dispositivos/autorizar")) {
            ultimoToken = p.headers.get("token");
            ultimosHeaders = p.headers;
            JsonObject dispositivo = dispositivo(p.cuerpo.trim());
            if (dispositivo != null) resultado(exchange, dispositivo);
            else error(exchange, 401, "Dispositivo no autorizado");
        } else if (p.metodo.equals("GET") && (m = DISPOSITIVO.matcher(p.ruta)).matches()) {
            JsonObject dispositivo = dispositivo(m.group(1));
            if (dispositivo != null) resultado(exchange, dispositivo);
            else error(exchange, 404, "Dispositivo no encontrado");
        } else if (p.metodo.equals("POST") && p.ruta.equals("/tasks/asistente-virtual/incidentes")) {
            JsonObject incidente = new JsonParser().parse(p.cuerpo).getAsJsonObject();
            incidente.addProperty("incidenteId", incidentes.size() + 1);
            incidentes.add(incidente);
            resultado(exchange, incidente);
        } else if (p.metodo.equals("POST") && p.ruta.equals("/tasks/ruta-controlada/rutas/consultar")) {
            JsonObject filtro = new JsonParser().parse(p.cuerpo).getAsJsonObject();
            long companiaId = filtro.getAsJsonObject("compania").get("companiaId").getAsLong();
            int estado = filtro.get("estado").getAsInt();
            JsonArray rutas = new JsonArray();
            for (JsonElement e : datos.getAsJsonArray("rutas")) {
                JsonObject ruta = conCompania(e.getAsJsonObject());
                ruta.remove("puntos");
                if (companiaId == companiaId() && ruta.get("estado").getAsInt() == estado) rutas.add(ruta);
            }
            resultado(exchange, rutas);
        } else if (p.metodo.equals("POST") && (m = OBTENER_RUTA.matcher(p.ruta)).matches()) {
            long rutaId = Long.parseLong(m.group(1));
            JsonObject ruta = getRuta(rutaId);
            Integer fallo = fallos.get(rutaId);
            if (fallo != null) error(exchange, fallo, "Error al obtener la ruta");
            else if (ruta != null) resultado(exchange, conCompania(ruta));
            else error(exchange, 404, "Ruta no encontrada");
        } else {
            error(exchange, 404, "Recurso no encontrado");
        }
    }

    private long companiaId() {
        return datos.getAsJsonObject("compania").get("companiaId").getAsLong();
    }

    /** A copy of the device with the company's name and id, or null for an unknown IMEI. */
    private JsonObject dispositivo(String imei) {
        for (JsonElement e : datos.getAsJsonArray("dispositivos")) {
            if (e.getAsJsonObject().get("imei").getAsString().equals(imei)) {
                JsonObject dispositivo = e.getAsJsonObject().deepCopy();
                dispositivo.add("compania", datos.getAsJsonObject("compania").get("nombre"));
                dispositivo.addProperty("companiaId", companiaId());
                return dispositivo;
            }
        }
        return null;
    }

    /** A copy of the route with "compania": {"companiaId": N}. */
    private JsonObject conCompania(JsonObject ruta) {
        JsonObject copia = ruta.deepCopy();
        JsonObject compania = new JsonObject();
        compania.addProperty("companiaId", companiaId());
        copia.add("compania", compania);
        return copia;
    }

    /** 200 {"resultado": valor}. */
    private void resultado(HttpExchange exchange, JsonElement valor) throws IOException {
        JsonObject json = new JsonObject();
        json.add("resultado", valor);
        enviar(exchange, 200, json);
    }

    /** status with {"mensaje": mensaje}, or with nothing more while errorSinCuerpo. */
    private void error(HttpExchange exchange, int status, String mensaje) throws IOException {
        if (errorSinCuerpo) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        JsonObject json = new JsonObject();
        json.addProperty("mensaje", mensaje);
        enviar(exchange, status, json);
    }

    private void enviar(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String leer(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

}
