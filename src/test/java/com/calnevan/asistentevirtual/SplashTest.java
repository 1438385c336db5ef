/*
 * Drives SplashActivity through its start-up paths against the ServidorBackend held by AppTest:
 * permission request, resuming a route in progress, device authorization, route sync, server
 * errors and working offline. The splash's work runs on other threads, so each check first polls
 * with esperar for a started activity, a dialog by its tag or a toast count. The tests then
 * inspect the server's recorded peticiones, the Realm default instance and prefs. These are shared
 * between runs in a test, so phases clear peticiones or call servidor.reiniciar before going on.
 */
package com.calnevan.asistentevirtual;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calnevan.asistentevirtual.configuracion.AsistenteVirtual;
import com.calnevan.asistentevirtual.data.CalnevanApi;
import com.calnevan.asistentevirtual.data.ServidorBackend;
import com.calnevan.asistentevirtual.model.Dispositivo;
import com.calnevan.asistentevirtual.model.Incidente;
import com.calnevan.asistentevirtual.model.Punto;
import com.calnevan.asistentevirtual.model.Ruta;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import io.realm.Realm;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class SplashTest extends AppTest {

    /**
     * The only permission the splash is expected to request; pedir compares the requested names
     * with this array.
     */
    static final String[] PERMISO = {Manifest.permission.READ_PHONE_STATE};

    /** The activity the splash starts, once its flow gets there. */
    static Intent siguiente(SplashActivity s) throws InterruptedException {
        // getNextStartedActivity removes the intent from the queue, so the lambda stores each
        // poll's result in a one-element array instead of losing it.
        Intent[] i = new Intent[1];
        esperar(() -> (i[0] = shadowOf(s).getNextStartedActivity()) != null);
        return i[0];
    }

    static void abre(Class<?> c, Intent i) {
        assertEquals(c.getName(), i.getComponent().getClassName());
    }

    static DialogFragment dialogo(SplashActivity s, String tag) throws InterruptedException {
        esperar(() -> s.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) s.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static String texto(DialogFragment d, int id) {
        return ((TextView) d.requireView().findViewById(id)).getText().toString();
    }

    /** The "not authorized" dialog with the IMEI; Aceptar closes the splash. */
    static void denegado(SplashActivity s) throws InterruptedException {
        // The splash must stay open until Aceptar is tapped, and the tap alone finishes it.
        DialogFragment d = dialogo(s, "MessageDialog");
        assertEquals(s.getString(R.string.title_atencion), texto(d, R.id.tv_dialog_titulo));
        assertTrue(texto(d, R.id.tv_dialog_mensaje).contains(IMEI));
        assertFalse(s.isFinishing());
        d.requireView().findViewById(R.id.btn_dialog_aceptar).performClick();
        assertTrue(s.isFinishing());
    }

    static Dispositivo dispositivo() {
        return Realm.getDefaultInstance().where(Dispositivo.class).equalTo("imei", IMEI).findFirst();
    }

    /**
     * Stores a device with id 101 for the test IMEI in Realm, the record the offline and revoked
     * paths read.
     */
    static void cachear(boolean vigente) {
        Dispositivo d = new Dispositivo();
        d.setDispositivoId(101);
        d.setImei(IMEI);
        d.setContratoVigente(vigente);
        Realm.getDefaultInstance().insertOrUpdate(d);
    }

    static Ruta ruta(long id) {
        return Realm.getDefaultInstance().where(Ruta.class).equalTo("rutaId", id).findFirst();
    }

    /** Ids of the routes downloaded (obtener-full) since the last reset. */
    static String descargas() {
        StringBuilder b = new StringBuilder();
        for (ServidorBackend.Peticion p : servidor.peticiones) {
            // The route id is taken as the fifth '/'-separated field of the request path.
            if (p.ruta.endsWith("obtener-full")) b.append(p.ruta.split("/")[4]).append(' ');
        }
        return b.toString().trim();
    }

    /** A splash that shows this toast among n and stays open. */
    static void falla(String toast, int n) throws Exception {
        ShadowToast.reset();
        SplashActivity s = iniciarSplash();
        // Once n toasts have shown, the sleep and idle give a late activity start or finish time
        // to happen before the negative checks below.
        esperar(() -> ShadowToast.shownToastCount() == n);
        Thread.sleep(300);
        idle();
        assertTrue(toast, ShadowToast.showedToast(toast));
        assertFalse(s.isFinishing());
        assertNull(shadowOf(s).getNextStartedActivity());
        // Resets the server, so each failing scenario leaves a clean back end for the next one.
        servidor.reiniciar();
    }

    /** A splash without the permission: it asks for it, and nothing is sent. */
    static SplashActivity pedir() {
        SplashActivity s = iniciarSplash();
        idle();
        Intent r = shadowOf(s).getNextStartedActivity();
        // Robolectric records requestPermissions as a started activity with this action and the
        // names as an extra.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", r.getAction());
        assertArrayEquals(PERMISO, r.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        assertTrue(servidor.peticiones.isEmpty());
        return s;
    }

    @Test
    public void permiso() throws Exception {
        // The store check in line, so that it is over before the answer.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).denyPermissions(PERMISO);
        SplashActivity s = pedir();
        int code = shadowOf(s).getLastRequestedPermission().requestCode;
        // -1 is PERMISSION_DENIED, and the splash finishes; the same request code is reused for
        // the second run.
        s.onRequestPermissionsResult(code, PERMISO, new int[]{-1});
        assertTrue(s.isFinishing());

        s = pedir();
        // The grant must be in place before the result is delivered.
        shadowOf(app).grantPermissions(PERMISO);
        s.onRequestPermissionsResult(code, PERMISO, new int[]{0});
        abre(SeleccionRutaActivity.class, siguiente(s));
        assertTrue(s.isFinishing());
    }

    @Test
    public void rutaEnCurso() throws Exception {
        for (boolean si : new boolean[]{true, false}) {
            servidor.peticiones.clear();
            prefs().setRutaId(201);
            prefs().setOrden(5);
            SplashActivity s = iniciarSplash();
            // With a saved route 201 and order 5, the splash asks first, in a dialog that cannot
            // be cancelled, and sends nothing to the server before the answer.
            DialogFragment d = dialogo(s, "ConfirmDialog");
            assertFalse(d.isCancelable());
            assertEquals(s.getString(R.string.message_continuar_ruta), texto(d, R.id.tv_dialog_mensaje));
            assertTrue(servidor.peticiones.isEmpty());
            d.requireView().findViewById(si ? R.id.btn_dialog_si : R.id.btn_dialog_no).performClick();
            Intent i = siguiente(s);
            abre(si ? ControlVelocidadActivity.class : SeleccionRutaActivity.class, i);
            // Yes opens speed control with route 201 and keeps prefs; No opens selection and
            // resets the saved route and order to 0.
            assertEquals(si ? 201 : 0, i.getLongExtra("rutaId", 0));
            assertEquals(si ? 201 : 0, prefs().getRutaId());
            assertEquals(si ? 5 : 0, prefs().getOrden());
        }
    }

    @Test
    public void sincronizar() throws Exception {
        SplashActivity s = iniciarSplash();
        abre(SeleccionRutaActivity.class, siguiente(s));
        // The first request carries the IMEI as its body; the Firebase token also reaches the
        // server.
        assertEquals(IMEI, servidor.peticiones.get(0).cuerpo);
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), servidor.ultimoToken);
        assertEquals(101, dispositivo().getDispositivoId());
        assertEquals(101, prefs().getDispositivoId());
        assertEquals("Transportes Misti S.A.C.", prefs().getCompania());
        // This compare also fixes the download order: 201, then 202, then 203.
        assertEquals("201 202 203", descargas());
        for (long id = 201; id <= 203; id++) {
            Ruta r = ruta(id);
            assertEquals(servidor.getRuta(id).getAsJsonArray("puntos").size(), r.getPuntos().size());
            Punto p = r.getPuntos().get(0);
            // A point lying inside its own box shows that the radii were calculated when the route
            // was saved.
            assertTrue(p.getLatitud1() < p.getLatitud() && p.getLongitud2() > p.getLongitud());
            assertTrue(ShadowToast.showedToast(s.getString(R.string.message_cargado, r.getDescripcion())));
        }
        // One toast for each loaded route.
        assertEquals(3, ShadowToast.shownToastCount());

        // Changed, unchanged and removed routes.
        servidor.peticiones.clear();
        servidor.setVersion(202, 5);
        servidor.quitarRuta(203);
        ShadowToast.reset();
        siguiente(iniciarSplash());
        // Only the route whose version changed is downloaded again, and the route dropped by the
        // server is deleted locally.
        assertEquals("202", descargas());
        assertEquals(5, ruta(202).getVersion());
        assertNull(ruta(203));
        assertEquals(1, ShadowToast.shownToastCount());

        // A failed download: the others still come, the splash stays.
        servidor.reiniciar();
        servidor.setVersion(201, 4);
        servidor.fallarDescarga(201, 500);
        falla("Error al obtener la ruta", 3);
        // The failed route keeps its stored version 3, while 202 and 203 are still synced.
        assertEquals(3, ruta(201).getVersion());
        assertEquals(1, ruta(202).getVersion());
        assertNotNull(ruta(203));
    }

    @Test
    public void errores() throws Exception {
        cachear(true);
        servidor.revocarDispositivo(IMEI);
        denegado(iniciarSplash());
        // The server's refusal wins over the cached device, which is deleted.
        assertNull(dispositivo());
        servidor.reiniciar();

        // Other codes: JSON mensaje, HTTP reason (no body, no type), not-found text; no answer.
        String m = null;
        try {
            servidor.datos.getAsJsonArray("compania");
        } catch (RuntimeException e) {
            // m keeps the text of the exception thrown by reading compania as an array; that text
            // is the expected toast.
            m = e.toString();
        }
        for (int k = 0; k < 2; k++) {
            // Done inside the loop because falla resets the server at its end.
            servidor.datos.add("dispositivos", servidor.datos.get("compania"));
            servidor.errorSinCuerpo = k > 0;
            // With a body the toast is the server's message; with none it is the HTTP reason.
            falla(k > 0 ? "Internal Server Error" : m, 1);
        }
        // The route query fails: its message, and the splash stays.
        servidor.datos.add("rutas", servidor.datos.get("compania"));
        falla(m, 1);
        servidor.errorSinCuerpo = true;
        servidor.fallarDescarga(201, 404);
        falla(app.getString(R.string.message_not_found), 3);

        servidor.sinRespuesta = true;
        try {
            // The expected text for no answer comes from the same API call the app uses, made
            // directly.
            AsistenteVirtual.getInstance().getCalnevanApi()
                    .autorizar(RequestBody.create(MediaType.parse("text/plain"), IMEI), "", "", "").execute();
        } catch (IOException e) {
            m = e.getMessage();
        }
        falla(m, 1);
    }

    @Test
    public void sinConexion() throws Exception {
        // With no active network: no cached device and a cached device without a current contract
        // are both denied, and a current contract lets the splash go on with id 101 and no
        // requests.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        denegado(iniciarSplash());
        cachear(false);
        denegado(iniciarSplash());
        cachear(true);
        abre(SeleccionRutaActivity.class, siguiente(iniciarSplash()));
        assertEquals(101, prefs().getDispositivoId());
        assertTrue(servidor.peticiones.isEmpty());
    }

    @Test
    public void api() throws Exception {
        AsistenteVirtual a = AsistenteVirtual.getInstance();
        assertNotNull(a.getPreferences());
        assertNotNull(a.getLocalizacionService());
        // Building the singleton binds two services.
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        CalnevanApi api = a.getCalnevanApi();
        Dispositivo d = api.obtenerDispositivo(IMEI).execute().body().getResultado();
        assertEquals(101, d.getDispositivoId());
        assertTrue(d.isContratoVigente());
        // An unknown IMEI gets a 404.
        assertEquals(404, api.obtenerDispositivo("1").execute().code());
        Incidente i = new Incidente();
        i.setRutaId(201);
        i.setIncidente("Inicio");
        assertEquals(1, api.registrarIncidente(i).execute().body().getResultado().getIncidenteId());
        // The server recorded the incident body with the rutaId and incidente fields that were
        // sent.
        JsonObject r = servidor.incidentes.get(0);
        assertEquals(201, r.get("rutaId").getAsLong());
        assertEquals("Inicio", r.get("incidente").getAsString());
    }

}
